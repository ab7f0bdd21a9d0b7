package com.vellara.model.finding;

import java.util.List;

/**
 * A defect that the analysis found: of which kind (the rule's id), what, and where.
 */
public interface Warning {

  String getKind();

  String getMessage();

  List<Location> getLocations();

  /**
   * The information of the given type attached to the warning, or null.
   */
  <T> T adapt(Class<T> type);
}
