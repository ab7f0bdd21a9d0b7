package com.vellara.threadsafe.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;

public class JsonStreamWriterImplTest {

  private final StringWriter out = new StringWriter();

  private final JsonStreamWriter json = new JsonStreamWriterImpl(out);

  @Test
  public void writesMembersWithCommasAndEscapedStrings() throws IOException {
    json.writeBeginObject();
    json.writeProperty("a\"", "q\" \\ \n\r\t \u0001 \u2028 é");
    json.writeKey("b");
    json.writeBeginArray();
    json.writeValue(null);
    json.writeBeginObject();
    json.writeEnd();
    json.writeBeginArray();
    json.writeEnd();
    json.writeEnd();
    json.writeEnd();
    assertEquals("{\"a\\\"\":\"q\\\" \\\\ \\n\\r\\t \\u0001 \\u2028 é\",\"b\":[null,{},[]]}", out.toString());
  }

  @Test
  public void refusesWhatTheStateDoesNotAllow() throws IOException {
    assertThrows(JsonStreamException.class, () -> json.writeEnd());
    assertThrows(JsonStreamException.class, () -> json.writeKey("k"));
    json.writeBeginArray();
    assertThrows(JsonStreamException.class, () -> json.writeKey("k"));
    json.writeBeginObject();
    assertThrows(JsonStreamException.class, () -> json.writeValue("v"));
    json.writeKey("k");
    assertThrows(JsonStreamException.class, () -> json.writeEnd());
    assertThrows(JsonStreamException.class, () -> json.writeKey("k2"));
    json.writeValue("v");
    json.writeEnd();
    json.writeEnd();
    assertThrows(JsonStreamException.class, () -> json.writeValue("v"));
    assertThrows(JsonStreamException.class, () -> json.writeEnd());
    assertEquals("[{\"k\":\"v\"}]", out.toString());
  }
}
