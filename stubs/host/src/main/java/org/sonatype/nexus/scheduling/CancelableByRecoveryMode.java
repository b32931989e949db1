/*
 * Stand-in for the host's scheduler API: a cancelable task that recovery mode cancels and refuses to start.
 */
package org.sonatype.nexus.scheduling;

public interface CancelableByRecoveryMode
    extends Cancelable
{
}
