package com.vellara.threadsafe.json;

import java.io.Closeable;
import java.io.IOException;

/**
 * This interface tracks the writing of JavaScript objects and arrays
 * at an abstract level and provides a handful of actions associated
 * with this "state" that will be limited to valid actions, such as
 * escaping strings properly.
 * <p/>
 * Note that this interface essentially is a limited simple state
 * machine.
 */
public interface JsonStreamWriter extends Closeable {

  /**
   * Start writing a JS array.
   *
   * @throws IOException if there was an error writing to the
   *                     underlying stream.
   * @throws JsonStreamException if the current state doesn't support
   *                             this action of updating this state.
   */
  public void writeBeginArray() throws IOException;

  /**
   * Start writing a JS object.
   *
   * @throws IOException if there was an error writing to the
   *                     underlying stream.
   * @throws JsonStreamException if the current state doesn't support
   *                             this action of updating this state.
   */
  public void writeBeginObject() throws IOException;

  /**
   * Write a JS string value to the stream.
   *
   * @throws IOException if there was an error writing to the
   *                     underlying stream.
   * @throws JsonStreamException if the current state doesn't support
   *                             this action of updating this state.
   */
  public void writeValue(String string) throws IOException;

  /**
   * Write the key of a JS object property to the stream.
   *
   * @throws IOException if there was an error writing to the
   *                     underlying stream.
   * @throws JsonStreamException if the current state doesn't support
   *                             this action of updating this state.
   */
  public void writeKey(String key) throws IOException;

  /**
   * Write a JS object property pair, given strings for both the key
   * and the value.
   *
   * @throws IOException if there was an error writing to the
   *                     underlying stream.
   * @throws JsonStreamException if the current state doesn't support
   *                             this action of updating this state.
   */
  public void writeProperty(String key, String value) throws IOException;

  /**
   * Close a JS array (opened with {@link #writeBeginArray}), or JS
   * object (opened with {@link #writeBeginObject}).
   *
   * @throws IOException if there was an error writing to the
   *                     underlying stream.
   * @throws JsonStreamException if the current state doesn't support
   *                             this action of updating this state.
   */
  public void writeEnd() throws IOException;

  /**
   * Flush the underlying stream.
   *
   * @throws IOException if there was an error writing to the
   *                     underlying stream.
   */
  public void flush() throws IOException;

  /**
   * Write out any remaining data and close the stream.
   *
   * @throws IOException if there was an error writing to the
   *                     underlying stream.
   */
  @Override
  public void close() throws IOException;

}
