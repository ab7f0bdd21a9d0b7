package com.vellara.tools.licensing;

import com.vellara.tools.util.Validation;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;

/**
 * Checks a licence: first what every product shares, the maker's signature
 * ({@code Digest}) and the expiry date ({@code Expiration}), then the
 * product's own checks.
 */
public abstract class LicenseManager {

  /** The maker's public key (X.509, Base64) that verifies the signatures. */
  private static final String PUBLIC_KEY =
      "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr8Mis3eiQTw8jgTuVQbxqjjtbB4A+y7uldsydlZdP7ub"
      + "3fLHoVmd7kjR6oQwCqDs0GQl5AvZW8EGbihxFgFWIOxEuNWNCAeEDz8+jtUfFh2TPzPrwtY5+7oq+IH0m/x3RNTf"
      + "AZG3UaYXfEQgo1ijwq2Hmp+YtkkknIileFd4kpphe+EnjBNNcV8EH/qgy5JGc1BVHfAAwaB4LB5WrZoc8IfBRM7D"
      + "Uad2D76xsUokhX4O+brPv3hfK0jfy5XAuYec29IdVXfsXlj+7iO5ug61D2AaBtgbd4Es+wFU3P6agLvWwKiZYAfK"
      + "KurpRpbPRNNIJ2w0skil+F8QZoBytNtqFQIDAQAB";

  public Validation validate(License license) {
    Validation v = new Validation();
    v.check(isSigned(license), "Digest");
    LocalDate expiry = license.getExpiryDate();
    v.check(expiry != null && !expiry.isBefore(LocalDate.now()), "Expiration");
    check(v, license);
    return v;
  }

  /**
   * The checks of the product, recorded in the given validation.
   */
  protected abstract void check(Validation v, License license);

  private static boolean isSigned(License license) {
    byte[] signature = license.getSignature();
    if (signature == null || signature.length == 0) {
      return false;
    }
    try {
      Signature verifier = Signature.getInstance("SHA256withRSA");
      byte[] key = Base64.getDecoder().decode(PUBLIC_KEY);
      verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
      verifier.update(license.signedText().getBytes(StandardCharsets.UTF_8));
      return verifier.verify(signature);
    } catch (GeneralSecurityException ex) {
      return false;
    }
  }
}
