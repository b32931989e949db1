package com.telralix.analytics.internal.system.cpu;

import java.io.BufferedReader;
import java.io.IOException;

public class WindowsCpuInfo
    extends CpuInfo
{
  @Override
  public String getCommand() {
    // Fewer than two output lines makes the second readLine return null, reported as unknown.
    return "wmic cpu get name";
  }

  // Expected output is 2 lines:
  // Line 1 "lame title area"
  // Line 2 proper CPU type info
  @Override
  public String processCommandResponse(final BufferedReader bufferedReader) throws IOException {
    bufferedReader.readLine(); // throw away expected "lame title area"
    return bufferedReader.readLine(); // return CPU type info
  }
}
