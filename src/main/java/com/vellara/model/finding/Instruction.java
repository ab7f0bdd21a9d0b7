package com.vellara.model.finding;

/**
 * An instruction in a method, at an offset (its index in the method's code).
 */
public final class Instruction extends Location {

  private final String method;
  private final int offset;
  private final String desc;

  /**
   * @param desc The descriptor of the method, e.g. {@code ()I}.
   */
  public Instruction(int key, String className, String filename, int line, String method, int offset,
                     String desc) {
    super(key, className, filename, line);
    this.method = method;
    this.offset = offset;
    this.desc = desc;
  }

  public String getMethod() {
    return method;
  }

  public int getOffset() {
    return offset;
  }

  public String getDesc() {
    return desc;
  }

  @Override
  public String getLabel() {
    return simpleClassName() + "." + method;
  }
}
