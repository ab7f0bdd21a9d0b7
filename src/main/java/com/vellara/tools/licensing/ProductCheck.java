package com.vellara.tools.licensing;

import java.util.List;

/**
 * A licence is valid for a product if it names one of the given products.
 */
public class ProductCheck {

  private final List<String> products;

  public ProductCheck(List<String> products) {
    this.products = products;
  }

  public boolean isValid(License license) {
    return products.contains(license.getProduct());
  }
}
