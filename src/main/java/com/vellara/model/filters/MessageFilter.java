/*
 * Reads a finding's message elements into a map from location key to text and stores it as the
 * finding's Messages, the reverse of what XmlMessageFilter writes.
 */
package com.vellara.model.filters;

import static com.vellara.model.xml.FindingXmlReader.elements;
import static com.vellara.model.xml.FindingXmlReader.intAttribute;

import com.vellara.model.finding.Finding;
import com.vellara.model.info.Messages;
import com.vellara.model.io.FindingFilter;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads the messages of a finding's locations into its {@link Messages},
 * which {@link XmlMessageFilter} wrote.
 */
public class MessageFilter implements FindingFilter {

  @Override
  public void accept(Finding finding, Element element) {
    Map<Integer, String> messages = new HashMap<Integer, String>();
    for (Element message : elements(element, "message")) {
      // A repeated location key keeps the last text, and a finding without any messages still gets
      // an empty Messages.
      messages.put(intAttribute(message, "location"), message.getTextContent());
    }
    finding.putInfo(Messages.class, new Messages(messages));
  }
}
