package com.vellara.model.info;

import java.util.Map;

/**
 * The messages of a finding's locations, by location key.
 */
public class Messages {

  private final Map<Integer, String> messages;

  public Messages(Map<Integer, String> messages) {
    this.messages = messages;
  }

  /**
   * The message of the location with the given key, or null.
   */
  public String getMessage(Integer locationKey) {
    return messages.get(locationKey);
  }
}
