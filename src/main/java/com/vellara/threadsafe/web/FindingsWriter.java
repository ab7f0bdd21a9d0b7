package com.vellara.threadsafe.web;

import com.vellara.analysis.rules.RuleSpecification;
import com.vellara.analysis.rules.SpecificationProvider;
import com.vellara.model.finding.Finding;
import com.vellara.model.finding.Guards;
import com.vellara.model.finding.Instruction;
import com.vellara.model.finding.JClass;
import com.vellara.model.finding.JField;
import com.vellara.model.finding.JMethod;
import com.vellara.model.finding.Location;
import com.vellara.model.finding.Reference;
import com.vellara.model.finding.Warning;
import com.vellara.model.info.Access;
import com.vellara.model.info.AccessSet;
import com.vellara.model.info.Guard;
import com.vellara.model.info.Messages;
import com.vellara.threadsafe.json.JsonStreamWriter;
import com.vellara.threadsafe.json.JsonStreamWriterImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Format a set of findings as a JS array in JSON format.
 */
class FindingsWriter {

  private Writer           writer;
  private JsonStreamWriter jsonWriter;

  /**
   * Both writers share one underlying Writer. Raw JavaScript text goes to writer and JSON goes
   * through jsonWriter, so output follows the order of the calls.
   */
  public FindingsWriter(Writer writer) {
    this.writer = writer;
    this.jsonWriter = new JsonStreamWriterImpl(writer);
  }

  /**
   * Write out JS for given findings as json.
   */
  public void toJavaScript(List<Warning> findings,
                           SpecificationProvider ruleProvider) throws IOException {
    // The result is a script that assigns a global variable, not a bare JSON document: var
    // findingsArray = [ ... ];
    writer.write("var findingsArray = ");
    writeJson(findings, ruleProvider, this.jsonWriter);
    writer.write(";");    // semicolon for line separation
    // Closing the JSON writer also closes the underlying stream, so toJavaScript can be called
    // only once per instance.
    jsonWriter.close();
  }


  private static void writeJson(List<Warning> findings,
                                SpecificationProvider ruleProvider,
                                JsonStreamWriter jsonWriter)
    throws IOException {
    jsonWriter.writeBeginArray();
    for (Warning finding : findings) {
      String id = finding.getKind();
      // The rule is looked up by the finding's kind. writeFinding reads its severity, so every
      // kind written needs a specification.
      RuleSpecification spec = ruleProvider.getRuleSpecification(id);
      writeFinding(jsonWriter, finding, spec);
    }
    jsonWriter.writeEnd();
  }


  /**
   * Writes one finding object with errortype, msg and severity, then a locations array. Guards and
   * accesses follow only when the finding carries them.
   */
  private static void writeFinding(JsonStreamWriter writer,
                                   Warning finding,
                                   RuleSpecification spec)
    throws IOException {
    writer.writeBeginObject();
    writer.writeProperty(PROP_ERROR_TYPE, finding.getKind());
    writer.writeProperty(PROP_MESSAGE, finding.getMessage());
    writer.writeProperty(PROP_SEVERITY, spec.getSeverity().getValue());

    writer.writeKey(PROP_LOCATIONS);
    writer.writeBeginArray();

    // Messages are keyed by location key, and a location without one gets no msg property.
    Messages messages = finding.adapt(Messages.class);
    for (Location location : finding.getLocations()) {
      writeLocation(writer, location, messages);
    }

    writer.writeEnd();

    // The cast requires every Warning passed in to be a Finding.
    Guards guards = ((Finding) finding).getInfo(Guards.class);

    if (guards != null) {
      writer.writeKey(PROP_GUARDS);
      writer.writeBeginArray();

      for (Guards.AbstractGuard guard : guards.getGuards())
        writeGuard(writer, guard);

      writer.writeEnd();
    }

    AccessSet accessSet = finding.adapt(AccessSet.class);

    if (accessSet != null) {

      // Accesses refer to guards by the keys written with the guards
      Map<Integer,Integer> keysMap = new HashMap<Integer,Integer>();
      // Accesses name their guards by Guard objects, while the output refers to guards by key.
      // This map links the two through hashCode, and it stays empty when the finding has no
      // guards.
      if (guards != null)
        for (Guards.AbstractGuard guard : guards.getGuards())
          keysMap.put(guard.hashCode(), guard.getKey());

      writer.writeKey(PROP_ACCESSES);
      writer.writeBeginArray();

      for (Access access : accessSet.toList()) {
        writeAccess(writer, access, keysMap);
      }

      writer.writeEnd();
    }

    writer.writeEnd();
  }


  /**
   * Write a finding location, including the message for the location
   * if there is one.
   */
  public static void writeLocation(JsonStreamWriter writer, Location location,
                                   Messages messages)
    throws IOException {
    String msg = messages.getMessage(location.getKey());
    JsonLocation jsonLocation = new JsonLocation(location, msg);
    jsonLocation.write(writer);
  }

  /**
   * Writes location_attr and a guard_ref array holding one key and status_attr entry per guard of
   * the access. All values are written as strings.
   */
  private static void writeAccess(JsonStreamWriter writer, Access access,
                                  Map<Integer,Integer> keysMap)
    throws IOException {
    writer.writeBeginObject();
    writer.writeProperty("location_attr", access.location().getKey().toString());
    writer.writeKey("guard_ref");
    writer.writeBeginArray();
    for (Guard guard : access.guards()) {
      writer.writeBeginObject();
      // Each of the access's guards must be among the finding's guards. Otherwise get returns null
      // and toString throws here.
      writer.writeProperty("key", keysMap.get(guard.hashCode()).toString());
      // STATUS_MAP has text only for ALWAYS_HELD and MAYBE_HELD.
      writer.writeProperty("status_attr", STATUS_MAP.get(access.guardStatus(guard)));
      writer.writeEnd();
    }
    writer.writeEnd();
    writer.writeEnd();
  }

  private static void writeGuard(JsonStreamWriter writer, Guards.AbstractGuard guard)
    throws IOException {
    String guardName = guard.format();
    // A formatted name containing .this, such as Outer.this.lock, marks a known guard as relative.
    // Any other known guard is absolute.
    boolean isRelative = guardName.contains(".this");
    boolean isKnown = guard instanceof Guards.Known;
    writer.writeBeginObject();
    // Unknown takes precedence: a guard that is not Guards.Known is tagged guardUnknown whatever
    // its name.
    writer.writeProperty(PROP_TAG, !isKnown ? TAG_UNKNOWN_GUARD :
                         isRelative ? TAG_RELATIVE_GUARD : TAG_ABSOLUTE_GUARD);

    // Only known guards have a location and a guard path. The path is written as the reference
    // keys, in order.
    if (isKnown) {
      Guards.Known known = (Guards.Known) guard;
      Location location = known.getGuardLocation();
      writer.writeProperty("locationRef", location.getKey().toString());
      writer.writeKey("guardpath");
      writer.writeBeginArray();
      for (Reference ref : known.getGuardPath())
        writer.writeValue(String.valueOf(ref.getKey()));
      writer.writeEnd();
    }
    writer.writeProperty(PROP_NAME, guardName);
    writer.writeProperty("intrinsic", Boolean.toString(guard.isIntrinsic()));
    writer.writeProperty("key", String.valueOf(guard.getKey()));
    writer.writeEnd();
  }


  /**
   * Maps a guard status to the status_attr text written for an access.
   */
  private static final Map<Access.GuardStatus,String> STATUS_MAP = new HashMap<Access.GuardStatus,String>();

  static {
    STATUS_MAP.put(Access.GuardStatus.ALWAYS_HELD, "always");
    STATUS_MAP.put(Access.GuardStatus.MAYBE_HELD, "sometimes");
  }

  private static final String TAG_UNKNOWN_GUARD = "guardUnknown";

  private static final String TAG_RELATIVE_GUARD = "guardRelative";

  private static final String TAG_ABSOLUTE_GUARD = "guardAbsolute";

  private static final String PROP_TAG = "tag";

  private static final String PROP_NAME = "name";

  private static final String PROP_ERROR_TYPE = "errortype";

  private static final String PROP_MESSAGE = "msg";

  private static final String PROP_LOCATIONS = "locations";

  private static final String PROP_GUARDS = "guards";

  private static final String PROP_ACCESSES = "accesses";

  private static final String PROP_SEVERITY = "severity";

  /**
   * Write a JSON representation of a location. The actual logic is
   * split into separate writers for different types of locations.
   */
  static class JsonLocation {

    /** Map location types to their writers. */
    private static final Map<Class<?>, JsonLocationWriter> WRITER_MAP =
      new HashMap<Class<?>, JsonLocationWriter>();

    static {
      // Lookup is by the exact runtime class, so a subclass of one of these types needs its own
      // entry.
      WRITER_MAP.put(Instruction.class, new InstructionWriter());
      WRITER_MAP.put(JField.class, new JFieldWriter());
      WRITER_MAP.put(JMethod.class, new MethodWriter());
      WRITER_MAP.put(JClass.class, new JClassWriter());
    }

    /** The location to write. */
    private Location location;
    /** Custom message to include with the location writing. */
    private String message;

    /**
     * Construct a location, to be written exactly once.
     */
    public JsonLocation(Location location, String message) {
      // The message may be null, in which case write omits the msg property.
      this.location = location;
      this.message = message;
    }

    /**
     * Write the common location properties, and the type-specific
     * ones through the writer registered for the location's type.
     * @throws IOException    If an IO error occurs.
     */
    public void write(JsonStreamWriter withWriter)
        throws IOException {
      withWriter.writeBeginObject();

      withWriter.writeProperty("key", location.getKey().toString());
      withWriter.writeProperty("lbl", location.getLabel());
      withWriter.writeProperty("filen", location.getFilename());
      int line = location.getLine();

      // A line number of zero or below is treated as absent and omitted.
      if (line > 0)
        withWriter.writeProperty("line", String.valueOf(line));

      if (message != null)
        withWriter.writeProperty(PROP_MESSAGE, message);

      // Type-specific properties, including tag, follow the common ones inside the same object.
      JsonLocationWriter locationWriter = getWriter(location);
      locationWriter.write(location, withWriter);
      withWriter.writeEnd();
    }

    /**
     * Return a JSON location writer that handles the provided
     * location object. The method simply checks against a
     * map of different location types.
     *
     * @see {@link #WRITER_MAP}
     * @return A writer suitable for the location.
     */
    private static JsonLocationWriter getWriter(Location forLocation) {
      JsonLocationWriter writer =
        WRITER_MAP.get(forLocation.getClass());
      // An unregistered location type throws here, after the object has already been opened.
      if (writer == null)
        throw new RuntimeException("No JSON convertor defined for a " +
                                   forLocation.getClass().toString() +
                                   " location.");
      return writer;
    }

  }

  /**
   * An interface for classes that writes JSON-representation of
   * certain types of Location-instances, i.e. an instruction writer,
   * a class file writer etc.
   */
  static interface JsonLocationWriter {

    /**
     * Write the location.
     *
     * @param location    The location to write, which conforms to the
     * current writer's location type.
     * @throws IOException    If an IO error occurs.
     */
    public void write(Location location, JsonStreamWriter withWriter)
      throws IOException;

  }

  /**
   * An instruction location writes the instruction's classname,
   * method, offset and description, in addition to {@code tag} with a
   * fixed value corresponding to instructions.
   */
  static class InstructionWriter implements JsonLocationWriter {

    @Override
    public void write(Location location, JsonStreamWriter withWriter)
        throws IOException {
      Instruction instruction = (Instruction) location;
      withWriter.writeProperty("classname", instruction.getClassName());
      withWriter.writeProperty("meth", instruction.getMethod());
      withWriter.writeProperty("offset", String.valueOf(instruction.getOffset()));
      withWriter.writeProperty("desc", instruction.getDesc());
      withWriter.writeProperty(PROP_TAG, "instruction");
    }

  }

  /**
   * A field location writes the location's classname, field name,
   * and field type, in addition to a {@code tag} with a fixed value
   * corresponding to any field.
   */
  static class JFieldWriter implements JsonLocationWriter {

    @Override
    public void write(Location location, JsonStreamWriter withWriter)
        throws IOException {
      JField jField = (JField) location;
      withWriter.writeProperty("classname", jField.getClassName());
      withWriter.writeProperty("name_attr", jField.getFieldName());
      withWriter.writeProperty("type_attr_field", jField.getType());
      withWriter.writeProperty(PROP_TAG, "field");
    }

  }

  /**
   * A method location writes the location's classname, method name,
   * and method description, in addition to a {@code tag} with a fixed
   * value corresponding to any method.
   */
  static class MethodWriter implements JsonLocationWriter {

    @Override
    public void write(Location location, JsonStreamWriter withWriter)
        throws IOException {
      JMethod jMethod = (JMethod) location;
      withWriter.writeProperty("classname", jMethod.getClassName());
      withWriter.writeProperty("name_attr", jMethod.getName());
      withWriter.writeProperty("desc", jMethod.getMethodDesc());
      withWriter.writeProperty(PROP_TAG, "method");
    }

  }

  /**
   * A class location writes the location's classname, in addition to
   * a {@code tag} with a fixed value corresponding to any class.
   */
  static class JClassWriter implements JsonLocationWriter {

    @Override
    public void write(Location location, JsonStreamWriter withWriter)
        throws IOException {
      JClass jClass = (JClass) location;
      withWriter.writeProperty("classname", jClass.getClassName());
      withWriter.writeProperty(PROP_TAG, "class");
    }

  }

}
