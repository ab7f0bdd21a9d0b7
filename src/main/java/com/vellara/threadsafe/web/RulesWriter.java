package com.vellara.threadsafe.web;

import com.vellara.analysis.rules.RuleSpecification;
import com.vellara.analysis.rules.SpecificationProvider;
import com.vellara.threadsafe.json.JsonStreamWriter;
import com.vellara.threadsafe.json.JsonStreamWriterImpl;
import com.vellara.tools.util.StreamUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Write rules to a rules.js file.
 */
class RulesWriter {

  private Writer           writer;
  private JsonStreamWriter jsonWriter;

  /**
   * Private, so instances are made only through write, which owns the file.
   */
  private RulesWriter(Writer writer) {
    this.writer = writer;
    this.jsonWriter = new JsonStreamWriterImpl(writer);
  }

  /**
   * Write a provider's rules to an arbitrary rules file, putting the
   * rules in a global variable. If the file already exists it will be
   * overwritten, or a new file will be created.
   */
  static void write(File file, SpecificationProvider rules)
    throws IOException {
    Writer writer = null;
    try {
      writer = new FileWriter(file);
      new RulesWriter(writer).toJavaScript(rules);
      // Closed explicitly so a failure to flush or close is reported as an IOException.
      // closeQuietly then only matters when an earlier step threw.
      writer.close();
    } finally {
      StreamUtils.closeQuietly(writer);
    }
  }

  /**
   * Write a provider's rules to an arbitrary rules file, putting the
   * rules in a global variable.
   */
  private void toJavaScript(SpecificationProvider ruleProvider) throws IOException {
    // Raw text and JSON go to the same writer, so this prefix must be written before the JSON and
    // the semicolon after it.
    writer.write("var rules = ");
    writeJson(ruleProvider);
    writer.write(";");    // semicolon for line separation
    jsonWriter.close();
  }


  /**
   * Write JSON for a series of rule specifications. The
   * rule-specification object is composed of id/rule pairs.
   */
  private void writeJson(SpecificationProvider rules)
    throws IOException {

    jsonWriter.writeBeginObject();

    /**
     * Write each rule with a key as property name, and an object as
     * its contents.
     */
    Map<String, RuleSpecification> rulesById = rules.getRulesById();

    // Rules appear in the iteration order of the map returned by getRulesById.
    for (RuleSpecification rule : rulesById.values()) {
      String id = rule.getId();
      jsonWriter.writeKey(id);
      jsonWriter.writeBeginObject();
      jsonWriter.writeProperty("name", rule.getName().trim());
      jsonWriter.writeProperty("category", rule.getCategory().trim());
      jsonWriter.writeProperty("description", rule.getDescription().trim());
      jsonWriter.writeEnd();
      // Written straight to the underlying writer between rules, so each rule ends on its own
      // line.
      writer.write("\n");
    }
    jsonWriter.writeEnd();
  }


}
