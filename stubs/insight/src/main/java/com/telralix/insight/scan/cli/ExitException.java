// Stand-in for the outside scanner library: the command line scanner ended with an exit code.
package com.telralix.insight.scan.cli;

public class ExitException
    extends Exception
{
  private final int exitCode;

  public ExitException(final int exitCode, final String message) {
    super(message);
    this.exitCode = exitCode;
  }

  public int getExitCode() {
    return exitCode;
  }
}
