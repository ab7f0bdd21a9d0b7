package com.vellara.model.info;

import com.vellara.model.finding.Location;

import java.util.Collection;
import java.util.Map;

/**
 * An access to a field at a location, with the guards held there.
 */
public class Access {

  /**
   * Whether a guard is held on every path to the access, or on some.
   */
  public enum GuardStatus {
    ALWAYS_HELD, MAYBE_HELD
  }

  private final Location location;
  private final Map<Guard, GuardStatus> guards;

  public Access(Location location, Map<Guard, GuardStatus> guards) {
    this.location = location;
    this.guards = guards;
  }

  public Location location() {
    return location;
  }

  public Collection<Guard> guards() {
    return guards.keySet();
  }

  public GuardStatus guardStatus(Guard guard) {
    return guards.get(guard);
  }
}
