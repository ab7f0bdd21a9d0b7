package com.vellara.analysis.rules;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of rules, by id.
 */
public class SpecificationProvider {

  private final Map<String, RuleSpecification> rulesById = new LinkedHashMap<String, RuleSpecification>();

  public SpecificationProvider(Collection<RuleSpecification> rules) {
    for (RuleSpecification rule : rules) {
      rulesById.put(rule.getId(), rule);
    }
  }

  /**
   * The rule with the given id, or null if there is none.
   */
  public RuleSpecification getRuleSpecification(String id) {
    return rulesById.get(id);
  }

  public Map<String, RuleSpecification> getRulesById() {
    return rulesById;
  }
}
