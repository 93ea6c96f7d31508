/*
 * Parses the command line with picocli into the fields of one object, which the rest of the
 * program reads directly. The constructor runs the parse in place, so each field holds either its
 * default or the value given on the command line. When help is requested, the constructor prints
 * usage but does not stop the program, so the caller must check helpRequested itself. An empty
 * string in dotJgrader or workingDir means "use the default" and is resolved later by the caller.
 */
package dk.lorravo.jgrader;

import picocli.CommandLine;

//////////////////////////////////////////////////////////////////////

/** The JGrader command line, parsed with picocli. */
@picocli.CommandLine.Command(
    name = "./grade",
    mixinStandardHelpOptions = true,
    version = "0.0.1",
    description = "Perform checks on Java code, producing reports and an overall correctness score.\n"
        + "Copyright (C) 2023 by Example University\n"
        + "Author: Jane Doe <jane.doe@university.example>"
    )
public class Cmdline {

  /**
   * When true, Main prints a feedback JSON object and a scores JSON object after the summary.
   */
  @picocli.CommandLine.Option(
      names = {"-A", "--autolab"},
      description = "Generate output for Autolab. (Default: false)")
  boolean autolab = false;

  @picocli.CommandLine.Option(
      names = {"-c", "--javac"},
      description = "Java compiler executable. (Default: javac)")
  String javac = "javac";

  /**
   * Main tests this with equals(""). A non-empty value is resolved against the process's current
   * directory, not against the working directory.
   */
  @picocli.CommandLine.Option(
      names = {"-d", "--dot-jgrader"},
      description = "Directory with jgrader specifications. "
          + "(Default: use the .jgrader subdirectory of the working directory)")
  String dotJgrader = "";

  @picocli.CommandLine.Option(
      names = {"-h", "--help"},
      usageHelp = true,
      description = "Display this help message.")
  boolean helpRequested = false;

  /**
   * Used as the first element of the command line when each check's program is run.
   */
  @picocli.CommandLine.Option(
      names = {"-j", "--java"},
      description = "Java virtual machine executable. (Default: java)")
  String java = "java";

  /** The value is passed as "-Xmx" to the JVM and as "-J-Xmx" to javac. */
  @picocli.CommandLine.Option(
      names = {"-x", "--max-java-heap-size"},
      description = "Maximum heap size for the Java virtual machine. (Default: 128m)")
  String maxJvmHeapSize = "128m";

  @picocli.CommandLine.Option(
      names = {"-v", "--verbose"},
      description = "Enable verbose logging. (Default: false)")
  boolean verbose = false;

  /**
   * Applied to each compile or run attempt separately. When it runs out, the process is forcibly
   * destroyed.
   */
  @picocli.CommandLine.Option(
      names = {"-t", "--timeout"},
      description = "Set a timeout (in seconds) for running a check. " +
          "(Default: 30)")
  int timeout = 30;

  /**
   * Paths.get("") made absolute gives the process's current directory, which is why the empty
   * default means the current dir.
   */
  @picocli.CommandLine.Option(
      names = {"-w", "--working-directory"},
      description = "Set the working directory that contains the code to be checked. "
          + "(Default: current dir)")
  String workingDir = "";

  @picocli.CommandLine.Option(
      names = {"-z", "--prepare-zipfile"},
      description = "Prepare a ZIP file for submission. (Default: false)")
  boolean prepareZip = false;
  

  public Cmdline(final String[] args) {
    final CommandLine cmd = new CommandLine(this);
    // Parse command-line arguments, assign fields in this object:
    cmd.parseArgs(args);
    // If the -h/--help option was passed, print help message and return:
    if (helpRequested) {
      // Usage goes to standard error and the constructor returns normally. Main exits with status
      // 0 when it sees helpRequested.
      cmd.usage(System.err);
    }
  }

}
//////////////////////////////////////////////////////////////////////
