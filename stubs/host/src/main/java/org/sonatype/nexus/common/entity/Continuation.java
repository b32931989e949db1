/*
 * Stand-in for the host's entity API: a page of results and the token of the next page.
 */
package org.sonatype.nexus.common.entity;

import java.util.Collection;

public interface Continuation<E>
    extends Collection<E>
{
  String nextContinuationToken();
}
