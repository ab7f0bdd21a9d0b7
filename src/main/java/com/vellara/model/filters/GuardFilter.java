/*
 * Turns a finding's guard elements into known guards, each with its key, name, intrinsic flag,
 * location and path of references, and stores them as the finding's Guards, replacing any earlier
 * value.
 */
package com.vellara.model.filters;

import static com.vellara.model.xml.FindingXmlReader.elements;
import static com.vellara.model.xml.FindingXmlReader.intAttribute;

import com.vellara.model.finding.Finding;
import com.vellara.model.finding.Guards;
import com.vellara.model.finding.Reference;
import com.vellara.model.io.FindingFilter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads the guards of a finding into its {@link Guards}.
 */
public class GuardFilter implements FindingFilter {

  @Override
  public void accept(Finding finding, Element element) {
    List<Guards.AbstractGuard> guards = new ArrayList<Guards.AbstractGuard>();
    for (Element guard : elements(element, "guard")) {
      List<Reference> path = new ArrayList<Reference>();
      for (Element ref : elements(guard, "ref")) {
        // The ref keys, in the order they are returned, form the guard's path.
        path.add(new Reference(intAttribute(ref, "key")));
      }
      // The location key is resolved through the finding, so a key that matches no location gives
      // a null location.
      guards.add(new Guards.Known(intAttribute(guard, "key"), guard.getAttribute("name"),
                                  Boolean.parseBoolean(guard.getAttribute("intrinsic")),
                                  finding.getLocation(intAttribute(guard, "location")), path));
    }
    finding.putInfo(Guards.class, new Guards(guards));
  }
}
