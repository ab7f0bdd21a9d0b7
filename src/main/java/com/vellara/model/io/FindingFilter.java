package com.vellara.model.io;

import com.vellara.model.finding.Finding;

import org.w3c.dom.Element;

/**
 * Handed each finding together with its XML element in findings.xml, as the
 * findings are written or read.
 */
public interface FindingFilter {

  void accept(Finding finding, Element element);
}
