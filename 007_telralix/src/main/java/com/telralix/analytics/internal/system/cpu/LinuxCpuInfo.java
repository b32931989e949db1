/*
 * Reads the CPU model from the first model name line of /proc/cpuinfo.
 */
package com.telralix.analytics.internal.system.cpu;

import java.io.BufferedReader;
import java.io.IOException;

public class LinuxCpuInfo
  extends CpuInfo
{
  @Override
  public String getCommand() {
    return "cat /proc/cpuinfo | grep -m 1 \"model name\"";
  }

  @Override
  public String processCommandResponse(final BufferedReader bufferedReader) throws IOException {
    String response = bufferedReader.readLine();
    if (response == null) {
      return null;
    }
    // For a line like "model name: X" the split gives an empty string and X, so X is returned; any
    // other shape yields null.
    String[] output = response.split("model name: ");

    if (output.length == 2) {
      return output[1];
    }

    return null;
  }
}
