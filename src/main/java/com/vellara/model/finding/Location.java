package com.vellara.model.finding;

/**
 * A place in the analysed code that a finding is about: in a class, in a
 * source file and, where known, on a line (0 where not).
 */
public abstract class Location extends Reference {

  private final String className;
  private final String filename;
  private final int line;

  protected Location(int key, String className, String filename, int line) {
    super(key);
    this.className = className;
    this.filename = filename;
    this.line = line;
  }

  /**
   * The class name, with its package, e.g. {@code a.b.Counter}.
   */
  public String getClassName() {
    return className;
  }

  /**
   * The name of the source file, e.g. {@code Counter.java}.
   */
  public String getFilename() {
    return filename;
  }

  public int getLine() {
    return line;
  }

  /**
   * A short name of the location for people.
   */
  public abstract String getLabel();

  protected String simpleClassName() {
    return className.substring(className.lastIndexOf('.') + 1);
  }
}
