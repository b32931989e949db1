/*
 * Stand-in for the older host's error reporting: names the component error reports are filed
 * against.
 */
package org.sonatype.nexus.error.report;

public interface ErrorReportComponent
{
  String getComponent();
}
