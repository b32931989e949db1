/*
 * Runs an external process and relays its output line by line, sending standard output to the
 * debug log and standard error to the error log. Both streams are also appended to an optional log
 * file. Each stream is drained by its own thread, started before the wait, so neither pipe fills
 * up while the child runs. Both threads are joined after the process ends, so every line is
 * written before the exit code is returned.
 */
package com.telralix.nexus.replication.cli;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Scanner;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessExecutor {

  private static final String LEVEL_DEBUG = "debug";
  private static final String LEVEL_ERROR = "error";

  private final Logger log = LoggerFactory.getLogger(getClass());

  public int execute(final ProcessBuilder processBuilder) throws IOException {
    return execute(processBuilder, null);
  }

  public int execute(final ProcessBuilder processBuilder, final File logFile) throws IOException {
    // The file is created up front because the reader threads open it with APPEND alone, which
    // fails on a missing file; an existing file is kept and appended to.
    if (logFile != null && !logFile.exists()) {
      if (!logFile.getParentFile().exists() && !logFile.getParentFile().mkdirs()) {
        throw new IOException(String.format("Failed to create parent directories for logfile %s", logFile.getAbsolutePath()));
      } else if (!logFile.createNewFile()) {
        throw new IOException(String.format("Failed to create logfile %s", logFile.getAbsolutePath()));
      }
    }

    Process process = processBuilder.start();

    Thread out = inheritIO(process.getInputStream(), LEVEL_DEBUG, logFile);
    Thread err = inheritIO(process.getErrorStream(), LEVEL_ERROR, logFile);

    try {
      int result = process.waitFor();
      out.join();
      err.join();
      return result;
    } catch (InterruptedException e) {
      // An interrupt during either wait surfaces as an IOException, and the reader threads are
      // left to finish on their own.
      throw new IOException("process was interrupted.", e);
    }
  }

  private Thread inheritIO(final InputStream inputStream, final String level, @Nullable final File additionalLogFile) {
    Thread thread = new Thread(() -> {
      Scanner sc = new Scanner(inputStream);
      while (sc.hasNextLine()) {
        String nextLine = sc.nextLine();

        if (additionalLogFile != null) {
          try {
            String logLine = nextLine + System.lineSeparator();
            Files.write(additionalLogFile.toPath(), logLine.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
          } catch (IOException e) {
            log.error("Failed to write to log statement to {}", additionalLogFile);
          }
        }

        if (LEVEL_DEBUG.equals(level)) {
          log.debug(nextLine);
        } else if (LEVEL_ERROR.equals(level)) {
          log.error(nextLine);
        }
      }
    });
    thread.start();
    return thread;
  }
}
