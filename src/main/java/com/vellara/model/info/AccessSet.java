/*
 * Holds a finding's accesses; toList hands back the stored list itself, not a copy.
 */
package com.vellara.model.info;

import java.util.List;

/**
 * The accesses of a finding.
 */
public class AccessSet {

  private final List<Access> accesses;

  public AccessSet(List<Access> accesses) {
    this.accesses = accesses;
  }

  public List<Access> toList() {
    return accesses;
  }
}
