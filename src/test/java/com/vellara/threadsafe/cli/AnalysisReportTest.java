/*
 * Compiles a small class whose field count is read once outside its lock, then runs the analysis
 * engine and the report generator on it through a Configuration built from a project properties
 * file. The tests then check the findings.xml in the output's log folder and the HTML and
 * JavaScript report files. The source and classes sit in one class-wide temporary folder that is
 * set up once before any test. Each test passes its own output folder name to analyseAndReport, so
 * the outputs of different tests do not collide.
 */
package com.vellara.threadsafe.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellara.threadsafe.web.ReportGenerator;
import com.vellara.tools.common.AnalysisEngine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analysis and the report, joined as Main joins them, on a class compiled
 * here: {@code count} is read without the lock, {@code safe} only under it.
 */
public class AnalysisReportTest {

  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Holds src and classes for all tests; compileSample sets it before any test runs.
   */
  private static File project;

  @BeforeClass
  public static void compileSample() throws IOException {
    project = tmp.newFolder("project");
    File source = new File(project, "src/demo/Counter.java");
    source.getParentFile().mkdirs();
    write(source, "package demo;\n\npublic class Counter {\n  private int count;\n  private int safe;\n\n"
        + "  public synchronized void increment() {\n    count++;\n    safe++;\n  }\n\n"
        + "  public int get() {\n    return count;\n  }\n\n"
        + "  public synchronized int getSafe() {\n    return safe;\n  }\n}\n");
    // The -g option keeps debugging information such as line numbers in the class files; a return
    // code of 0 means the compiler succeeded.
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d",
        new File(project, "classes").getPath(), source.getPath());
    assertEquals(0, rc);
  }

  /**
   * Analyse the sample as Main does, with a project file of relative paths and
   * the given lines, and the given -D properties; then write the report.
   */
  private static File analyseAndReport(String outputDir, Properties dynamic, String... lines) throws Exception {
    // The three fixed entries come first, and each extra line passed in is appended after them on
    // its own line.
    StringBuilder text = new StringBuilder("binaries=classes\nsources=src\noutputDirectory=" + outputDir + "\n");
    for (String line : lines) {
      text.append(line).append('\n');
    }
    // The file is named after the output folder, so tests with different folders do not overwrite
    // each other's project file.
    File projectFile = new File(project, outputDir + ".properties");
    write(projectFile, text.toString());
    Configuration config = new Configuration(dynamic, projectFile);
    // The same log folder goes to the request and, as the location of findings.xml, to the report
    // generator.
    File logDir = new File(config.getOutputDir(), "log");
    logDir.mkdirs();
    AnalysisEngine engine = new AnalysisEngine();
    engine.run(config.createAnalysisRequest(logDir));
    new ReportGenerator(config.getOutputDir(), config.getSourcepath(), new File(logDir, "findings.xml"),
                        config.getProjectName(), engine.getRules(), version()).run();
    return config.getOutputDir();
  }

  @Test
  public void findsTheFieldAccessedWithoutTheLock() throws Exception {
    File out = analyseAndReport("analysis", new Properties());
    String xml = read(new File(out, "log/findings.xml"));
    assertEquals(1, count(xml, "<finding "));
    assertTrue(xml, xml.contains("<field class=\"demo.Counter\" file=\"Counter.java\" key=\"0\" line=\"0\" "
                                 + "name=\"count\""));
    // count++ in increment reads and writes count under the lock, giving two accesses that each
    // hold guard 0 always. The read in get holds no lock and is the third access, so there are 3
    // accesses but only 2 held entries.
    assertEquals(3, count(xml, "<access "));
    assertEquals(2, count(xml, "<held guard=\"0\" status=\"ALWAYS_HELD\"/>"));
    assertTrue(xml, xml.contains("desc=\"()I\" file=\"Counter.java\" key=\"3\" line=\"13\" method=\"get\""));
    assertTrue(xml, xml.contains("Read without a lock held."));
  }

  @Test
  public void writesTheReport() throws Exception {
    Properties dynamic = new Properties();
    dynamic.setProperty("projectName", "Demo <1>");
    // Both the -D value "Demo <1>" and projectName=Other in the file name the project; the summary
    // is expected to show the -D value, escaped as HTML.
    File out = analyseAndReport("report", dynamic, "projectName=Other");

    String summary = read(new File(out, "summary.html"));
    assertTrue(summary, summary.contains("Demo &lt;1&gt;"));
    assertTrue(summary, summary.contains("ThreadSafe " + version()));
    assertTrue(new File(out, "findings.html").isFile());
    assertTrue(new File(out, "jxr/demo/Counter.html").isFile());
    assertTrue(new File(out, "jxr/stylesheet.css").isFile());
    String findings = read(new File(out, "findings.js"));
    assertTrue(findings, findings.startsWith("var findingsArray = [{\"errortype\":\"CCE_SL_INCONSISTENT\","));
    // "High" is Severity.HIGH as getValue writes it: the first letter is kept and the rest is
    // lowercased.
    assertTrue(findings, findings.contains("\"severity\":\"High\""));
    assertTrue(findings, findings.contains("{\"key\":\"3\",\"lbl\":\"Counter.get\",\"filen\":\"Counter.java\","
                                           + "\"line\":\"13\",\"msg\":\"Read without a lock held.\","
                                           + "\"classname\":\"demo.Counter\",\"meth\":\"get\""));
    assertTrue(findings, findings.contains("\"guards\":[{\"tag\":\"guardRelative\",\"locationRef\":\"4\","
                                           + "\"guardpath\":[],\"name\":\"Counter.this\""));
    // The access at location 1 holds guard 0 always, while the read in get at location 3 holds no
    // guard, so its guard_ref list is empty.
    assertTrue(findings, findings.contains("{\"location_attr\":\"1\",\"guard_ref\":[{\"key\":\"0\","
                                           + "\"status_attr\":\"always\"}]}"));
    assertTrue(findings, findings.contains("{\"location_attr\":\"3\",\"guard_ref\":[]}"));
    String rules = read(new File(out, "rules.js"));
    assertTrue(rules, rules.startsWith("var rules = {\"CCE_SL_INCONSISTENT\":{"
                                       + "\"name\":\"Inconsistent synchronization\""));
  }

  @Test
  public void ruleTurnedOffInTheRulesFileGivesNoFindingAndAReportWithoutName() throws Exception {
    write(new File(project, "rules.properties"), "CCE_SL_INCONSISTENT=false\n");
    File out = analyseAndReport("off", new Properties(), "rulesFile=rules.properties");
    assertEquals(0, count(read(new File(out, "log/findings.xml")), "<finding "));
    // With the rule off there are no findings, so the array is empty and the summary heading
    // carries no project name.
    assertEquals("var findingsArray = [];", read(new File(out, "findings.js")));
    assertTrue(read(new File(out, "summary.html")).contains("<h1>ThreadSafe report</h1>"));
  }

  private static String version() throws IOException {
    return ThreadSafeVersion.unqualifiedVersion(Main.class);
  }

  private static int count(String text, String part) {
    // Pattern.quote makes the part match literally, and the limit of -1 keeps trailing empty
    // pieces, so the count is pieces minus one: "x<finding y<finding " splits into 3 pieces,
    // giving 2.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  private static void write(File file, String text) throws IOException {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
