/*
 * A method as a location, holding its name and descriptor.
 */
package com.vellara.model.finding;

/**
 * A method of a class.
 */
public final class JMethod extends Location {

  private final String name;
  private final String methodDesc;

  public JMethod(int key, String className, String filename, int line, String name, String methodDesc) {
    super(key, className, filename, line);
    this.name = name;
    this.methodDesc = methodDesc;
  }

  public String getName() {
    return name;
  }

  public String getMethodDesc() {
    return methodDesc;
  }

  @Override
  public String getLabel() {
    // For example, Counter.get for a.b.Counter; the descriptor is left out, so overloads share a
    // label.
    return simpleClassName() + "." + name;
  }
}
