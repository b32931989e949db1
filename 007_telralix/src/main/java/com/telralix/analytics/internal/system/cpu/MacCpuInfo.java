/*
 * Asks sysctl for the CPU brand string and takes the first output line as the model name, or null
 * when there is no output.
 */
package com.telralix.analytics.internal.system.cpu;

import java.io.BufferedReader;
import java.io.IOException;

public class MacCpuInfo
  extends CpuInfo
{
  @Override
  public String getCommand() {
    return "sysctl -n machdep.cpu.brand_string";
  }

  @Override
  public String processCommandResponse(final BufferedReader bufferedReader) throws IOException {
    return bufferedReader.readLine();
  }
}
