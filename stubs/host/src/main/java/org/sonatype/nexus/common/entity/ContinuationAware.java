/*
 * Stand-in for the host's entity API: content that yields the token of the page after it.
 */
package org.sonatype.nexus.common.entity;

public interface ContinuationAware
{
  String nextContinuationToken();
}
