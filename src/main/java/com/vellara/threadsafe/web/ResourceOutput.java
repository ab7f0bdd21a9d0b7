package com.vellara.threadsafe.web;

import com.vellara.threadsafe.cli.Main;
import com.vellara.tools.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * Class that can write out various static resources to a specified
 * directory.
 */
class ResourceOutput {

  private File outDir;

  /**
   * Create a resource provider for copying resources to a given
   * output directory.
   *
   * @param   outputDir Where the resources which the other methods write
   *          are stored.
   * @throws  NullPointerException If the parameter is {@code null}.
   */
  public ResourceOutput(File outputDir) {
    // Resolved once, so every target below is an absolute path. A null directory throws here.
    this.outDir = outputDir.getAbsoluteFile();
  }

  /**
   * Extract all static resources referenced by the resource index,
   * and write these to the output directory.
   *
   * @throws IOException    if there was an IO error writing any file.
   */
  public void extractResources() throws IOException {
    extractFiles();
  }

  /**
   * Extract all of the files referenced in the index, and write them
   * to the file system in a given directory.
   * @throws IOException
   */
  private void extractFiles() throws IOException {
    // Each index line is a path both below /html/ on the classpath and below the output directory.
    // For example, css/a.css is copied from /html/css/a.css to outDir/css/a.css.
    List<String> files = readIndex();
    for (String file : files) {
      extract("/html/" + file, file);
    }
  }

  private List<String> readIndex() throws IOException {
    // The leading slash makes the lookup absolute on the classpath, not relative to the package of
    // Main.
    InputStream is = Main.class.getResourceAsStream("/index");
    BufferedReader br = new BufferedReader(new InputStreamReader(is));

    try {
      return StreamUtils.readLines(br);
    } finally {
      StreamUtils.closeQuietly(br);
    }
  }

  /**
   * Extract a resource, copying it from an input stream to an output
   * stream. The parent directories of the output file are created if
   * needed.  The source descriptor should correspond to a classloader
   * resource with that name.
   *
   * @param resourcePath The internal reference name of the source.
   * @param relPath The path of the file to write, relative to the
   *        output directory for the object.
   * @throws IOException if there was an IO error writing the file.
   */
  private void extract(String resourcePath, String relPath)
    throws IOException {
    File file = new File(outDir, relPath);
    // Needed for index entries in subdirectories. The result is ignored, and an existing directory
    // is fine.
    file.getParentFile().mkdirs();
    InputStream is = Main.class
        .getResourceAsStream(resourcePath);
    BufferedInputStream bis = new BufferedInputStream(is);
    // false: an existing file is truncated, not appended to.
    FileOutputStream fos = new FileOutputStream(file, false);

    try {
      StreamUtils.copy(bis, fos);
    } finally {
      StreamUtils.closeQuietly(fos);
      StreamUtils.closeQuietly(is);
    }
  }

  /**
   * Copy the contents of a text stream to a text file.  The file
   * path must be relative to the output directory specified when
   * creating this output provider.
   *
   * @param   fileRelPath The relative path of the new file.
   * @param   reader Character input stream
   * @param   charset Encoding
   * @throws IOException if there was an IO error writing the file.
   */
  public void writeFile(String fileRelPath, Reader reader, String charset)
    throws IOException {
    File target = new File(outDir, fileRelPath);
    OutputStreamWriter osw = null;
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(target);
      osw = new OutputStreamWriter(fos, charset);
      copy(reader, osw);
    } finally {
      // The writer is closed first so its buffered, encoded characters are flushed into fos before
      // fos closes. The second close then has nothing left to do.
      StreamUtils.closeQuietly(osw);
      StreamUtils.closeQuietly(fos);
    }
  }

  private static void copy(Reader from, Writer to) throws IOException {
    char[] buffer = new char[4096];
    int r;
    // read returns -1 only at end of input. Only the r chars actually read are written, so 10000
    // chars arrive as 4096, 4096 and 1808.
    while((r = from.read(buffer)) != -1) {
      to.write(buffer, 0, r);
    }
  }

}
