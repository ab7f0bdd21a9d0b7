package com.vellara.threadsafe.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A {@link JsonStreamWriter} that writes straight to a writer, so that other
 * text may be written to it before and after the JSON.
 */
public class JsonStreamWriterImpl implements JsonStreamWriter {

  /** Where the writer is: at the top level, or in an array or object. */
  private enum State {
    /** Top level, before the value. */
    START,
    /** Top level, after the value. */
    DONE,
    /** In an array, before the first element. */
    ARRAY_EMPTY,
    /** In an array, after an element. */
    ARRAY,
    /** In an object, before the first key. */
    OBJECT_EMPTY,
    /** In an object, after a member. */
    OBJECT,
    /** In an object, after a key: its value is due. */
    KEY
  }

  private final Writer writer;

  /** The states of the open arrays and objects, innermost first, above the top level. */
  private final Deque<State> states = new ArrayDeque<State>();

  public JsonStreamWriterImpl(Writer writer) {
    this.writer = writer;
    states.push(State.START);
  }

  @Override
  public void writeBeginArray() throws IOException {
    beginValue("an array");
    writer.write('[');
    states.push(State.ARRAY_EMPTY);
  }

  @Override
  public void writeBeginObject() throws IOException {
    beginValue("an object");
    writer.write('{');
    states.push(State.OBJECT_EMPTY);
  }

  @Override
  public void writeValue(String string) throws IOException {
    beginValue("a value");
    writeString(string);
  }

  @Override
  public void writeKey(String key) throws IOException {
    State state = states.peek();
    if (state == State.OBJECT) {
      writer.write(',');
    } else if (state != State.OBJECT_EMPTY) {
      throw new JsonStreamException("Cannot write a key in state " + state);
    }
    states.pop();
    states.push(State.KEY);
    writeString(key);
    writer.write(':');
  }

  @Override
  public void writeProperty(String key, String value) throws IOException {
    writeKey(key);
    writeValue(value);
  }

  @Override
  public void writeEnd() throws IOException {
    State state = states.peek();
    if (state == State.ARRAY_EMPTY || state == State.ARRAY) {
      writer.write(']');
    } else if (state == State.OBJECT_EMPTY || state == State.OBJECT) {
      writer.write('}');
    } else {
      throw new JsonStreamException("Cannot end in state " + state);
    }
    states.pop();
  }

  @Override
  public void flush() throws IOException {
    writer.flush();
  }

  @Override
  public void close() throws IOException {
    writer.close();
  }

  /**
   * Move to the state after a value, writing a comma where one is due.
   */
  private void beginValue(String what) throws IOException {
    State state = states.pop();
    switch (state) {
      case START:
        states.push(State.DONE);
        break;
      case ARRAY:
        writer.write(',');
        // fall through
      case ARRAY_EMPTY:
        states.push(State.ARRAY);
        break;
      case KEY:
        states.push(State.OBJECT);
        break;
      default:
        states.push(state);
        throw new JsonStreamException("Cannot write " + what + " in state " + state);
    }
  }

  /**
   * Write a string in quotes, escaped, or {@code null}.
   */
  private void writeString(String string) throws IOException {
    if (string == null) {
      writer.write("null");
      return;
    }
    writer.write('"');
    for (char c : string.toCharArray()) {
      switch (c) {
        case '"':
          writer.write("\\\"");
          break;
        case '\\':
          writer.write("\\\\");
          break;
        case '\n':
          writer.write("\\n");
          break;
        case '\r':
          writer.write("\\r");
          break;
        case '\t':
          writer.write("\\t");
          break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029') {
            writer.write(String.format("\\u%04x", (int) c));
          } else {
            writer.write(c);
          }
      }
    }
    writer.write('"');
  }
}
