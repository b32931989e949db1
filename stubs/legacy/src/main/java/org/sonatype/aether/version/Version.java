/*
 * Stand-in for the older dependency resolver of the host (its own Aether line): a parsed version,
 * ordered by the scheme that parsed it.
 */
package org.sonatype.aether.version;

public interface Version
    extends Comparable<Version>
{
}
