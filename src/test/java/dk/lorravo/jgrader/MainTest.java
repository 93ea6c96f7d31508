/*
 * End-to-end tests that launch Main in a separate JVM, inside temp folders filled with a small
 * assessment: a Hello program, a config.yml and numbered .jgrader check files. Each test builds
 * the folder with write, sometimes overwrites single files to change one check, then calls grade
 * with command-line flags. It asserts on the combined console text, the HTML report, the built zip
 * or files on disk. Because grade requires exit code 0, each scenario, including those with
 * failing checks, must end the child process normally.
 */
package dk.lorravo.jgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//////////////////////////////////////////////////////////////////////

/** Runs JGrader as a user does, in a child JVM, on assessments written to temp folders. */
class MainTest {

  /**
   * Prints "Hello, " plus the first stdin line, so input "Ann" gives "Hello, Ann", which matches
   * Ann's expected output, while Bob's expected "Hello, Robert" cannot match "Hello, Bob".
   */
  static final String HELLO =
      "public class Hello {\n"
          + "  public static void main(String[] args) {\n"
          + "    System.out.println(\"Hello, \" + new java.util.Scanner(System.in).nextLine());\n"
          + "  }\n"
          + "}\n";

  ///////////////////////////////////////////////////////////

  /** Write files under dir, given as pairs of relative path and contents. */
  static void write(final Path dir, final String... pathsAndContents) throws IOException {
    // Arguments are consumed as path/contents pairs, so an odd count throws at index i + 1;
    // writing an existing path again replaces its contents, which the tests use to override single
    // files.
    for (int i = 0; i < pathsAndContents.length; i += 2) {
      final Path p = dir.resolve(pathsAndContents[i]);
      // Nested targets such as .jgrader/01-compile.json need their parent folders created before
      // writing.
      Files.createDirectories(p.getParent());
      Files.writeString(p, pathsAndContents[i + 1]);
    }
  }

  /** The config.yml text for the given hand-in file name and contents list. */
  static String config(final String handinFilename, final String handinContents) {
    // The contents list is pasted in verbatim, so callers pass YAML flow syntax such as "[src]".
    return "general:\n  display_name: Hello\n  handin_filename: " + handinFilename
        + "\n  handin_contents: " + handinContents + "\n";
  }

  /** Write an assessment: a compile check, a run check that passes and one that fails. */
  static void assessment(final Path dir) throws IOException {
    // Each check's .in and .out files share the base name of its .json; Ann passes and Bob fails,
    // giving 2 of 3 passed.
    write(
        dir,
        "src/Hello.java", HELLO,
        ".jgrader/config.yml", config("handin.zip", "[src]"),
        ".jgrader/01-compile.json",
        "{\"name\": \"Compile\", \"compileArgs\": [\"src/Hello.java\"], \"ifFailedSkipRest\": true}",
        ".jgrader/02-ann.json", "{\"name\": \"Ann\", \"runArgs\": [\"Hello\"]}",
        ".jgrader/02-ann.in", "Ann\n",
        ".jgrader/02-ann.out", "Hello, Ann\n",
        ".jgrader/03-bob.json", "{\"name\": \"Bob\", \"runArgs\": [\"Hello\"]}",
        ".jgrader/03-bob.in", "Bob\n",
        ".jgrader/03-bob.out", "Hello, Robert\n");
  }

  /** Run Main with args in a child JVM whose working folder is cwd; return what it printed. */
  static String grade(final Path cwd, final String... args) throws Exception {
    // Uses the running JVM's own java binary and the test classpath so the child can load the same
    // compiled Main.
    final List<String> cmd =
        new ArrayList<>(
            List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp",
                System.getProperty("java.class.path"),
                Main.class.getName()));
    cmd.addAll(Arrays.asList(args));
    final Process proc =
        new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true).start();
    final String out = new String(proc.getInputStream().readAllBytes());
    // The captured output doubles as the failure message, so a nonzero exit shows what the child
    // printed.
    assertEquals(0, proc.waitFor(), out);
    return out;
  }

  ///////////////////////////////////////////////////////////

  @Test
  void gradesAndWritesReport(@TempDir final Path dir) throws Exception {
    assessment(dir);
    final String out = grade(dir);
    assertTrue(
        out.contains("3 check(s) in total, of which 2 passed, 1 failed. Correctness: 66%"), out);
    // The captured link must be a file URI, since it is turned back into a Path to read the
    // report.
    final Matcher link = Pattern.compile("For details, see: (\\S+03-bob-report\\.html)").matcher(out);
    assertTrue(link.find(), out);
    final String report = Files.readString(Paths.get(URI.create(link.group(1))));
    // Stripping tags makes the check look only at the shown actual and expected text, not the
    // surrounding HTML.
    final String text = report.replaceAll("<[^>]*>", "");
    assertTrue(text.contains("Hello, Bob") && text.contains("Hello, Robert"), report);
  }

  @Test
  void failedCompileSkipsRest(@TempDir final Path dir) throws Exception {
    assessment(dir);
    // An unclosed class makes Compile fail; its ifFailedSkipRest flag marks the later checks
    // failed with a skip reason, giving 0%.
    write(dir, "src/Hello.java", "public class Hello {");
    final String out = grade(dir);
    assertTrue(out.contains("Compile: FAILED"), out);
    assertTrue(out.contains("Ann: FAILED\nSkipped because a previous check ('Compile') failed"), out);
    assertTrue(out.contains("Correctness: 0%"), out);
  }

  @Test
  void autolabPrintsJson(@TempDir final Path dir) throws Exception {
    assessment(dir);
    // The -A flag switches output to JSON, whose last line holds only the scores object.
    final String out = grade(dir, "-A");
    assertTrue(out.contains("{\"_presentation\":\"semantic\",\"stages\":[\"Checks\"]"), out);
    assertTrue(out.contains("\"Ann\":{\"passed\":true"), out);
    assertTrue(out.contains("\"Bob\":{\"passed\":false"), out);
    assertTrue(out.strip().endsWith("{\"scores\":{\"Correctness\":66}}"), out);
  }

  @Test
  void prepareZipPacksHandinContents(
      @TempDir final Path dir, @TempDir final Path plain) throws Exception {
    write(
        dir,
        ".jgrader/config.yml", config("handin.zip", "[src/Hello.java, src, missing]"),
        "src/Hello.java", HELLO,
        "src/notes/todo.txt", "nothing\n");
    final String out = grade(dir, "-z");
    assertTrue(out.contains("Unable to zip 'missing'"), out);
    try (ZipFile zip = new ZipFile(dir.resolve("handin.zip").toFile())) {
      final List<String> names = zip.stream().map(ZipEntry::getName).toList();
      assertTrue(names.containsAll(List.of("src/Hello.java", "src/notes/todo.txt")), names.toString());
    }

    // When the hand-in name is a plain .java file, -z tells the user to submit it directly and
    // builds no zip.
    write(plain, ".jgrader/config.yml", config("Hello.java", "[]"), "Hello.java", HELLO);
    final String plainOut = grade(plain, "-z");
    assertTrue(plainOut.contains("Instead, you should submit the file: Hello.java"), plainOut);
    assertFalse(plainOut.contains("Preparing ZIP file"), plainOut);
  }

  @Test
  void helpGradesNothing(@TempDir final Path dir) throws Exception {
    assessment(dir);
    assertTrue(grade(dir, "-h").contains("Usage: ./grade"));
    // Help output alone must not create the grading folder.
    assertFalse(Files.exists(dir.resolve("grading")));
  }

  @Test
  void failedRunWithoutOutFails(@TempDir final Path dir) throws Exception {
    assessment(dir);
    write(
        dir,
        "src/Crash.java",
        "public class Crash { public static void main(String[] a) { System.exit(3); } }",
        ".jgrader/01-compile.json",
        "{\"name\": \"Compile\", \"compileArgs\": [\"src/Hello.java\", \"src/Crash.java\"]}",
        ".jgrader/03-bob.json", "{\"name\": \"Bob\", \"runArgs\": [\"Crash\"]}");
    // Without .out files a run check is judged only by how it exits: Hello ends normally and
    // passes, Crash exits with 3 and fails, again 2 of 3.
    Files.delete(dir.resolve(".jgrader/02-ann.out"));
    Files.delete(dir.resolve(".jgrader/03-bob.out"));
    final String out = grade(dir);
    assertTrue(out.contains("Ann: PASSED\nCompleted without errors"), out);
    assertTrue(out.contains("Bob: FAILED\nExited with error code 3\n"), out);
    assertTrue(out.contains("Correctness: 66%"), out);
  }

  @Test
  void workingDirectoryOption(@TempDir final Path dir, @TempDir final Path cwd) throws Exception {
    assessment(dir);
    write(
        dir,
        ".jgrader/02-ann.json",
        "{\"name\": \"Ann\", \"runArgs\": [\"Hello\"], \"cleanFiles\": [\"junk.txt\"]}",
        ".jgrader/02-ann.out", "trueAnn\n",
        "junk.txt", "",
        // The program prints whether it runs in the working directory:
        "src/Hello.java", HELLO.replace("\"Hello, \"", "new java.io.File(\"src\").exists()"));
    write(cwd, "junk.txt", "");
    // The child JVM starts in cwd while -w points grading at dir, so cleanFiles must remove dir's
    // junk.txt and leave cwd's.
    final String out = grade(cwd, "-w", dir.toString());
    assertTrue(out.contains("Compile: PASSED") && out.contains("Ann: PASSED"), out);
    assertFalse(Files.exists(dir.resolve("junk.txt")));
    assertTrue(Files.exists(cwd.resolve("junk.txt")));
  }
}

//////////////////////////////////////////////////////////////////////
