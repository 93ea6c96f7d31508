/*
 * Drives one grading run from start to finish. It parses the command line and sets up logging,
 * then loads the YAML config and the JSON checks from the checks directory. It creates a
 * timestamped report directory under the working directory and runs the checks in file-name order,
 * stopping early when a failed check asks for that. Afterwards it prints a colored summary and one
 * block per check. Depending on flags, it then builds a submission ZIP and prints two JSON
 * objects. The static logger is shared with prepareZip and is passed down to Check and Command.
 */
package dk.lorravo.jgrader;

import static org.fusesource.jansi.Ansi.ansi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;

//////////////////////////////////////////////////////////////////////

/** The JGrader entry point: builds and runs a checking workflow. */
public class Main {
  /**
   * Logging settings made in setupLoggers reach this logger because they are applied afterwards
   * through updateLoggers.
   */
  static Logger logger = LogManager.getLogger(Main.class.getName());

  public static void main(final String[] args)
      throws IOException, InterruptedException {

    // Enable support for ANSI terminal printing:
    AnsiConsole.systemInstall();

    // Parse command-line arguments, print help message, and maybe quit:
    final Cmdline cli = new Cmdline(args);
    // Cmdline has already printed usage, so the program quits here before touching any files.
    if (cli.helpRequested) {
      System.exit(0);
    }

    // This must run before the first debug message, or --verbose would not show the early
    // messages.
    setupLoggers(cli);

    // Resolve the working directory as an absolute path, and print it:
    final Path workingDir = Paths.get(cli.workingDir).toAbsolutePath();
    logger.debug("Working directory: " + workingDir.toString());

    // Prepare the .jgrader directory with the grading specifications
    final Path checksDir =
        cli.dotJgrader.equals("") ? workingDir.resolve(".jgrader") : Paths
            .get(cli.dotJgrader)
            .toAbsolutePath();
    // When --dot-jgrader is not given, the checks directory is ".jgrader" inside the working
    // directory.
    logger.debug("Checks directory: " + checksDir);

    // Load the configuration file
    final Path configFilePath = checksDir.resolve("config.yml");
    logger.debug("Loading configuration file: " + configFilePath);
    // loadConfig exits the process if the file cannot be read, so config is never null past this
    // point.
    final Config config = Main.loadConfig(configFilePath);

    // Print a message about the grading.
    logger.info("Grading assessment '" + config.displayName + "'");

    // Load the checks to be run from the .jgrader directory
    final List<Check> checks = Check.retrieveChecks(checksDir, logger);

    // Prepare the report directory
    // (create the "grading/<timestamp>" folder):
    final String timestamp =
        new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
    // Timestamps are per second, so two runs in the same second name the same folder.
    final Path outputPath =
        Paths.get(cli.workingDir, "grading", timestamp);
    final String outputDirName = outputPath.toAbsolutePath().toString();
    final File outputDir = new File(outputDirName);
    // mkdirs also returns false when the folder already exists, so a clash of timestamps ends the
    // run with this exception.
    if (!outputDir.mkdirs()) {
      throw new IOException(
          "Could not create report directory: " + outputDirName);
    }
    logger.debug("Created report directory: " + outputDirName);

    // Run the checks and accumulate results
    Optional<String> failureCausingSkipping = Optional.empty();
    // Holds exactly one result per loaded check, in check order. Skipped checks are included as
    // failures.
    final ArrayList<CheckResult> checkResults = new ArrayList<CheckResult>();
    for (final Check c : checks) {
      // Once set, failureCausingSkipping is never cleared. For example, with checks A (skip-rest),
      // B and C, if A fails then B and C are recorded as failed with a hint naming A.
      if (failureCausingSkipping.isEmpty()) {
        logger.info("Checking '" + c.name + "'");
        final CheckResult res = Check.runCheck(cli, c, outputDirName, logger);
        checkResults.add(res);
        if (!res.passed() && c.ifFailedSkipRest) {
          failureCausingSkipping = Optional.of(c.name);
        }
      } else {
        logger
            .info(
                "Not checking '" + c.name + "' because '" +
                    failureCausingSkipping.get() + "' failed");
        checkResults
            .add(
                new CheckResult(
                    c.name,
                    false,
                    "Skipped because a previous check ('" +
                        failureCausingSkipping.get() + "') failed",
                    Optional.empty(),
                    c.isSecret));
      }
    }

    // Summarise the checks
    final int totalChecks = checkResults.size();
    final long passed =
        checkResults.stream().filter(result -> result.passed()).count();
    // Skipped checks count as failed.
    final long failed = totalChecks - passed;
    // Percent is truncated toward zero: 2 passed out of 3 gives 66.67, which becomes 66. With no
    // checks at all, 0.0/0 is NaN, and casting NaN to long gives 0.
    final long correctness = (long) (((double) passed / totalChecks) * 100);

    // Print a summary of the checks
    final Ansi separator =
        ansi().bold().fgCyan().a("-".repeat(79)).reset();
    final Ansi summary =
        ansi()
            .bold()
            .a("SUMMARY")
            .boldOff()
            .a(": ")
            .fgDefault()
            .a(totalChecks + " check(s) in total, of which ")
            .bold()
            .fgBrightGreen()
            .a(passed + " passed")
            .boldOff()
            .fgDefault()
            .a(", ")
            .bold()
            .fgBrightRed()
            .a(failed + " failed")
            .boldOff()
            .fgDefault()
            .a(". ")
            .bold()
            .a("Correctness: " + correctness + "%")
            .reset();
    System.out.println(separator);
    System.out.println(summary);

    // Print results of running the checks:
    for (final CheckResult r : checkResults) {

      System.out.println(separator);

      final Ansi checkResBase = ansi().bold().a(r.name()).a(": ");
      final Ansi checkRes =
          r.passed()
              ? checkResBase.fgBrightGreen().a("PASSED")
              : checkResBase.fgBrightRed().a("FAILED");
      // The reset stops the green or red color from spilling into the hint printed next.
      System.out.println(checkRes.reset());

      System.out.println(r.hint());

      // A report URI exists only when the check compared output against a ".out" file.
      if (r.reportURI().isPresent()) {
        System
            .out
            .println(
                ansi()
                    .a(Ansi.Attribute.ITALIC)
                    .a("For details, see: ")
                    .a(Ansi.Attribute.UNDERLINE)
                    .a(r.reportURI().get())
                    .reset());
      }
    }

    
    // Handle zip file creation:
    if (cli.prepareZip) {
      System.out.println(separator);

      // The hand-in file name alone decides whether a ZIP is built. Otherwise the user is told
      // which file to submit. The asserts are checked only when the JVM runs with -ea.
      if (!config.handinFilename.endsWith(".zip")) {
        logger
          .error("You requested to prepare a ZIP file for submission.");
        logger
          .error(
              "Instead, you should submit the file: " + config.handinFilename);
        assert (config.handinContents == null || config.handinContents.isEmpty());
      } else {
        assert (config.handinContents != null && !config.handinContents.isEmpty());
        final Path zip =
            prepareZip(
                workingDir, config.handinFilename, config.handinContents);
        // The path is printed relative to the working directory.
        logger.info("Submission file ready: " + workingDir.relativize(zip));
      }
    }

    // Print the feedback and scores JSON for Autolab
    if (cli.autolab) {
      System.out.println(separator);
      // Two JSON lines follow. The first is the feedback object, with "_presentation", a "stages"
      // array holding "Checks", and a "Checks" object keyed by check name. The second is the
      // scores object.
      final ObjectMapper mapper = new ObjectMapper();
      final ObjectNode feedbackRoot = mapper.createObjectNode();
      final ArrayNode stagesNode = mapper.createArrayNode();
      stagesNode.add("Checks");
      feedbackRoot.put("_presentation", "semantic");
      feedbackRoot.set("stages", stagesNode);
      final ObjectNode checksNode = mapper.createObjectNode();
      for (final CheckResult r : checkResults) {
        final ObjectNode passedNode = mapper.createObjectNode();
        passedNode.put("passed", r.passed());
        // The suffix depends on whether a report exists. With no report, the hint is unchanged.
        // With a report on a secret check, a passing check adds nothing and a failing one adds the
        // requirements note. With a report on a non-secret check, the hint suggests grading
        // locally. For example, a failed non-secret check with a report ends with "(For details,
        // run the grading on your computer)".
        passedNode
            .put( 
                "hint", 
                r.hint() + 
                (r.reportURI().isPresent() ?
                  r.isSecret() ?
                    (r.passed() ? "" : " (Your solution does not satisfy the requirements)") 
                    : " (For details, run the grading on your computer)" 
                  : "")
                );
        // ObjectNode.set replaces an existing key, so if two checks share a name, only the later
        // one appears.
        checksNode.set(r.name(), passedNode);
      }
      feedbackRoot.set("Checks", checksNode);
      final String feedbackJson = mapper.writeValueAsString(feedbackRoot);
      System.out.println(feedbackJson);

      final ObjectNode scoresRoot = mapper.createObjectNode();
      final ObjectNode scoresNode = mapper.createObjectNode();
      // This is the same truncated percentage shown in the console summary.
      scoresNode.put("Correctness", correctness);
      scoresRoot.set("scores", scoresNode);
      final String scoresJson = mapper.writeValueAsString(scoresRoot);
      System.out.println(scoresJson);
    }

    // Undo Jansi's assignment of System.out and System.err to colorizing
    // streams
    AnsiConsole.systemUninstall();
  }

  ///////////////////////////////////////////////////////////

  /** Load the configuration file. */
  private static Config loadConfig(Path p) {
    // at("/general") makes the reader bind only the "general" mapping of the YAML document to
    // Config.
    final ObjectReader reader =
        new ObjectMapper(new YAMLFactory()).readerFor(Config.class).at(
            "/general");
    try {
      return reader.readValue(Files.readString(p), Config.class);
    } catch (IOException e) {
      e.printStackTrace();
      // Any read or parse failure prints the stack trace and exits with status 1. The return below
      // only satisfies the compiler.
      System.exit(1);
    }
    return null;
  }

  ///////////////////////////////////////////////////////////

  /** Configure logging: console appender, and debug level if verbose. */
  private static void setupLoggers(final Cmdline cli) {
    // The cast to LoggerContext relies on Log4j Core being the logging implementation.
    final LoggerContext ctx =
        (LoggerContext) LogManager.getContext(false);
    final Configuration config = ctx.getConfiguration();
    // The empty name selects the root logger's configuration, which every logger in the program
    // inherits from.
    final LoggerConfig loggerConfig = config.getLoggerConfig("");
    // Both appender names must be defined in the Log4j configuration. The forced-color appender is
    // chosen when picocli detects that ANSI output is enabled.
    final String consoleAppenderName =
        (CommandLine.Help.Ansi.AUTO.enabled())
            ? "CONSOLE_COLOR_FORCED"
            : "CONSOLE_COLOR_AUTO";
    loggerConfig
        .addAppender(config.getAppender(consoleAppenderName), null, null);
    if (cli.verbose) {
      // Without --verbose, the level stays as the configuration file sets it.
      loggerConfig.setLevel(Level.DEBUG);
    }
    // Changes to LoggerConfig take effect only after loggers that already exist are updated.
    ctx.updateLoggers();
  }

  ///////////////////////////////////////////////////////////////////

  /** Prepare a zip file for submission, with the given contents. */
  static Path prepareZip(
      final Path workingDir,
      final String handinFilename,
      final List<String> handinContents) {

    logger.info("Preparing ZIP file for submission: " + handinFilename);
    // With "create" set to "true", the ZIP file system provider creates a new archive file.
    final Map<String, String> env = Map.of("create", "true");
    final Path zipfile = workingDir.resolve(handinFilename);
    // The old archive is deleted first, because opening an existing ZIP would keep its stale
    // entries and add to them.
    if (Files.exists(zipfile)) {
      logger.warn(handinFilename + " already exists: overwriting");
      try {
        Files.delete(zipfile);
      } catch (IOException e) {
        e.printStackTrace();
        System.exit(1);
      }
    }
    // Closing the file system at the end of the try block is what writes the archive to disk.
    try (
        final FileSystem fs =
            FileSystems.newFileSystem(
                zipfile,
                env,
                null)) {
      for (final String c : handinContents) {
        // Obtain and check the absolute path of the files/dirs to zip:
        final Path extFilePath = workingDir.resolve(c);
        // A missing hand-in entry only logs a warning. The ZIP is still built from the remaining
        // entries.
        if (!Files.exists(extFilePath)) {
          logger
              .warn(
                  "Unable to zip '" + workingDir.relativize(extFilePath) +
                      "': file or directory not found");
          continue;
        }

        // Visit the file/directory recursively, adding each entry to the ZIP
        for (final Path f : Files.walk(extFilePath).toList()) {
          // Entry paths inside the archive mirror their paths relative to the working directory.
          final Path relPath = workingDir.relativize(f);
          logger.info("Zipping: " + relPath);
          // Each entry is placed under the archive's root folder.
          final Path zipFilePath = fs.getPath("/").resolve(relPath.toString());
          // The folders above an entry are made first; a folder already in the ZIP, as when two
          // hand-in entries overlap, is no error.
          if (Files.isDirectory(f)) {
            logger.debug("Creating ZIP directory: " + zipFilePath);
            Files.createDirectories(zipFilePath);
          } else {
            logger.debug("Copying to ZIP file: " + zipFilePath);
            Files.createDirectories(zipFilePath.getParent());
            // REPLACE_EXISTING lets overlapping hand-in entries copy the same file twice without
            // failing.
            Files.copy(f, zipFilePath, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    } catch (IOException e) {
      // Any I/O failure while zipping ends the process with status 1.
      e.printStackTrace();
      System.exit(1);
    }
    // The returned path is absolute. Main logs it relative to the working directory.
    return zipfile;
  }
}
//////////////////////////////////////////////////////////////////////
