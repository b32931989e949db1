/*
 * Stand-in for the host's fluent content API: a query, browsed page by page.
 */
package org.sonatype.nexus.repository.content.fluent;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;

public interface FluentQuery<T>
{
  Continuation<T> browse(int limit, @Nullable String continuationToken);
}
