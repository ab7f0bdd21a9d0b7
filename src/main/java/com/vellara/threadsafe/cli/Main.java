/*
 * Runs the command-line analysis from start to finish. It parses the arguments, loads and
 * validates the configuration, and checks the license key against the version read from the jar
 * manifest. It then empties the output directory, runs the analysis engine into its "log"
 * subdirectory, and builds a report from the findings.xml written there. Argument, configuration
 * and license failures print to stderr and exit with status 1.
 */
package com.vellara.threadsafe.cli;

import com.vellara.analysis.rules.SpecificationProvider;
import com.vellara.threadsafe.web.ReportGenerator;
import com.vellara.tools.common.AnalysisEngine;
import com.vellara.tools.common.AnalysisException;
import com.vellara.tools.util.Validation;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Main {

  private static final String FINDINGS_XML = "findings.xml";

  /**
   * Insertion order decides which message is shown when a validation reports several license
   * errors, because only the first match is printed.
   */
  private static final Map<String, String> userFriendly = new LinkedHashMap<String, String>();
  
  static {
    userFriendly.put("Digest", Messages.licenseInvalid);
    userFriendly.put("Product", Messages.licenseForAnotherProduct);
    userFriendly.put("Version", Messages.licenseForAnotherVersion);
    userFriendly.put("Expiration", Messages.licenseExprired);
  }
  
  private Main() {
    // Nothing to do
  }
  
  public static void main(String[] args) throws IOException {
    Arguments arguments = new Arguments();
    if (!arguments.processArgs(args)) {
      System.exit(1);
    }
    Configuration config = new Configuration(arguments.getProperties(), arguments.getProjectConfig());
    exitOnConfigError(config.validate());
    String version = ThreadSafeVersion.unqualifiedVersion(Main.class);
    CliLicenseManager manager = new CliLicenseManager(version);
    exitOnLicenseError(manager.validate(config.getLicenseKey()));
    File outputDir = config.getOutputDir();
    // Removes the previous run's contents while keeping the directory itself, so stale results are
    // not mixed into the new report.
    clearDirectory(outputDir);
    outputDir.mkdirs();
    File tmpDir = new File(outputDir, "log");
    tmpDir.mkdirs();
    AnalysisEngine engine;
    try {
      engine = new AnalysisEngine();
      engine.run(config.createAnalysisRequest(tmpDir));
    } catch (AnalysisException ex) {
      throw new RuntimeException("Analysis failed.", ex);
    }
    File findingsXml = new File(tmpDir, FINDINGS_XML);

    // The report reuses the rules from the engine that ran, so findings are rendered with the same
    // rule set.
    SpecificationProvider rules = engine.getRules();
    new ReportGenerator(config.getOutputDir(), config.getSourcepath(), findingsXml, config.getProjectName(),
    		            rules, version).run();
  }
  
  /**
   * Maps the validation's error labels to user-friendly messages and exits on the first label
   * found.
   */
  private static void exitOnLicenseError(Validation v) {
    if (v.isOK()) {
      return;
    }
    for (String err : userFriendly.keySet()) {
      if (v.errors().contains(err)) {
        System.err.println(userFriendly.get(err));
        System.exit(1);
      }
    }
  }
  
  private static void exitOnConfigError(Validation v) {
    if (v.isOK()) {
      return;
    }
    for (String err : v.errors()) {
      System.err.println(err);
    }
    System.exit(1);
  }
  
  /**
   * Deletes depth-first, emptying each subdirectory before deleting it. listFiles returns null for
   * a path that is missing or not a directory, so that case does nothing.
   */
  private static void clearDirectory(File dir) {
	File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
    	clearDirectory(file);
      }
      file.delete();
    }
  }
}
