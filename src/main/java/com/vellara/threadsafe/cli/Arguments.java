/*
 * Turns command-line arguments into a project config file path, a help flag and a set of -D
 * key=value properties. processArgs wraps parse: when parsing fails or help is asked for, it
 * prints the error and then the bundled usage text to stderr. It returns whether the caller should
 * go on. The getters only hold parsed values after processArgs or parse has run.
 */
package com.vellara.threadsafe.cli;

import com.vellara.tools.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

class Arguments {

  private File projectConfig;
  
  private boolean help;

  private Properties properties = new Properties();

  public Arguments() {
    // Nothing to do
  }
  
  /**
   * Returns false whenever usage was printed, either because help was asked for or because parsing
   * threw, so the caller knows to stop.
   */
  public boolean processArgs(String... args) {
    boolean showHelp;
    try {
      parse(args);
      showHelp = help;
    } catch (ArgumentException ex) {
      System.err.println(ex.getMessage());
      showHelp = true;
    }
    if (showHelp) printUsage();
    return !showHelp;
  }

  /**
   * Repeated -c options keep the last path, and a -D key given twice keeps its last value. An
   * unknown argument or a -c with no following value throws ArgumentException.
   */
  void parse(String... args) {
    Iterator<String> it = Arrays.asList(args).iterator();
    while (it.hasNext()) {
      String arg = it.next();
      if (arg.equals("-c") || arg.equals("--config")) {
        if (!it.hasNext()) {
          throw new ArgumentException("Option requires value: %s", arg);
        }
        projectConfig = new File(it.next());
      } else if (arg.equals("-h") || arg.equals("--help")) {
        help = true; 
      } else if (arg.startsWith("-D")) {
        parseOption(arg, it);
      } else {
        throw new ArgumentException("Unknown option: %s", arg);
      }
    }
  }

  /**
   * Accepts both "-Dkey=value" and "-D" followed by a separate "key=value" argument. For example,
   * "-Dsources=src" gives pair "sources=src", index 7, key "sources" and value "src".
   */
  private void parseOption(String arg, Iterator<String> it) {
    if (arg.equals("-D") && !it.hasNext()) {
      throw new ArgumentException("Option requires value: %s", arg);
    }
    String pair = arg.equals("-D") ? it.next() : arg.substring(2);
    int index = pair.indexOf('=');
    if (index < 1) { // two cases: no '=' or something starts with '='
      throw new ArgumentException("Invalid option: %s", arg);
    }
    String key = pair.substring(0, index);
    // A trailing '=' such as "-Dname=" gives an empty value rather than an error.
    String value = (index < pair.length()) ? pair.substring(index + 1) : "";
    properties.put(key, value);
  }

  public void printUsage() {
    // The usage text is loaded from usage.txt, resolved relative to this class's package.
    InputStream is = getClass().getResourceAsStream("usage.txt");
    BufferedInputStream bis = new BufferedInputStream(is);
    Reader reader = null;
    try {
      reader = new InputStreamReader(bis, "UTF-8");
      List<String> lines = StreamUtils.readLines(reader);
      for (String line: lines) {
        System.err.println(line);
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    } finally {
      StreamUtils.closeQuietly(reader);
      StreamUtils.closeQuietly(bis);
    }
  }
  
  public File getProjectConfig() {
    return projectConfig;
  }

  public boolean getHelp() {
    return help;
  }

  public Properties getProperties() {
    return properties;
  }

  /**
   * The message is formatted with String.format when the exception is built, so callers pass a
   * pattern and its arguments.
   */
  static class ArgumentException extends RuntimeException {

    public ArgumentException(String message, Object... args) {
      super(String.format(message, args));
    }  
  }  
}
