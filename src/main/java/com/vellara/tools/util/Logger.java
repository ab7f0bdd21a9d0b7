package com.vellara.tools.util;

/**
 * Where the analysis reports its progress and problems.
 */
public interface Logger {

  void info(String message);

  void warn(String message);

  void error(String message);

  void error(String message, Throwable cause);
}
