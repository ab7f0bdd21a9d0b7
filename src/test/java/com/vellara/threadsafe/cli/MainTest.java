/*
 * Runs Main in a separate JVM inside a temporary folder and checks its exit code and stderr text:
 * usage output for help and bad options, reports of unset properties and of paths that are missing
 * or of the wrong kind, and refusal of a made-up licence key before the output folder is changed.
 */
package com.vellara.threadsafe.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line, run as a user runs it: Main in a JVM of its own.
 */
public class MainTest {

  /**
   * JUnit gives each test a fresh folder and removes it afterwards.
   */
  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  /** The exit code and what went to stderr. */
  private static final class Run {
    int exit;
    String err;
  }

  /** Start Main in the folder with the given JVM options, then the program's arguments. */
  private static Run main(File dir, List<String> jvmOptions, String... args) throws Exception {
    List<String> command = new ArrayList<String>();
    // The java launcher of the JVM running the tests, given that JVM's classpath below, so the
    // child loads the same Main and libraries.
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.addAll(jvmOptions);
    command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Main.class.getName()));
    command.addAll(Arrays.asList(args));
    File err = File.createTempFile("stderr", ".txt");
    // The child's working directory is dir; stderr goes to a file, which is read only after
    // waitFor returns, so it holds everything the child wrote there.
    Process process = new ProcessBuilder(command).directory(dir).redirectError(err).start();
    Run run = new Run();
    run.exit = process.waitFor();
    run.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
    err.delete();
    return run;
  }

  private Run main(String... args) throws Exception {
    return main(tmp.getRoot(), new ArrayList<String>(), args);
  }

  @Test
  public void helpAndBadOptionsPrintTheUsage() throws Exception {
    Run help = main("--help");
    // Help exits with 1, the same code as the errors below.
    assertEquals(1, help.exit);
    assertTrue(help.err, help.err.startsWith("Usage: "));
    assertTrue(help.err, help.err.contains("rulesFile"));

    Run unknown = main("-x");
    assertEquals(1, unknown.exit);
    assertTrue(unknown.err, unknown.err.startsWith("Unknown option: -x\nUsage: "));
    assertTrue(main("-c").err.startsWith("Option requires value: -c\nUsage: "));
    assertTrue(main("-D=x").err.startsWith("Invalid option: -D=x\nUsage: "));
  }

  @Test
  public void missingPropertiesAreReported() throws Exception {
    Run run = main("-DprojectName=x");
    assertEquals(1, run.exit);
    // An exact match: the four unset properties appear one per line in this order, with nothing
    // else on stderr.
    assertEquals("Property not configured: licenseKey\nProperty not configured: binaries\n"
                 + "Property not configured: sources\nProperty not configured: outputDirectory\n", run.err);
  }

  @Test
  public void pathsThatAreMissingOrOfTheWrongKindAreReported() throws Exception {
    File project = tmp.newFolder("project");
    File projectFile = new File(project, "p.properties");
    // binaries names a folder that does not exist, sources names the project file itself, and
    // rulesFile below is a folder, giving one error of each kind.
    Files.write(projectFile.toPath(), "binaries=classes\nsources=p.properties\noutputDirectory=out\n".getBytes());
    Run run = main("-c", projectFile.getPath(), "-DlicenseKey=x", "-DrulesFile=.");
    assertEquals(1, run.exit);
    // Relative paths are resolved against the project file's folder
    assertTrue(run.err, run.err.contains("File not found: " + new File(project, "classes").getPath() + "\n"));
    assertTrue(run.err, run.err.contains("Not a directory: " + projectFile.getPath() + "\n"));
    assertTrue(run.err, run.err.contains("Not a file: " + new File(project, ".").getPath() + "\n"));

    // No program arguments; threadsafe.config names a global file missing from the working folder,
    // and its path is reported as given.
    Run noGlobal = main(tmp.getRoot(), Arrays.asList("-Dthreadsafe.config=none.properties"));
    assertEquals("File not found: none.properties\n", noGlobal.err);
  }

  @Test
  public void madeUpLicenceKeyIsRefusedBeforeTheOutputIsTouched() throws Exception {
    File classes = tmp.newFolder("classes");
    File out = tmp.newFolder("out");
    File kept = new File(out, "kept.txt");
    kept.createNewFile();
    Run run = main("-DoaqhagfPwh=EYxpJSXrF8QvUH7ARMm=", "-Dbinaries=" + classes, "-Dsources=" + classes,
                   "-DoutputDirectory=" + out);
    assertEquals(1, run.exit);
    assertEquals("License error: License key is invalid.\n", run.err);
    // The file is still there, so the key was refused before anything in the output folder was
    // cleared.
    assertTrue(kept.exists());
  }
}
