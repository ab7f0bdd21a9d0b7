/*
 * Reads the Bundle-Version attribute from the manifest of the jar or directory that loaded a given
 * class, and strips everything after the third number. It finds that manifest by listing every
 * META-INF/MANIFEST.MF the class loader can see and keeping the one whose base location equals the
 * class's code source. A missing code source or no matching manifest gives a null version.
 */
package com.vellara.threadsafe.cli;

import com.vellara.tools.util.JarUtils;
import com.vellara.tools.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ThreadSafeVersion {

  private static final String MANIFEST_MF = "META-INF/MANIFEST.MF";

  private ThreadSafeVersion() {
    // Nothing to do
  }
  
  static String unqualifiedVersion(Class<?> clazz) throws IOException {
    final Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+)\\..*");
    Matcher matcher = pattern.matcher(version(clazz));
    if (!matcher.matches()) {
      throw new RuntimeException("Illegal version.");
    }
    return matcher.group(1);
  }
  
  private static String version(Class<?> clazz) throws IOException {
    Manifest manifest = manifestForClass(clazz);
    if (manifest == null) {
      return null;
    }
    return manifest.getMainAttributes().getValue("Bundle-Version");
  }
  
  private static Manifest manifestForClass(Class<?> clazz) throws IOException {
    URL url = manifestUrlForClass(clazz);
    if (url == null) {
      return null;
    }
    InputStream is = url.openStream();
    try {
      return new Manifest(is);
    } finally {
      StreamUtils.closeQuietly(is);
    }
  }
  
  private static URL manifestUrlForClass(Class<?> clazz)
      throws IOException {
    CodeSource source = clazz.getProtectionDomain().getCodeSource();
    if (source == null) {
      return null;
    }
    try {
      URI loc = source.getLocation().toURI();
      // Search all manifests visible to the class loader for the one whose
      // jar or directory matches the CodeSource location of the class.
      ClassLoader loader = clazz.getClassLoader();
      Enumeration<URL> resources = loader.getResources(MANIFEST_MF);
      URL result = null;
      // The search stops at the first manifest whose base matches.
      while (resources.hasMoreElements() && (result == null)) {
        URL url = resources.nextElement();
        URI base = manifestUrlToBaseUri(url);
        if (loc.equals(base)) {
          result = url;
        }
      }
      return result;
    } catch (URISyntaxException ex) {
      throw new RuntimeException(ex);
    }
  }

  private static URI manifestUrlToBaseUri(URL url)
      throws URISyntaxException {
    // A jar URL maps to the jar file itself, and a file URL maps to the directory two levels above
    // MANIFEST.MF. Any other protocol gives null, which never equals the code source location.
    if (url.getProtocol().equals("jar")) {
      return JarUtils.urlOfJarThatContains(url).toURI();
    } else if (url.getProtocol().equals("file")) {
      File file = new File(url.toURI()).getParentFile().getParentFile();
      return file.toURI();
    }
    return null;
  }
}
