/*
 * Holds the user-facing message strings as static fields, set once by the static initializer when
 * the class is first used. Callers append a path or property name to the prefixes. All license
 * messages share the licenseErr prefix.
 */
package com.vellara.threadsafe.cli;

final class Messages {

  public static String notFileErr;
  
  public static String notDirErr;
  
  public static String fileNotFoundErr;

  public static String propertyNotConfiguredErr;

  public static String licenseErr;
  
  public static String licenseExprired;
  
  public static String licenseInvalid;
  
  public static String licenseForAnotherProduct;
  
  public static String licenseForAnotherVersion;
  
  static {
    initialiseMessages();
  }

  private Messages() {
    // Nothing to do
  }

  private static void initialiseMessages() {
    notFileErr = "Not a file: ";
    notDirErr = "Not a directory: ";
    fileNotFoundErr = "File not found: ";
    propertyNotConfiguredErr = "Property not configured: ";
    licenseErr = "License error: ";
    licenseExprired = licenseErr + "License key has expired.";
    licenseInvalid = licenseErr + "License key is invalid.";
    licenseForAnotherProduct = licenseErr + "License key does not apply to this product.";
    licenseForAnotherVersion = licenseErr + "License key does not apply to this product version.";
  }
}
