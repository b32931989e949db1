/*
 * Base for platform-specific lookups of the CPU model: a subclass supplies a command line and a
 * parser for its output, and getType runs that command and caches the parsed name.
 */
package com.telralix.analytics.internal.system.cpu;

import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class CpuInfo
    extends ComponentSupport
{
  private String cpuType;

  public abstract String getCommand();

  public abstract String processCommandResponse(final BufferedReader bufferedReader) throws IOException;

  @VisibleForTesting
  protected String determineCpuType() {
    String type = null;

    Process process = null;
    try {
      process = Runtime.getRuntime().exec(getCommand());

      try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        type = processCommandResponse(bufferedReader);

        // The parsed result is kept only if the process ends within three seconds with exit code
        // 0; a timeout or a nonzero exit discards it.
        boolean processExitedEarly = process.waitFor(3, TimeUnit.SECONDS) && process.exitValue() == 0;
        if (!processExitedEarly) {
          type = null;
        }
      }
    }
    catch (IOException | InterruptedException | IllegalArgumentException e) {
      log.debug("Unable to determine cpu type", e);
    }
    finally {
      // Destroyed in every case, so a command still running after the timeout is not left behind.
      if (process != null) {
        process.destroy();
      }
    }

    return type;
  }

  public String getType() {
    // Only a non-null result is cached, so a failed lookup runs the command again on the next
    // call.
    if (cpuType == null) {
      cpuType = determineCpuType();
    }
    return cpuType == null ? "unknown" : cpuType;
  }
}
