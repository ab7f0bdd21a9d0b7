package com.vellara.threadsafe.json;

/**
 * An exception for all kinds of problems encountered with writing a stream in JSON format.
 */
public class JsonStreamException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so an invalid sequence of write calls can surface even from methods that declare
   * only IOException.
   */
  public JsonStreamException(String message) {
    super(message);
  }

}
