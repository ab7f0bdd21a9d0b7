package com.vellara.model.finding;

/**
 * A reference to a location of a finding, by the location's key.
 */
public class Reference {

  private final int key;

  public Reference(int key) {
    this.key = key;
  }

  /**
   * The key of the location, unique within its finding.
   */
  public Integer getKey() {
    return key;
  }
}
