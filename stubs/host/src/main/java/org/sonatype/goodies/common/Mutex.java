/*
 * Stand-in for the host's goodies library: an object to synchronize on.
 */
package org.sonatype.goodies.common;

public final class Mutex
{
}
