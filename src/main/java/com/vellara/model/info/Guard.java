package com.vellara.model.info;

/**
 * A lock that may be held when code runs.
 */
public interface Guard {

  /**
   * The guard as it is named in the code, e.g. {@code Counter.this}.
   */
  String format();
}
