/*
 * Builds the analysis settings by merging a global properties file, a project properties file and
 * command-line properties, with later sources winning. Paths are then turned into File objects and
 * relative ones are rebased. validate checks required properties before checking files on disk,
 * and createAnalysisRequest turns the result into an engine request. Each step reads fields that
 * the earlier steps set, so the constructor's order of load, convert and prefixRelativePaths
 * matters.
 */
package com.vellara.threadsafe.cli;

import com.vellara.model.filters.XmlMessageFilter;
import com.vellara.tools.common.AnalysisEngine;
import com.vellara.tools.common.AnalysisRequest;
import com.vellara.tools.common.ResourceRuleProvider;
import com.vellara.tools.util.Logger;
import com.vellara.tools.util.StreamUtils;
import com.vellara.tools.util.Validation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class Configuration {

  private static final String PROJECT_CONFIG = "threadsafe-project.properties";
  
  private static final String GLOBAL_CONFIG = "threadsafe.properties";

  /**
   * When this system property is unset or blank, the global file is looked for beside the jar or
   * class directory this class was loaded from.
   */
  static final String THREADSAFE_CONFIG = "threadsafe.config"; // The value of this property should be a path to the 
                                                               // threadsafe.properties file

  static final String LICENSE = "licenseKey";
  
  static final String BINARIES = "binaries";

  static final String OUTPUT_DIR = "outputDirectory";
  
  static final String SOURCES = "sources";
  
  static final String BASE_DIR = "baseDirectory";

  static final String LIBRARIES = "libraries";

  private static final String NAME = "projectName";

  static final String RULES_FILE = "rulesFile";
  
  /**
   * These fields are set by convert and then rebased by prefixRelativePaths. Each stays null when
   * its property is unset or blank.
   */
  private List<File> classpath;

  private List<File> sourcepath;

  private String projectName;
  
  private File outputDir;

  private File baseDir;

  private List<File> libpath;

  private File rulesFile;
  
  private Properties config;

  private String licenseKey;
    
  /*
   * Properties come from the global properties file, the project properties file and the given properties.
   * Later sources take precedence over earlier ones.
   */
  
  public Configuration(Properties properties, File projectConfig) throws IOException {
    File globalConfig = toFile(System.getProperty(THREADSAFE_CONFIG));
    if (globalConfig == null) {
      globalConfig = new File(installDir(), GLOBAL_CONFIG);
    }
    // Only files named explicitly must exist, or the process exits with status 1. A null project
    // config skips the check, and a missing default project file is just ignored by toProperties.
    exitIfFileDoesNotExist(globalConfig);
    exitIfFileDoesNotExist(projectConfig);
    File projectConfigFile = projectConfig;
    if (projectConfigFile == null) {
      projectConfigFile = new File(PROJECT_CONFIG);
    }
    config = load(globalConfig, projectConfigFile, properties);
    convert();
    // For the default relative name the parent is null, so relative paths then stay relative to
    // the working directory.
    prefixRelativePaths(projectConfigFile.getParentFile());
  }

  private static Properties load(File globalConfig, File projectConfig, Properties dynamic) throws IOException {
    Properties config = new Properties();
    // Each putAll overwrites earlier keys. If "sources" is set in both files and by -Dsources, the
    // command-line value wins.
    config.putAll(toProperties(globalConfig));
    Properties projectProps = toProperties(projectConfig);
    if (projectProps != null) {
      config.putAll(projectProps);
    }
    config.putAll(dynamic);
    return config;
  }

  /**
   * trimToNull makes blank values null, so the mandatory checks treat "binaries=  " as unset.
   */
  private void convert() {
    classpath = toFiles(config.getProperty(BINARIES));
    sourcepath = toFiles(config.getProperty(SOURCES));
    libpath = toFiles(config.getProperty(LIBRARIES));
    baseDir = toFile(config.getProperty(BASE_DIR));
    outputDir = toFile(config.getProperty(OUTPUT_DIR));
    rulesFile = toFile(config.getProperty(RULES_FILE));
    licenseKey = trimToNull(config.getProperty(LICENSE));
    projectName = trimToNull(config.getProperty(NAME));
  }
  
  /**
   * baseDir is resolved against the config file's directory first, and everything else against
   * baseDir. With the config at /p, baseDirectory=build and binaries=classes, the classpath
   * becomes /p/build/classes.
   */
  private void prefixRelativePaths(final File projectConfigDir) {
    baseDir = prefixRelativePath(baseDir, projectConfigDir);
    if (baseDir == null) { // Default base directory to the project config directory
      baseDir = projectConfigDir;
    }
    classpath = prefixRelativePaths(classpath, baseDir);
    sourcepath = prefixRelativePaths(sourcepath, baseDir);
    libpath = prefixRelativePaths(libpath, baseDir);
    outputDir = prefixRelativePath(outputDir, baseDir);
    rulesFile = prefixRelativePath(rulesFile, baseDir);
  }

  /**
   * Mandatory checks run first so that checkConfig can iterate classpath and sourcepath and call
   * methods on outputDir without null checks.
   */
  public Validation validate() {
    Validation props = checkMandatoryPropsSatisfied();
    if (!props.isOK()) {
      return props;
    }
    return checkConfig();
  }

  Validation checkMandatoryPropsSatisfied() {
    Validation v = new Validation();
    v.check(licenseKey != null, Messages.propertyNotConfiguredErr + LICENSE);
    v.check(classpath != null && !classpath.isEmpty(), Messages.propertyNotConfiguredErr + BINARIES);
    v.check(sourcepath != null && !sourcepath.isEmpty(), Messages.propertyNotConfiguredErr + SOURCES);
    v.check(outputDir != null, Messages.propertyNotConfiguredErr + OUTPUT_DIR);
    return v;
  }
  
  private Validation checkConfig() {
    Validation v = new Validation();
    if (baseDir != null) {
      validateDir(v, baseDir);
    }
    for (File dir : classpath) {
      validateClasspathEntry(v, dir);
    }
    for (File dir : sourcepath) {
      validateDir(v, dir);
    }
    if (libpath != null) {
      for (File entry : libpath) {
        validateClasspathEntry(v, entry);
      }
    }
    // The output directory may not exist yet because Main creates it, but if it does exist it must
    // be a directory.
    v.check(outputDir.isDirectory() || !outputDir.exists(), Messages.notDirErr + outputDir.getPath());
    if (rulesFile != null) {
      validateFile(v, rulesFile);
    }
    return v;
  }

  private static void validateFile(Validation v, File f) {
    boolean exists = f.exists();
    v.check(exists, Messages.fileNotFoundErr + f.getPath());
    // This check fails only when the path exists but is the wrong kind, so a missing path reports
    // a single error.
    v.check(!exists || f.isFile(), Messages.notFileErr + f.getPath());
  }
  
  private static void validateDir(Validation v, File dir) {
    boolean exists = dir.exists();
    v.check(exists, Messages.fileNotFoundErr + dir.getPath());
    v.check(!exists || dir.isDirectory(), Messages.notDirErr + dir.getPath());
  }

  /**
   * Classpath entries may be jars or directories, so only existence is checked.
   */
  private static void validateClasspathEntry(Validation v, File f) {
    v.check(f.exists(), Messages.fileNotFoundErr + f.getPath());
  }

  private static Properties toProperties(File fromFile) throws IOException {
    if ((fromFile == null) || !fromFile.isFile()) {
      return null;
    }
    Properties props = new Properties();
    FileInputStream fis = null;
    InputStreamReader isr = null;
    try {
      fis = new FileInputStream(fromFile);
      isr = new InputStreamReader(fis, "UTF-8");
      props.load(isr); // Ensure we are using UTF-8 to read properties files
    } finally {
      StreamUtils.closeQuietly(isr);
      StreamUtils.closeQuietly(fis);
    }
    return props;
  }

  /**
   * Splits on commas and drops blank entries after trimming. For example, "a, ,b" gives [a, b].
   */
  private static List<File> toFiles(String property) {
    String paths = trimToNull(property);
    if (paths == null) {
      return null;
    }
    List<File> files = new ArrayList<File>();
    for (String path : paths.split(",")) {
      File file = toFile(path);
      if (file != null) {
        files.add(file);
      }
    }
    return files;
  }

  private static File toFile(String property) {
    String path = trimToNull(property);
    if (path == null) {
      return null;
    }
    return new File(path);
  }

  private static String trimToNull(String property) {
    if (property == null) {
      return null;
    }
    String trimmed = property.trim();
    if (trimmed.isEmpty()) {
      return null;
    }
    return trimmed;
  }

  /**
   * Returns the same list when there is nothing to rebase; otherwise returns a new list.
   */
  static List<File> prefixRelativePaths(List<File> files, File baseDir) {
    if ((files == null) || files.isEmpty() || (baseDir == null) || baseDir.getPath().isEmpty()) {
      return files;
    }
    List<File> prefixed = new ArrayList<File>();
    for (File file : files) {
      prefixed.add(prefixRelativePath(file, baseDir));
    }
    return prefixed;
  }

  private static File prefixRelativePath(File file, File baseDir) {
    // Absolute paths and a missing or empty base are left untouched.
    if ((file == null) || file.isAbsolute() || (baseDir == null) || baseDir.getPath().isEmpty()) {
      return file;
    }
    return new File(baseDir, file.getPath());
  }
  
  public String getLicenseKey() {
    return licenseKey;
  }
  
  /**
   * The directory passed in replaces the configured output directory; Main passes its "log"
   * subdirectory.
   */
  public AnalysisRequest createAnalysisRequest(File outputDir) {
    return createRequest(outputDir.getAbsolutePath(), classpath, sourcepath, libpath, rulesFile);
  }
  
  public File getOutputDir() {
    return outputDir;
  }
  
  List<File> getLibpath() {
    return libpath;
  }

  List<File> getClasspath() {
    return classpath;
  }
  
  File getRulesFile() {
    return rulesFile;
  }
  
  public List<File> getSourcepath() {
    return sourcepath;
  }
  
  public String getProjectName() {
    return projectName;
  }

  /**
   * Returns the directory holding the jar or class directory this class was loaded from.
   */
  private static File installDir() {
    ProtectionDomain pd = Configuration.class.getProtectionDomain();
    try {
      URI uri = pd.getCodeSource().getLocation().toURI();
      return new File(uri).getParentFile();
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Classpath and libpath go to the request as absolute path strings, and source directories as
   * File objects. A rules file wraps the engine's default rules in a ResourceRuleProvider.
   */
  private AnalysisRequest createRequest(String outputDir, List<File> classpath, List<File> sourcepath,
                                        List<File> libpath, File rulesFile) {
    List<String> classpathStr = new ArrayList<String>();
    for (File clsDir : classpath) {
      classpathStr.add(clsDir.getAbsolutePath());
    }
    AnalysisRequest request = new AnalysisRequest();
    request.addFilter(new XmlMessageFilter());
    request.setOutputBatchFiles(false);
    request.setLogger(new StdOutLogger());
    request.setOutputDir(outputDir);
    request.setClasspath(classpathStr);
    if (libpath != null) {
      List<String> libpathStr = new ArrayList<String>();
      for (File libDir : libpath) {
        libpathStr.add(libDir.getAbsolutePath());
      }
      request.setLibClasspath(libpathStr);
    }
    if (sourcepath != null) {
      request.setSourceDirs(sourcepath);
    }
    if (rulesFile != null) {
      request.setRuleProvider(new ResourceRuleProvider(new AnalysisEngine().getRules(), rulesFile));
    }
    return request;
  }
  
  /**
   * Sends every level to stdout with a level prefix, and any cause's stack trace to stdout as
   * well.
   */
  static class StdOutLogger implements Logger {
    
    @Override
    public void info(String message) {
      System.out.println("INFO: " + message);      
    }

    @Override
    public void warn(String message) {
      System.out.println("WARN: " + message);
    }

    @Override
    public void error(String message) {
      System.out.println("ERROR: " + message);
    }

    @Override
    public void error(String message, Throwable cause) {
      System.out.println("ERROR: " + message);
      if (cause != null) {
        cause.printStackTrace(System.out);
      }
    }
  }

  /**
   * A null file means the default will be used, so only a given path that is not a regular file
   * ends the process.
   */
  private static void exitIfFileDoesNotExist(File file) {
    if (file == null) {
      return; // Default will be used
    }
    if (!file.isFile()) {
      System.err.println(Messages.fileNotFoundErr + file.getPath());
      System.exit(1);
    }
  }
}
