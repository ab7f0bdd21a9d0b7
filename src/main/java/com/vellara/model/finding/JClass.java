/*
 * A class as a location, labelled by its simple name, e.g. Counter for a.b.Counter.
 */
package com.vellara.model.finding;

/**
 * A class.
 */
public final class JClass extends Location {

  public JClass(int key, String className, String filename, int line) {
    super(key, className, filename, line);
  }

  @Override
  public String getLabel() {
    return simpleClassName();
  }
}
