package com.vellara.threadsafe.web;

import com.vellara.tools.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.jxr.JXR;
import org.apache.maven.jxr.JxrException;
import org.apache.maven.jxr.log.Log;

/**
 * Class that executes jxr to create html with java cross-reference
 * informations. The process runs with creating a log file.
 */
class Jxr {

  private static final String ENCODING = "UTF-8";

  private File jxrDir;
  private File logDir;
  private final List<File> sourcepath;
  private final String projectName;

  /**
   * Construct a JXR-runner with the given object parameters.
   *
   * @param outputDir A directory to which output is written.
   * @param sourcepath The paths to the project's compile units.
   * @param projectName The display name of the project.
   */
  public Jxr(File outputDir, List<File> sourcepath,
             String projectName) {
    // Both output directories are children of outputDir. run creates them with mkdir, which
    // creates one level only and whose result is not checked.
    jxrDir  = new File(outputDir, "jxr");
    logDir  = new File(outputDir, "log");
    this.projectName = projectName;
    this.sourcepath = sourcepath;
  }

  /**
   * Run JXR to generate the output which this generator object is
   * intended for, without returning a result.  Logs are output to a
   * "log" directory, which is created if necessary.
   * @throws IOException
   */
  void run() throws IOException {
    jxrDir.mkdir();
    logDir.mkdir();

    /**
     * Move over to strings for the source path elements
     */
    List<String> sourcepathStr = new ArrayList<String>();
    // Absolute paths keep the source locations independent of how the File objects were given.
    for (File file : this.sourcepath)
      sourcepathStr.add(file.getAbsolutePath());

    generate(sourcepathStr, this.projectName);
  }


  /**
   * Generate the output as a JXR report.
   */
  void generate(List<String> sourcepath, String projectName)
    throws IOException {
    JXR jxr = new JXR();
    jxr.setDest(jxrDir.getAbsolutePath());
    jxr.setInputEncoding(ENCODING);
    jxr.setOutputEncoding(ENCODING);

    File logFile = new File(logDir, "jxr.log");
    JxrLog log = new JxrLog(logFile);
    jxr.setLog(log);

    try {
      jxr.xref(sourcepath, "templates", "", projectName, "");
      // Copy the stylesheet from the JXR templates next to the report
      InputStream is = JXR.class.getResourceAsStream("/templates/stylesheet.css");
      FileOutputStream os = new FileOutputStream(new File(jxrDir, "stylesheet.css"));
      StreamUtils.copy(is, os);
      StreamUtils.closeQuietly(is);
      StreamUtils.closeQuietly(os);
    } catch (JxrException ex) {
      // Wrapped unchecked so that run and generate declare only IOException.
      throw new RuntimeException(ex);
    } finally {
      // Closing in finally writes out the log even when xref fails.
      log.close();
    }

  }

  static class JxrLog implements Log {

    private final FileWriter writer;

    public JxrLog(File file)
      throws IOException {
      // Creates any missing parent directories, so the log can be opened even if logDir was not
      // created earlier.
      file.getParentFile().mkdirs();
      // FileWriter truncates any log left by a previous run.
      writer = new FileWriter(file);
    }

    @Override
    public void debug(String message) {
      writeMessage(message);
    }

    @Override
    public void info(String message) {
      writeMessage(message);
    }

    @Override
    public void warn(String message) {
      writeMessage(message);
    }

    @Override
    public void error(String message) {
      writeMessage(message);
    }

    private void writeMessage(String message) {
      // The Log methods declare no checked exceptions, so write failures are swallowed here. A
      // lost log line never aborts the report.
      try {
        writer.write(message);
        writer.write("\n");
      } catch (IOException ex) {
        // accept
      }
    }

    public void close()
      throws IOException {
      writer.close();
    }
  }

}
