/*
 * Writes one finding, with a single field location and one unguarded access, through
 * FindingsWriter and checks the exact JavaScript text it produces.
 */
package com.vellara.threadsafe.web;

import static org.junit.Assert.assertEquals;

import com.vellara.model.finding.Finding;
import com.vellara.model.finding.JField;
import com.vellara.model.finding.Location;
import com.vellara.model.finding.Warning;
import com.vellara.model.info.Access;
import com.vellara.model.info.AccessSet;
import com.vellara.model.info.Guard;
import com.vellara.model.info.Messages;
import com.vellara.tools.common.AnalysisEngine;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FindingsWriterTest {

  @Test
  public void writesTheAccessesOfAFindingWithoutGuards() throws Exception {
    Location field = new JField(0, "demo.C", "C.java", 3, "x", "I");
    Finding finding = new Finding("CCE_SL_INCONSISTENT", "m", Arrays.asList(field));
    finding.putInfo(Messages.class, new Messages(new HashMap<Integer, String>()));
    // No guards are held, so the access is written with an empty guard_ref list.
    Map<Guard, Access.GuardStatus> held = new HashMap<Guard, Access.GuardStatus>();
    finding.putInfo(AccessSet.class, new AccessSet(Arrays.asList(new Access(field, held))));
    StringWriter out = new StringWriter();
    new FindingsWriter(out).toJavaScript(Arrays.<Warning>asList(finding), new AnalysisEngine().getRules());
    // Keys and line numbers are written as JSON strings, and severity High is taken from the rule
    // provider passed in.
    assertEquals("var findingsArray = [{\"errortype\":\"CCE_SL_INCONSISTENT\",\"msg\":\"m\",\"severity\":\"High\","
                 + "\"locations\":[{\"key\":\"0\",\"lbl\":\"C.x\",\"filen\":\"C.java\",\"line\":\"3\","
                 + "\"classname\":\"demo.C\",\"name_attr\":\"x\",\"type_attr_field\":\"I\",\"tag\":\"field\"}],"
                 + "\"accesses\":[{\"location_attr\":\"0\",\"guard_ref\":[]}]}];", out.toString());
  }
}
