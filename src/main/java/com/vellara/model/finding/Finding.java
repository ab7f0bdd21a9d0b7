package com.vellara.model.finding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A warning, with information attached to it by type (its guards, its
 * accesses, the messages of its locations).
 */
public class Finding implements Warning {

  private final String kind;
  private final String message;
  private final List<Location> locations;
  private final Map<Class<?>, Object> info = new HashMap<Class<?>, Object>();

  public Finding(String kind, String message, List<Location> locations) {
    this.kind = kind;
    this.message = message;
    this.locations = locations;
  }

  @Override
  public String getKind() {
    return kind;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public List<Location> getLocations() {
    return locations;
  }

  /**
   * The location with the given key, or null.
   */
  public Location getLocation(int key) {
    for (Location location : locations) {
      if (location.getKey() == key) {
        return location;
      }
    }
    return null;
  }

  /**
   * The information of the given type, or null.
   */
  public <T> T getInfo(Class<T> type) {
    return type.cast(info.get(type));
  }

  public <T> void putInfo(Class<T> type, T value) {
    info.put(type, value);
  }

  @Override
  public <T> T adapt(Class<T> type) {
    return getInfo(type);
  }
}
