/*
 * Stand-in for the older host's repository API: anything items are read from (a repository, the
 * router).
 */
package org.sonatype.nexus.proxy;

public interface ResourceStore
{
}
