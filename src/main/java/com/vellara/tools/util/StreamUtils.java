package com.vellara.tools.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public final class StreamUtils {

  private StreamUtils() {
    // Nothing to do
  }

  /**
   * Read all lines of a text, without their line terminators.
   */
  public static List<String> readLines(Reader reader) throws IOException {
    BufferedReader br = new BufferedReader(reader);
    List<String> lines = new ArrayList<String>();
    String line;
    while ((line = br.readLine()) != null) {
      lines.add(line);
    }
    return lines;
  }

  /**
   * Close a stream, if there is one, ignoring any error.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException ex) {
      // ignore
    }
  }

  /**
   * Copy all bytes of a stream to another; neither is closed.
   */
  public static void copy(InputStream from, OutputStream to) throws IOException {
    byte[] buffer = new byte[4096];
    int r;
    while ((r = from.read(buffer)) != -1) {
      to.write(buffer, 0, r);
    }
  }
}
