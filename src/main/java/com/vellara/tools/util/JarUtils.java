package com.vellara.tools.util;

import java.net.MalformedURLException;
import java.net.URL;

public final class JarUtils {

  private JarUtils() {
    // Nothing to do
  }

  /**
   * The URL of the jar that holds an entry, e.g. {@code file:/a/x.jar}
   * for {@code jar:file:/a/x.jar!/META-INF/MANIFEST.MF}.
   */
  public static URL urlOfJarThatContains(URL entry) {
    String spec = entry.getFile();
    try {
      return new URL(spec.substring(0, spec.indexOf("!/")));
    } catch (MalformedURLException ex) {
      throw new IllegalArgumentException(ex);
    }
  }
}
