/*
 * Gathers every finding handed to it, in arrival order, so that the whole batch can be read
 * afterwards as warnings.
 */
package com.vellara.model.filters;

import com.vellara.model.finding.Finding;
import com.vellara.model.finding.Warning;
import com.vellara.model.io.FindingFilter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Collects the findings.
 */
public class BatchFindingsFilter implements FindingFilter {

  private final List<Warning> findings = new ArrayList<Warning>();

  @Override
  public void accept(Finding finding, Element element) {
    // The element is not read, and a finding handed twice is kept twice.
    findings.add(finding);
  }

  public List<Warning> getFindings() {
    return findings;
  }
}
