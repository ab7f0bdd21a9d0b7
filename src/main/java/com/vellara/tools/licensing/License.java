package com.vellara.tools.licensing;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Properties;

/**
 * A licence: the product, the version and the expiry date that a key grants,
 * and the maker's signature of them. A licence key is the Base64 form of a
 * properties text with the fields {@code product}, {@code version} (e.g.
 * {@code 1}), {@code expires} ({@code yyyy-MM-dd}) and {@code signature}, the
 * Base64 of the maker's SHA256withRSA signature of {@link #signedText()}.
 */
public final class License {

  private final Properties fields;

  private License(Properties fields) {
    this.fields = fields;
  }

  /**
   * The licence that a key holds. A key that is missing, not Base64 or not
   * well formed gives a licence without fields, which does not verify.
   */
  public static License fromBase64(String key) {
    Properties fields = new Properties();
    if (key != null) {
      try {
        byte[] text = Base64.getDecoder().decode(key.trim());
        fields.load(new StringReader(new String(text, StandardCharsets.UTF_8)));
      } catch (IllegalArgumentException | IOException ex) {
        fields.clear();
      }
    }
    return new License(fields);
  }

  public String getProduct() {
    return fields.getProperty("product");
  }

  public String getVersion() {
    return fields.getProperty("version");
  }

  /**
   * The last day on which the licence is valid, or null if it has none.
   */
  public LocalDate getExpiryDate() {
    try {
      return LocalDate.parse(fields.getProperty("expires", ""));
    } catch (DateTimeParseException ex) {
      return null;
    }
  }

  /**
   * The signature, or null if there is none or it is not Base64.
   */
  byte[] getSignature() {
    try {
      return Base64.getDecoder().decode(fields.getProperty("signature", ""));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * The text that the signature signs: the other fields, one a line, in a fixed order.
   */
  String signedText() {
    return "product=" + getProduct() + "\nversion=" + getVersion() + "\nexpires="
        + fields.getProperty("expires") + "\n";
  }
}
