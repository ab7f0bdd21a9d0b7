/*
 * Builds a rule set from a default provider minus the rules that a properties file switches off;
 * the kept rules stay in the defaults' order.
 */
package com.vellara.tools.common;

import com.vellara.analysis.rules.RuleSpecification;
import com.vellara.analysis.rules.SpecificationProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The default rules as a user's rules file adjusts them. The file is a
 * properties file in which {@code <ruleId>=false} turns a rule off.
 */
public class ResourceRuleProvider extends SpecificationProvider {

  public ResourceRuleProvider(SpecificationProvider defaults, File rulesFile) {
    super(enabled(defaults, load(rulesFile)));
  }

  private static List<RuleSpecification> enabled(SpecificationProvider defaults, Properties settings) {
    List<RuleSpecification> rules = new ArrayList<RuleSpecification>();
    for (RuleSpecification rule : defaults.getRulesById().values()) {
      // Only false, in any case and trimmed, drops a rule; a missing key or any other value, such
      // as no, keeps it.
      if (!"false".equalsIgnoreCase(settings.getProperty(rule.getId(), "").trim())) {
        rules.add(rule);
      }
    }
    return rules;
  }

  private static Properties load(File rulesFile) {
    Properties settings = new Properties();
    try (InputStream is = new FileInputStream(rulesFile)) {
      settings.load(is);
    } catch (IOException ex) {
      // An unreadable or missing file fails construction with an unchecked error rather than
      // falling back to the defaults.
      throw new UncheckedIOException(ex);
    }
    return settings;
  }
}
