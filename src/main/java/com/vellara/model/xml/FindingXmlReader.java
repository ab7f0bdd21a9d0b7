package com.vellara.model.xml;

import com.vellara.model.finding.Finding;
import com.vellara.model.finding.Instruction;
import com.vellara.model.finding.JClass;
import com.vellara.model.finding.JField;
import com.vellara.model.finding.JMethod;
import com.vellara.model.finding.Location;
import com.vellara.model.io.DefaultFilterChain;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the findings of findings.xml, which has this form:
 * <pre>
 * &lt;findings&gt;
 *   &lt;finding kind="rule id" message="…"&gt;
 *     the locations, each with key, class, file and line:
 *     &lt;field name type/&gt; &lt;instruction method offset desc/&gt; &lt;method name desc/&gt; &lt;class/&gt;
 *     &lt;guards&gt;&lt;guard key name intrinsic location&gt;&lt;ref key/&gt;…&lt;/guard&gt;…&lt;/guards&gt;
 *     &lt;accesses&gt;&lt;access location&gt;&lt;held guard status/&gt;…&lt;/access&gt;…&lt;/accesses&gt;
 *     &lt;messages&gt;&lt;message location&gt;text&lt;/message&gt;…&lt;/messages&gt;
 *   &lt;/finding&gt;
 * &lt;/findings&gt;
 * </pre>
 * The reader builds each finding with its kind, message and locations; the
 * filters that it hands them to read the rest of their elements.
 */
public class FindingXmlReader {

  /** The names of the location elements. */
  private static final List<String> LOCATIONS = Arrays.asList("instruction", "field", "method", "class");

  private final InputStream in;

  public FindingXmlReader(InputStream in) {
    this.in = in;
  }

  /**
   * Hand each finding, with its element, to the chain.
   */
  public void accept(DefaultFilterChain chain) throws IOException {
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // A findings file that declares a DOCTYPE is refused by the parser, so no DTD or external
      // entity is ever read; the SAXException becomes an IOException below.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      root = factory.newDocumentBuilder().parse(in).getDocumentElement();
    } catch (ParserConfigurationException | SAXException ex) {
      // Parser setup and parse failures both surface as one IOException, with the original kept as
      // its cause.
      throw new IOException("Cannot read the findings: " + ex.getMessage(), ex);
    }
    // Finding elements are matched at any depth below the root, not only as its children.
    for (Element element : elements(root, "finding")) {
      List<Location> locations = new ArrayList<Location>();
      // Only direct children of the finding are scanned, so locations keep their file order. Text
      // nodes, guards, accesses and messages give no location and are skipped.
      for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
        Location location = (node instanceof Element) ? location((Element) node) : null;
        if (location != null) {
          locations.add(location);
        }
      }
      // The element goes along with the finding so that filters can read its guards, accesses and
      // messages.
      chain.accept(new Finding(element.getAttribute("kind"), element.getAttribute("message"), locations),
                   element);
    }
  }

  private static Location location(Element e) {
    if (!LOCATIONS.contains(e.getTagName())) {
      return null;
    }
    // A missing or non-numeric key or line makes parseInt throw an unchecked
    // NumberFormatException, which is not turned into an IOException.
    int key = intAttribute(e, "key");
    String className = e.getAttribute("class");
    String file = e.getAttribute("file");
    int line = intAttribute(e, "line");
    switch (e.getTagName()) {
      case "instruction":
        return new Instruction(key, className, file, line, e.getAttribute("method"), intAttribute(e, "offset"),
                               e.getAttribute("desc"));
      case "field":
        return new JField(key, className, file, line, e.getAttribute("name"), e.getAttribute("type"));
      case "method":
        return new JMethod(key, className, file, line, e.getAttribute("name"), e.getAttribute("desc"));
      // Reached only for "class", since the check above lets just the four location names through.
      default:
        return new JClass(key, className, file, line);
    }
  }

  /**
   * The elements with the given name below an element, in document order.
   */
  public static List<Element> elements(Element parent, String name) {
    // getElementsByTagName gives a live list of all matching descendants; copying it fixes the
    // result.
    NodeList nodes = parent.getElementsByTagName(name);
    List<Element> elements = new ArrayList<Element>();
    for (int i = 0; i < nodes.getLength(); i++) {
      elements.add((Element) nodes.item(i));
    }
    return elements;
  }

  public static int intAttribute(Element element, String name) {
    return Integer.parseInt(element.getAttribute(name));
  }
}
