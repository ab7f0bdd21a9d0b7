package com.vellara.model.finding;

/**
 * A field of a class.
 */
public final class JField extends Location {

  private final String fieldName;
  private final String type;

  /**
   * @param type The descriptor of the field's type, e.g. {@code I}.
   */
  public JField(int key, String className, String filename, int line, String fieldName, String type) {
    super(key, className, filename, line);
    this.fieldName = fieldName;
    this.type = type;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getType() {
    return type;
  }

  @Override
  public String getLabel() {
    return simpleClassName() + "." + fieldName;
  }
}
