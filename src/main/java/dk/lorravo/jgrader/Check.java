package dk.lorravo.jgrader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.difflib.text.DiffRow;
import com.github.difflib.text.DiffRowGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.Logger;

//////////////////////////////////////////////////////////////////////

/** Models the running of a check using the JGrader framework. */
class Check {
  /**
   * Jackson fills these fields through the setters below; fields without a setter are filled by
   * checkLoader after parsing.
   */
  String name; // Check name

  List<String> compileArgs = null; // Arguments to pass to the compiler
  List<String> runArgs = null; // Arguments to pass to the program
  boolean ifFailedSkipRest = false; // If failed, skip any subsequent checks?
  List<String> cleanFiles = null; // Files to delete before starting a check
  /**
   * dir, baseFilename and isSecret are derived from the JSON file's path, so they are set only
   * after parsing.
   */
  Path dir; // Check loader: check directory
  String baseFilename; // Check loader: base filename for check files
  boolean isSecret = false; // Check loader: whether the check is "secret"

  void setName(String name) {
    this.name = name;
  }

  void setCompileArgs(List<String> args) {
    this.compileArgs = args;
  }

  void setRunArgs(List<String> args) {
    this.runArgs = args;
  }

  void setIfFailedSkipRest(boolean skip) {
    this.ifFailedSkipRest = skip;
  }

  void setCleanFiles(List<String> files) {
    this.cleanFiles = files;
  }

  ///////////////////////////////////////////////////////////

  /** Read checks from a directory. */
  static List<Check> retrieveChecks(final Path checksDir, final Logger logger) {

    // Collect the paths of all "*.json" files in the checks directory,
    // sorted by file name.
    final Stream<Path> checkPaths =
        Stream.of(new File(checksDir.toString()).listFiles())
            .filter(file -> !file.isDirectory())
            .map(File::getName)
            .filter(name -> name.contains("."))
            .filter(name -> (name.substring(name.lastIndexOf(".") + 1)
                .equals("json")))
            .sorted()
            .map(name -> checksDir.resolve(name));

    // Checks keep file-name order, which matters because a failing check with ifFailedSkipRest
    // skips every later one.
    return checkPaths.map(p -> Check.checkLoader(p, logger)).collect(Collectors.toList());
  }

  /** Load a check. */
  private static Check checkLoader(Path p, Logger logger) {
    // Any read or parse error ends the whole process with exit code 1, so the trailing null return
    // is never reached.
    logger.debug("Loading check configuration file: " + p);
    final ObjectMapper mapper = new ObjectMapper();
    try {
      Check c = mapper.readValue(Files.readString(p), Check.class);
      c.dir = p.getParent();
      // For "secret-2.json" the base name is "secret-2", which names the sibling files
      // "secret-2.in" and "secret-2.out" and the report "secret-2-report.html".
      c.baseFilename = FilenameUtils.removeExtension(p.getFileName().toString());
      // Secrecy comes only from the file-name prefix, so "secretive.json" also counts as secret.
      c.isSecret = c.baseFilename.startsWith("secret");
      return c;
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);
    }
    return null;
  }

  ///////////////////////////////////////////////////////////

  /** Run a single check and produce a report. */
  static CheckResult runCheck(
      Cmdline cli, Check check, String reportDirName, Logger logger)
      throws IOException, InterruptedException {

    // The compiler and the program run in the working directory, and paths resolve against it:
    final Path workingDir = Paths.get(cli.workingDir).toAbsolutePath();

    // Delete any files scheduled for cleanup:
    if (check.cleanFiles != null) {
      // Paths here resolve against the working directory, not the report directory, and the
      // result of delete is ignored.
      for (String f : check.cleanFiles) {
        logger.debug("File scheduled for cleanup: " + f);
        File file = workingDir.resolve(f).toFile();
        if (file.exists()) {
          logger.debug("File '" + f + "' exists, deleting");
          file.delete();
        } else {
          logger.debug("File '" + f + "' does not exist");
        }
      }
    }

    // If the compile args exist, perform compilation
    if (check.compileArgs != null && !check.compileArgs.isEmpty()) {
      // Prepare compile arguments
      final List<String> compileArgs =
          Stream
              .concat(
                  // "Hardcoded" args that we always pass to the compiler
                  Arrays
                      .asList(
                          "-J-Xmx" + cli.maxJvmHeapSize,
                          "-cp",
                          reportDirName,
                          "-d",
                          reportDirName
                          )
                      .stream(),
                  // "Extra" args as per config file:
                  check.compileArgs.stream()
                  )
              .collect(Collectors.toList());

      // Perform compilation:
      final Result compileResult = Command.runCommand(
          "compile", cli.javac, compileArgs, cli.timeout, reportDirName,
          workingDir.toFile(), Optional.empty(), 10, logger);

      // If compilation failed, return a failure report:
      if (compileResult instanceof Result.Error err) {
        // A compile failure returns at once, so no run step and no report follow.
        logger.error("'" + check.name + "' failed: " + err.reason());
        logger.error("Failed compilation command: " + cli.javac + " " +
            String.join(" ", compileArgs));
        err.details().forEach(e -> logger.error(e));
        return new CheckResult(check.name, false,
            "Compilation error (see error logs for details)",
            Optional.empty(),
            check.isSecret);
      } else {
        // The assertion only runs when assertions are enabled with -ea.
        assert (compileResult instanceof Result.Ok);
        logger.debug("Compilation stage for '" + check.name +
            "' succeeded");
      }
    }

    // If runArgs exist defined in the config file, perform checks of its output:
    if (check.runArgs != null && !check.runArgs.isEmpty()) {
      // Prepare run arguments
      final List<String> runArgs =
          Stream
              .concat(
                  Arrays
                      .asList("-Xmx" + cli.maxJvmHeapSize, "-cp", reportDirName)
                      .stream(),
                  check.runArgs.stream()
                  )
              .collect(Collectors.toList());

      // Check if there is an input file to be passed to the subprocess:
      final File inputFile =
          new File(check.dir.toString(), check.baseFilename + ".in");
      // Input is optional; without a ".in" file the program's stdin is not redirected.
      logger.debug(
          "Checking whether file " + inputFile.toString() + " exists...");
      final Optional<File> optInput =
          inputFile.exists() ? Optional.of(inputFile) : Optional.empty();
      if (optInput.isPresent()) {
        logger.debug(optInput.get().toString() + " exists");
      } else {
        logger.debug(inputFile.toString() + " does not exist");
      }

      // Run the specified java command and pipe in the input file (if present)
      String errorReason = "";
      // The taskId "run" makes Command write run.out and run.err into the report directory, which
      // the diff and report read below.
      final Result runResult = Command.runCommand(
          "run", cli.java, runArgs, cli.timeout, reportDirName,
          workingDir.toFile(), optInput, 10, logger);
      // A run error does not return; the output is still compared so the report can show what was
      // produced before the failure.
      if (runResult instanceof Result.Error err) {
        errorReason = err.reason();
        logger.error("'" + check.name + "' failed: " + errorReason);
        logger.error("Failed command: " + cli.java + " " +
            String.join(" ", runArgs));
        err.details().forEach(e -> logger.error(e));
      } else {
        assert (runResult instanceof Result.Ok);
        logger.debug("'" + check.name + "' ended without errors");
      }

      // Check if there is a ".out" file to match with the generated output
      final File expectedOut =
          new File(check.dir.toString(), check.baseFilename + ".out");
      logger.debug(
          "Checking whether file " + expectedOut.toString() + " exists...");
      // Without a ".out" file the output is never checked, and the check fails only if the run
      // failed.
      if (expectedOut.exists()) {
        assert (!expectedOut.isDirectory());
        logger.debug(expectedOut.toString() + " exists.  Computing diff");

        // Set up a DiffRowGenerator to embed expected/produced
        // <span></span>'s around any mismatch
        DiffRowGenerator generator =
            DiffRowGenerator
                .create()
                .ignoreWhiteSpaces(false)
                .showInlineDiffs(true)
                .inlineDiffByWord(false)
                .columnWidth(9999)
                .oldTag(
                    selected -> (selected ? "<span class=\"expected\">" : "</span>"))
                .newTag(
                    selected -> (selected ? "<span class=\"produced\">" : "</span>"))
                .build();
        // If the run timed out before start or run.out was never created, readAllLines throws
        // IOException out of runCheck.
        List<DiffRow> rows =
            generator.generateDiffRows(
                Files.readAllLines(expectedOut.toPath()),
                Files.readAllLines(Paths.get(reportDirName, "run.out")));
        // Any row not tagged EQUAL fails the comparison, including whitespace-only differences,
        // since ignoreWhiteSpaces is false.
        boolean ioTestPassed =
            rows.stream().allMatch(r -> r.getTag() == DiffRow.Tag.EQUAL);

        // Generate the HTML report
        logger.debug("Generating report...");
        final Report report =
            new Report(
                check.name,
                check.runArgs,
                optInput,
                errorReason,
                Files.readAllLines(Paths.get(reportDirName, "run.err")),
                rows);
        final File reportFile =
            new File(reportDirName, check.baseFilename + "-report.html");
        report.render(reportFile);
        logger.debug("Report generated: " + reportFile.toURI());

        // An empty errorReason means the run succeeded, so the check passes only with no run error
        // and matching output.
        final boolean hasErrored = !errorReason.isEmpty();
        final String errorHint =
            ((!hasErrored) ? "" : errorReason + ". ") +
                (ioTestPassed
                    ? "The program produced the expected output."
                    : "The program did not produce the expected output.");
        return new CheckResult(
            check.name, !hasErrored && ioTestPassed, errorHint,
            Optional.of(reportFile.toURI().toString()),
            check.isSecret);
      } else {
        logger.debug(expectedOut.toString() + " does not exist");
        if (!errorReason.isEmpty()) {
          return new CheckResult(
              check.name, false, errorReason, Optional.empty(), check.isSecret);
        }
      }

    }

    // Reached when there is no run step, or when the run succeeded with no ".out" file to compare
    // with.
    return new CheckResult(
        check.name, true, "Completed without errors",
        Optional.empty(),
        check.isSecret);

  }
}

//////////////////////////////////////////////////////////////////////
