package com.vellara.model.filters;

import static com.vellara.model.xml.FindingXmlReader.elements;
import static com.vellara.model.xml.FindingXmlReader.intAttribute;

import com.vellara.model.finding.Finding;
import com.vellara.model.finding.Guards;
import com.vellara.model.info.Access;
import com.vellara.model.info.AccessSet;
import com.vellara.model.info.Guard;
import com.vellara.model.io.FindingFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads the accesses of a finding, if it has any, into its {@link AccessSet}.
 * The guards that they hold are those of the finding's {@link Guards}, so this
 * filter runs after {@link GuardFilter}.
 */
public class AccessFilter implements FindingFilter {

  @Override
  public void accept(Finding finding, Element element) {
    if (elements(element, "accesses").isEmpty()) {
      return;
    }
    Guards guards = finding.getInfo(Guards.class);
    List<Access> accesses = new ArrayList<Access>();
    for (Element access : elements(element, "access")) {
      Map<Guard, Access.GuardStatus> held = new LinkedHashMap<Guard, Access.GuardStatus>();
      for (Element guard : elements(access, "held")) {
        held.put(guards.getGuard(intAttribute(guard, "guard")),
                 Access.GuardStatus.valueOf(guard.getAttribute("status")));
      }
      accesses.add(new Access(finding.getLocation(intAttribute(access, "location")), held));
    }
    finding.putInfo(AccessSet.class, new AccessSet(accesses));
  }
}
