package com.vellara.threadsafe.web;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for structured data associated with a summary page.
 */
class SummaryPage {

  public static final String TEMPLATE_REL_PATH = "summary.html";

  private static final String DATE_FMT = "yyyy-MM-dd, HH:mm:ss";

  /** A Mustache template, compiled when the page is created. */
  private Template template = compile("/html/summary.html");

  private String projectName;

  private String version;

  private Date time;

  /**
   * Construct a new summary page, with no parameters, but a
   * {@link Mustache}-template that can generate a full HTML page.
   */
  public SummaryPage() {
  }

  /**
   * Set the project name to output with the statistics.
   */
  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  /**
   * Set the time to be displayed in the summary page.
   */
  public void setTime(Date time) {
    this.time = time;
  }

  /**
   * Set the version to be displayed in the summary page.
   */
  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * Write the summary template with the provided parameters.
   */
  public void write(Writer writer) {
    Map<String,String> context = new HashMap<String,String>();
    context.put("projectName", this.projectName);
    // A new SimpleDateFormat is made per call because instances are not thread-safe. The format is
    // year-month-day, then a 24-hour time. setTime must be called first, since formatting a null
    // time throws.
    context.put("time", new SimpleDateFormat(DATE_FMT).format(this.time));
    context.put("version", this.version);
    template.execute(context, writer);
  }

  /**
   * Runs during field initialisation, so every new SummaryPage reads /html/summary.html from the
   * classpath, and that resource must be present. compile reads the whole template before the
   * stream is closed.
   */
  private static Template compile(String templateResoucePath) {
    InputStream is = SummaryPage.class.getResourceAsStream(templateResoucePath);
    Template template = Mustache.compiler().compile(new InputStreamReader(is));
    try {
      is.close();
    } catch (IOException e) {
      // Wrapped unchecked so that construction declares no checked exception.
      throw new RuntimeException(e);
    }
    return template;
  }

}
