package com.vellara.analysis.rules;

/**
 * A rule that the analysis checks: what its findings are reported under.
 */
public final class RuleSpecification {

  /**
   * How serious a finding of a rule is.
   */
  public enum Severity {
    HIGH, MEDIUM, LOW;

    /** The severity as text, e.g. {@code High}. */
    public String getValue() {
      return name().charAt(0) + name().substring(1).toLowerCase();
    }
  }

  private final String id;
  private final String name;
  private final String category;
  private final String description;
  private final Severity severity;

  public RuleSpecification(String id, String name, String category, String description,
                           Severity severity) {
    this.id = id;
    this.name = name;
    this.category = category;
    this.description = description;
    this.severity = severity;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getCategory() {
    return category;
  }

  public String getDescription() {
    return description;
  }

  public Severity getSeverity() {
    return severity;
  }
}
