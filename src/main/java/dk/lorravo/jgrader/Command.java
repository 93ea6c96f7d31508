package dk.lorravo.jgrader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

//////////////////////////////////////////////////////////////////////

/** Utility class to run a process in JGrader. */
class Command {

  /** Random number generator for retry delays */
  private static Random random = new Random();

  /**
   * Runs cmd followed by args in workDir, writing stdout to "<taskId>.out" and stderr to
   * "<taskId>.err" in tmpDir, overwritten on each attempt. A first attempt is made only if
   * retries is above zero; with zero the loop is skipped and Ok is returned without
   * running anything.
   */
  static Result runCommand(
      String taskId,
      String cmd,
      List<String> args,
      int timeout,
      String tmpDir,
      File workDir,
      Optional<File> input,
      int retries,
      Logger logger)
      throws IOException, InterruptedException {
    // Prepare redirected files for stdout and stderr
    final File stdOut = new File(tmpDir, taskId + ".out");
    final File stdErr = new File(tmpDir, taskId + ".err");

    // Prepare the full command string by concatenating cmd with args
    final List<String> cmdArgs =
        Stream
            .concat(Arrays.asList(cmd).stream(), args.stream())
            .collect(Collectors.toList());

    // Prepare the process builder, redirecting the subprocess output to files
    // Keep the process builder in case we need to run it again (retry)
    final ProcessBuilder pbBase =
        new ProcessBuilder(cmdArgs)
            .directory(workDir)
            .redirectOutput(stdOut)
            .redirectError(stdErr);
    // ...redirect input too, if needed;
    final ProcessBuilder pb =
        (input.isPresent()) ? pbBase.redirectInput(input.get()) : pbBase;

    // Start running the command, and wait for it to terminate
    while (retries > 0) {
      logger.debug("Starting task '" + taskId + "': " +
          String.join(" ", pb.command()));
      // The same builder is restarted on retry, so each attempt rereads the input file from its
      // start.
      final Process proc = pb.start();
      logger.debug(
          "Waiting (max " + timeout + " seconds) for task '" + taskId +
              "' to terminate...");
      // Waiting for at most $timeout seconds, destroyForcibly if it does not
      // terminate
      if (!proc.waitFor(timeout, TimeUnit.SECONDS)) {
        // A timeout returns an Error with no details, so no stderr is shown for it.
        logger
            .debug("Task '" + taskId + "' timed out after " + timeout +
                "seconds");
        proc.destroyForcibly();
        return new Result.Error(
            "Terminated after " + timeout + " seconds", Stream.empty());
      }
      // Exit code 1 with the native-thread OutOfMemoryError is retried after up to 5 seconds,
      // until one attempt is left; any other nonzero code fails at once.
      if (proc.exitValue() != 0) {
        // HACK: if retries > 1 and the error output contains the string
        // "OutOfMemoryError: unable to create native thread"
        // then it's probably a failure caused by excessively heavy system load:
        // retry the same command after a delay.
        if (proc.exitValue() == 1 && retries > 1 &&
            Files
                .readAllLines(Paths.get(stdErr.getAbsolutePath()))
                .stream()
                .anyMatch(s -> s
                    .contains(
                        "java.lang.OutOfMemoryError: unable to create native thread")))
        {
          final int delay = random.nextInt(5000);
          logger.warn("Task '" + taskId + "' failed due to high system " +
              "load. Retrying after " + delay + " msecs...");
          Thread.sleep(delay);
          retries -= 1;
          continue;
        }
        // Stderr is read here in full, so the details stream holds no open file.
        final Stream<String> details =
            Stream
                .concat(
                    Arrays
                        .asList(
                            "----------------- Error output begins here " +
                                "-----------------")
                        .stream(),
                    Stream
                        .concat(
                            Files.readAllLines(Paths.get(stdErr.getAbsolutePath())).stream(),
                            Arrays
                                .asList(
                                    "------------------ Error output ends " +
                                        "here ------------------")
                                .stream()));
        return new Result.Error(
            "Exited with error code " + proc.exitValue(), details);
      }
      // The command succeeded: clear the retry counter to exit the loop
      retries = 0;
    }
    logger.debug("Task '" + taskId + "' ended correctly");
    return new Result.Ok();
  }

}

//////////////////////////////////////////////////////////////////////
