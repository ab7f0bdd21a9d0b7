/*
 * Adds product and version checks to the inherited license validation, accepting licenses for
 * either listed product name and for the version passed in. validate(String) decodes a base64 key
 * into a License and hands it to the inherited validate, which calls check.
 */
package com.vellara.threadsafe.cli;

import com.vellara.tools.licensing.License;
import com.vellara.tools.licensing.LicenseManager;
import com.vellara.tools.licensing.ProductCheck;
import com.vellara.tools.licensing.VersionCheck;
import com.vellara.tools.util.Validation;

import java.util.Arrays;

class CliLicenseManager extends LicenseManager {

  private final ProductCheck product = new ProductCheck(Arrays.asList("ThreadSafe Solo", "ThreadSafe/CLI"));

  private final VersionCheck version;
  
  public CliLicenseManager(String version) {
    this.version = new VersionCheck(version);
  }

  @Override
  protected void check(Validation v, License license) {
    // Checks specific for this product
    v.check(product.isValid(license), "Product");
    // The labels "Product" and "Version" are the error keys that Main maps to user-friendly
    // messages.
    v.check(version.isValid(license), "Version");
  }

  public Validation validate(String licenseKey) {
    License license = License.fromBase64(licenseKey);
    return validate(license);
  }
}
