/*
 * Supplies an empty command and a parser that returns null, so the base lookup fails and getType
 * reports unknown.
 */
package com.telralix.analytics.internal.system.cpu;

import java.io.BufferedReader;
import java.io.IOException;

public class OtherCpuInfo
  extends CpuInfo
{
  @Override
  public String getCommand() {
    return "";
  }

  @Override
  public String processCommandResponse(final BufferedReader bufferedReader) throws IOException {
    return null;
  }
}
