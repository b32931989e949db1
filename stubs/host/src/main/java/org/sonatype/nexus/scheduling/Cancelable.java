/*
 * Stand-in for the host's scheduler API: a task whose run may be canceled.
 */
package org.sonatype.nexus.scheduling;

public interface Cancelable
{
  void cancel();

  boolean isCanceled();
}
