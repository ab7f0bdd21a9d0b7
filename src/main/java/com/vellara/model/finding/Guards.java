package com.vellara.model.finding;

import com.vellara.model.info.Guard;

import java.util.List;

/**
 * The guards (locks) of a finding, each with a key unique within the finding.
 */
public class Guards {

  private final List<AbstractGuard> guards;

  public Guards(List<AbstractGuard> guards) {
    this.guards = guards;
  }

  public List<AbstractGuard> getGuards() {
    return guards;
  }

  /**
   * The guard with the given key, or null.
   */
  public AbstractGuard getGuard(int key) {
    for (AbstractGuard guard : guards) {
      if (guard.getKey() == key) {
        return guard;
      }
    }
    return null;
  }

  /**
   * A guard, named as in the code, e.g. {@code Counter.this}.
   */
  public abstract static class AbstractGuard implements Guard {

    private final int key;
    private final String name;
    private final boolean intrinsic;

    protected AbstractGuard(int key, String name, boolean intrinsic) {
      this.key = key;
      this.name = name;
      this.intrinsic = intrinsic;
    }

    @Override
    public String format() {
      return name;
    }

    /**
     * Whether the guard is an object's own monitor ({@code synchronized}).
     */
    public boolean isIntrinsic() {
      return intrinsic;
    }

    public int getKey() {
      return key;
    }
  }

  /**
   * A guard whose object is known: it is reached from a location (e.g. the
   * class, for {@code Counter.this}) through a path of references (e.g. fields).
   */
  public static class Known extends AbstractGuard {

    private final Location guardLocation;
    private final List<Reference> guardPath;

    public Known(int key, String name, boolean intrinsic, Location guardLocation,
                 List<Reference> guardPath) {
      super(key, name, intrinsic);
      this.guardLocation = guardLocation;
      this.guardPath = guardPath;
    }

    public Location getGuardLocation() {
      return guardLocation;
    }

    public List<Reference> getGuardPath() {
      return guardPath;
    }
  }
}
