package com.vellara.model.io;

import com.vellara.model.finding.Finding;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Hands each finding, with its element, on to each filter in order.
 */
public class DefaultFilterChain {

  private final List<FindingFilter> filters;

  public DefaultFilterChain(List<FindingFilter> filters) {
    this.filters = filters;
  }

  public void accept(Finding finding, Element element) {
    for (FindingFilter filter : filters) {
      filter.accept(finding, element);
    }
  }
}
