package com.vellara.tools.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a series of checks: the errors of those that failed.
 */
public class Validation {

  private final List<String> errors = new ArrayList<String>();

  /**
   * Record the error when the check did not pass.
   */
  public void check(boolean ok, String error) {
    if (!ok) {
      errors.add(error);
    }
  }

  public boolean isOK() {
    return errors.isEmpty();
  }

  public List<String> errors() {
    return errors;
  }
}
