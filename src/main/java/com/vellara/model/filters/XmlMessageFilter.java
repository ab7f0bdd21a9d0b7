/*
 * Writes a finding's per-location messages into its element as one messages list, with one message
 * child for each location that has text.
 */
package com.vellara.model.filters;

import com.vellara.model.finding.Finding;
import com.vellara.model.finding.Location;
import com.vellara.model.info.Messages;
import com.vellara.model.io.FindingFilter;

import org.w3c.dom.Element;

/**
 * Writes the messages of a finding's locations, from its {@link Messages},
 * into the finding's element.
 */
public class XmlMessageFilter implements FindingFilter {

  @Override
  public void accept(Finding finding, Element element) {
    Messages messages = finding.getInfo(Messages.class);
    // Without Messages nothing is written, not even an empty list.
    if (messages == null) {
      return;
    }
    Element list = element.getOwnerDocument().createElement("messages");
    // Walking the locations keeps their order and skips any texts whose key matches no location.
    for (Location location : finding.getLocations()) {
      String text = messages.getMessage(location.getKey());
      if (text != null) {
        Element message = element.getOwnerDocument().createElement("message");
        message.setAttribute("location", location.getKey().toString());
        message.setTextContent(text);
        list.appendChild(message);
      }
    }
    element.appendChild(list);
  }
}
