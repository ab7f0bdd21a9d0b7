package com.vellara.tools.licensing;

/**
 * A licence is valid for a version (e.g. {@code 1.2.3}) if it is for the same
 * major version.
 */
public class VersionCheck {

  private final String version;

  public VersionCheck(String version) {
    this.version = version;
  }

  public boolean isValid(License license) {
    String licensed = license.getVersion();
    return licensed != null && major(licensed).equals(major(version));
  }

  private static String major(String version) {
    return version.trim().split("\\.")[0];
  }
}
