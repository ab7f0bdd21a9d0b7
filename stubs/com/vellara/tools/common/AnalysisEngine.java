/*
 * STAND-IN: ThreadSafe's analyser is a whole static-analysis engine of the maker's, which no
 * served package provides. This plain stand-in lets the program run: it reads the analysed
 * classes with ASM and checks one rule, inconsistent synchronization, on each class's own
 * synchronized methods. It is not the real engine, and finds far less.
 */
package com.vellara.tools.common;

import com.vellara.analysis.rules.RuleSpecification;
import com.vellara.analysis.rules.SpecificationProvider;
import com.vellara.model.finding.Finding;
import com.vellara.model.finding.Guards;
import com.vellara.model.finding.Instruction;
import com.vellara.model.finding.JClass;
import com.vellara.model.finding.JField;
import com.vellara.model.finding.Location;
import com.vellara.model.finding.Reference;
import com.vellara.model.info.Access;
import com.vellara.model.info.AccessSet;
import com.vellara.model.info.Guard;
import com.vellara.model.info.Messages;
import com.vellara.model.io.DefaultFilterChain;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Analyses the classes of a request and writes the findings to findings.xml in
 * the request's output folder, in the form that FindingXmlReader reads.
 */
public class AnalysisEngine {

  /** The built-in rules: those that this engine checks. */
  private static final RuleSpecification[] RULES = {
    new RuleSpecification("CCE_SL_INCONSISTENT", "Inconsistent synchronization", "Locking",
        "A field is accessed both with and without the lock that its class's synchronized methods hold. "
        + "An access without the lock can see a stale or half-written value, or lose an update.",
        RuleSpecification.Severity.HIGH)
  };

  private static final String INCONSISTENT_SYNC = RULES[0].getId();

  /**
   * The rules that this engine checks.
   */
  public SpecificationProvider getRules() {
    return new SpecificationProvider(Arrays.asList(RULES));
  }

  /**
   * Analyse the classes in the request's classpath for the rules of its rule
   * provider (else the built-in rules), passing each finding with its element
   * through the request's filters.
   */
  public void run(AnalysisRequest request) throws AnalysisException {
    SpecificationProvider rules = (request.getRuleProvider() != null) ? request.getRuleProvider() : getRules();
    try {
      List<ClassNode> classes = new ArrayList<ClassNode>();
      for (String entry : request.getClasspath()) {
        readClasses(new File(entry), classes);
      }
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement("findings");
      doc.appendChild(root);
      DefaultFilterChain filters = new DefaultFilterChain(request.getFilters());
      int count = 0;
      if (rules.getRuleSpecification(INCONSISTENT_SYNC) != null) {
        for (ClassNode cls : classes) {
          for (Finding finding : inconsistentSynchronization(cls)) {
            Element element = write(doc, finding);
            root.appendChild(element);
            filters.accept(finding, element);
            count++;
          }
        }
      }
      File findingsXml = new File(request.getOutputDir(), "findings.xml");
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(doc), new StreamResult(findingsXml));
      request.getLogger().info("Analysed " + classes.size() + " classes with " + rules.getRulesById().size()
                               + " rules; wrote " + count + " findings to " + findingsXml);
    } catch (IOException | ParserConfigurationException | TransformerException ex) {
      throw new AnalysisException("Analysis failed: " + ex.getMessage(), ex);
    }
  }

  /**
   * Read the classes of a class folder or jar.
   */
  private static void readClasses(File entry, List<ClassNode> classes) throws IOException {
    if (entry.isDirectory()) {
      List<Path> files = new ArrayList<Path>();
      try (Stream<Path> paths = Files.walk(entry.toPath())) {
        paths.filter(p -> p.toString().endsWith(".class")).sorted().forEach(files::add);
      }
      for (Path file : files) {
        try (InputStream is = Files.newInputStream(file)) {
          classes.add(readClass(is));
        }
      }
    } else {
      try (ZipFile jar = new ZipFile(entry)) {
        for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
          ZipEntry zipEntry = e.nextElement();
          if (zipEntry.getName().endsWith(".class")) {
            try (InputStream is = jar.getInputStream(zipEntry)) {
              classes.add(readClass(is));
            }
          }
        }
      }
    }
  }

  private static ClassNode readClass(InputStream is) throws IOException {
    ClassNode cls = new ClassNode();
    new ClassReader(is).accept(cls, ClassReader.SKIP_FRAMES);
    return cls;
  }

  /** An access to a field of the class, in a method, at an offset and line. */
  private static final class FieldAccess {
    final MethodNode method;
    final int offset;
    final int line;
    final boolean write;
    /** The lock that the method holds, or null. */
    final String lock;

    FieldAccess(MethodNode method, int offset, int line, boolean write, String lock) {
      this.method = method;
      this.offset = offset;
      this.line = line;
      this.write = write;
      this.lock = lock;
    }
  }

  /**
   * A finding for each field of the class that its methods access both inside
   * and outside its synchronized methods (constructors and static initialisers aside).
   */
  private static List<Finding> inconsistentSynchronization(ClassNode cls) {
    String className = cls.name.replace('/', '.');
    String simpleName = className.substring(className.lastIndexOf('.') + 1);
    Map<String, List<FieldAccess>> byField = new HashMap<String, List<FieldAccess>>();
    for (MethodNode method : cls.methods) {
      if (method.name.startsWith("<")) {
        continue;
      }
      String lock = null;
      if ((method.access & Opcodes.ACC_SYNCHRONIZED) != 0) {
        lock = simpleName + (((method.access & Opcodes.ACC_STATIC) != 0) ? ".class" : ".this");
      }
      int line = 0;
      int offset = 0;
      for (AbstractInsnNode insn : method.instructions) {
        if (insn instanceof LineNumberNode) {
          line = ((LineNumberNode) insn).line;
        } else if (insn.getOpcode() >= 0) {
          if ((insn instanceof FieldInsnNode) && ((FieldInsnNode) insn).owner.equals(cls.name)) {
            boolean write = insn.getOpcode() == Opcodes.PUTFIELD || insn.getOpcode() == Opcodes.PUTSTATIC;
            byField.computeIfAbsent(((FieldInsnNode) insn).name, n -> new ArrayList<FieldAccess>())
                .add(new FieldAccess(method, offset, line, write, lock));
          }
          offset++;
        }
      }
    }
    List<Finding> findings = new ArrayList<Finding>();
    for (FieldNode field : cls.fields) {
      List<FieldAccess> accesses = byField.getOrDefault(field.name, Collections.<FieldAccess>emptyList());
      Set<String> locks = new LinkedHashSet<String>();
      boolean unlocked = false;
      for (FieldAccess access : accesses) {
        if (access.lock == null) {
          unlocked = true;
        } else {
          locks.add(access.lock);
        }
      }
      if (unlocked && !locks.isEmpty()) {
        findings.add(finding(cls, className, field, accesses, locks));
      }
    }
    return findings;
  }

  /**
   * The finding of a field: its locations are the field (key 0), the accesses
   * and the class, which is the location of the guards.
   */
  private static Finding finding(ClassNode cls, String className, FieldNode field, List<FieldAccess> accesses,
                                 Set<String> locks) {
    List<Location> locations = new ArrayList<Location>();
    locations.add(new JField(0, className, cls.sourceFile, 0, field.name, field.desc));
    JClass jClass = new JClass(accesses.size() + 1, className, cls.sourceFile, 0);
    Map<String, Guards.AbstractGuard> guards = new LinkedHashMap<String, Guards.AbstractGuard>();
    for (String lock : locks) {
      guards.put(lock, new Guards.Known(guards.size(), lock, true, jClass, Collections.<Reference>emptyList()));
    }
    List<Access> accessList = new ArrayList<Access>();
    Map<Integer, String> messages = new HashMap<Integer, String>();
    for (FieldAccess access : accesses) {
      Instruction location = new Instruction(locations.size(), className, cls.sourceFile, access.line,
                                             access.method.name, access.offset, access.method.desc);
      locations.add(location);
      Map<Guard, Access.GuardStatus> held = new HashMap<Guard, Access.GuardStatus>();
      if (access.lock != null) {
        held.put(guards.get(access.lock), Access.GuardStatus.ALWAYS_HELD);
      }
      accessList.add(new Access(location, held));
      messages.put(location.getKey(), (access.write ? "Written " : "Read ")
          + ((access.lock == null) ? "without a lock held." : "with " + access.lock + " held."));
    }
    locations.add(jClass);
    String message = "Field " + field.name + " is accessed both with and without the lock "
        + String.join(" and ", locks) + " held.";
    Finding finding = new Finding(INCONSISTENT_SYNC, message, locations);
    finding.putInfo(Guards.class, new Guards(new ArrayList<Guards.AbstractGuard>(guards.values())));
    finding.putInfo(AccessSet.class, new AccessSet(accessList));
    finding.putInfo(Messages.class, new Messages(messages));
    return finding;
  }

  /**
   * The element of a finding, without its messages, which a filter writes.
   */
  private static Element write(Document doc, Finding finding) {
    Element element = doc.createElement("finding");
    element.setAttribute("kind", finding.getKind());
    element.setAttribute("message", finding.getMessage());
    for (Location location : finding.getLocations()) {
      String tag = (location instanceof JField) ? "field" : (location instanceof Instruction) ? "instruction" : "class";
      Element e = add(element, tag, "key", location.getKey(), "class", location.getClassName(),
                      "file", location.getFilename(), "line", location.getLine());
      if (location instanceof JField) {
        add(e, null, "name", ((JField) location).getFieldName(), "type", ((JField) location).getType());
      } else if (location instanceof Instruction) {
        Instruction insn = (Instruction) location;
        add(e, null, "method", insn.getMethod(), "offset", insn.getOffset(), "desc", insn.getDesc());
      }
    }
    Element guards = add(element, "guards");
    for (Guards.AbstractGuard guard : finding.getInfo(Guards.class).getGuards()) {
      Guards.Known known = (Guards.Known) guard;
      Element e = add(guards, "guard", "key", guard.getKey(), "name", guard.format(),
                      "intrinsic", guard.isIntrinsic(), "location", known.getGuardLocation().getKey());
      for (Reference ref : known.getGuardPath()) {
        add(e, "ref", "key", ref.getKey());
      }
    }
    Element accesses = add(element, "accesses");
    for (Access access : finding.getInfo(AccessSet.class).toList()) {
      Element e = add(accesses, "access", "location", access.location().getKey());
      for (Guard guard : access.guards()) {
        add(e, "held", "guard", ((Guards.AbstractGuard) guard).getKey(), "status", access.guardStatus(guard));
      }
    }
    return element;
  }

  /**
   * Add a child element with the given attributes (name, value, …) to an
   * element; with no name, set the attributes on the element itself.
   */
  private static Element add(Element parent, String name, Object... attributes) {
    Element e = parent;
    if (name != null) {
      e = parent.getOwnerDocument().createElement(name);
      parent.appendChild(e);
    }
    for (int i = 0; i < attributes.length; i += 2) {
      e.setAttribute((String) attributes[i], String.valueOf(attributes[i + 1]));
    }
    return e;
  }
}
