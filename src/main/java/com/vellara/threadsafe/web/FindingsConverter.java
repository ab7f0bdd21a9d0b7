package com.vellara.threadsafe.web;

import com.vellara.analysis.rules.SpecificationProvider;
import com.vellara.model.filters.AccessFilter;
import com.vellara.model.filters.BatchFindingsFilter;
import com.vellara.model.filters.GuardFilter;
import com.vellara.model.filters.MessageFilter;
import com.vellara.model.finding.Warning;
import com.vellara.model.io.DefaultFilterChain;
import com.vellara.model.io.FindingFilter;
import com.vellara.model.xml.FindingXmlReader;
import com.vellara.tools.common.AnalysisEngine;
import com.vellara.tools.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts a findings XML file into a JavaScript findings file.
 */
public class FindingsConverter {

  private static final String FINDINGS_JS = "findings.js";

  private File           outputDir;
  private File           findingsXml;


  /**
   * Construct a new object for formatting findings in an output file.
   * @param findingsXml The input findings file, which should exist
   *        and be readable.
   */
  public FindingsConverter(File outputDir, File findingsXml) {
    this.outputDir = outputDir;
    this.findingsXml = findingsXml;
  }

  /**
   * Read the findings XML and write the findings as JavaScript to
   * the output directory.
   * @throws IOException
   */
  public void run() throws IOException {
    // The output is always named findings.js inside outputDir and is encoded as UTF-8. An existing
    // file of that name is overwritten.
    File target = new File(outputDir, FINDINGS_JS);
    FileOutputStream fos = new FileOutputStream(target);
    OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
    FindingsWriter findingsWriter = new FindingsWriter(osw);
    List<Warning> findings = readFindings(findingsXml);
    SpecificationProvider ruleProvider = new AnalysisEngine().getRules();

    try {
      findingsWriter.toJavaScript(findings, ruleProvider);
    } finally {
      // The stream is closed here even when toJavaScript throws. On success, toJavaScript has
      // already closed the writer chain through the JSON writer.
      StreamUtils.closeQuietly(fos);
    }
  }

  /**
   * Read a findings file into findings.
   * @throws IOException If the file could not be read.
   */
  private static List<Warning> readFindings(File findingsXml)
      throws IOException {
    // Kept in a local because, after the reader has pushed every finding through the chain, this
    // filter holds the findings that are returned.
    BatchFindingsFilter batchFilter = new BatchFindingsFilter();
    List<FindingFilter> filters = new ArrayList<FindingFilter>();
    filters.add(new GuardFilter());
    filters.add(new AccessFilter());
    filters.add(new MessageFilter());
    filters.add(batchFilter);

    InputStream is = null;
    FindingXmlReader reader = null;
    try {
      is = new FileInputStream(findingsXml);
      reader = new FindingXmlReader(is);
      reader.accept(new DefaultFilterChain(filters));
    } finally {
      // The input is closed even when parsing fails, and the exception still propagates.
      StreamUtils.closeQuietly(is);
    }

    return batchFilter.getFindings();
  }

}
