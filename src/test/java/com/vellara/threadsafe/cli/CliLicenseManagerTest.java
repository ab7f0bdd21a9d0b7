/*
 * Builds licence keys from chosen product, version and expiry fields, validates them with a
 * manager for version 1.2.3, and compares the names of the errors it reports; also feeds keys that
 * cannot be licences at all.
 */
package com.vellara.threadsafe.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * The licence rules, reached with keys of known fields: none of them has the
 * maker's signature, so each also fails the Digest check.
 */
public class CliLicenseManagerTest {

  /**
   * Computed from today's date, so this expiry stays a year ahead whenever the tests run.
   */
  private static final String FUTURE = LocalDate.now().plusYears(1).toString();

  private final CliLicenseManager manager = new CliLicenseManager("1.2.3");

  private List<String> errors(String product, String version, String expires) {
    // The fields are key=value lines joined by newlines; the whole text is then Base64-encoded
    // from its UTF-8 bytes to form the key.
    String fields = "product=" + product + "\nversion=" + version + "\nexpires=" + expires
        + "\nsignature=" + Base64.getEncoder().encodeToString(new byte[256]) + "\n";
    return manager.validate(Base64.getEncoder().encodeToString(fields.getBytes(StandardCharsets.UTF_8))).errors();
  }

  @Test
  public void productVersionAndExpiryAreChecked() {
    // Only Digest here: version 1 is accepted by a manager of version 1.2.3.
    assertEquals(Arrays.asList("Digest"), errors("ThreadSafe/CLI", "1", FUTURE));
    // Another product name and version 1.0 are accepted too, and an expiry of today does not yet
    // count as expired.
    assertEquals(Arrays.asList("Digest"), errors("ThreadSafe Solo", "1.0", LocalDate.now().toString()));
    // assertEquals on lists makes the order matter: in each case Digest comes before the field's
    // own error.
    assertEquals(Arrays.asList("Digest", "Product"), errors("ThreadSafe/Eclipse", "1", FUTURE));
    assertEquals(Arrays.asList("Digest", "Version"), errors("ThreadSafe/CLI", "2", FUTURE));
    assertEquals(Arrays.asList("Digest", "Expiration"), errors("ThreadSafe/CLI", "1", "2020-01-01"));
  }

  @Test
  public void keysThatAreNotLicencesAreInvalid() {
    assertTrue(manager.validate((String) null).errors().contains("Digest"));
    assertTrue(manager.validate("").errors().contains("Digest"));
    assertTrue(manager.validate("not Base64!").errors().contains("Digest"));
    assertTrue(manager.validate("c2lnbmF0dXJlPW5vdCBCYXNlNjQh").errors().contains("Digest")); // signature=not Base64!
  }
}
