/*
 * Serializable cache key that identifies a query by repository id and request URI.
 */
package com.telralix.nexus.repository.nuget;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.net.URI;

public class QueryCacheKey
  implements Serializable
{
  final String repoId;
  final URI path;

  public QueryCacheKey(final String repoId, final URI path) {
    this.repoId = repoId;
    this.path = path;
  }

  public String getRepoId() {
    return repoId;
  }

  public URI getPath() {
    return path;
  }

  /**
   * Equal only when both fields match by value, with null equal to null. The getClass check keeps
   * subclass instances unequal to this type. hashCode uses the same two fields, so equal keys hash
   * alike.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final QueryCacheKey that = (QueryCacheKey) o;
    if (!Objects.equal(repoId, that.repoId)) {
      return false;
    }
    if (!Objects.equal(path, that.path)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(path, repoId);
  }
}
