package com.vellara.tools.common;

/**
 * The analysis could not be carried out.
 */
public class AnalysisException extends Exception {

  private static final long serialVersionUID = 1L;

  public AnalysisException(String message, Throwable cause) {
    super(message, cause);
  }
}
