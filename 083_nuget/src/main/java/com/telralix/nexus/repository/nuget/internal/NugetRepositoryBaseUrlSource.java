/*
 * Supplies a repository base URL, either from a fixed repository given at construction or, when
 * built without one, from the repository of each request's context. Equality and hashing follow
 * the held Optional, so any two instances built without a repository are equal.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;

public class NugetRepositoryBaseUrlSource {
    private final Optional<Repository> repository;
    public NugetRepositoryBaseUrlSource(@Nonnull Repository repository) {
        // checkNotNull rejects a null repository, so an empty Optional comes only from the
        // no-argument constructor.
        this.repository = Optional.of(Preconditions.checkNotNull(repository));
    }

    public NugetRepositoryBaseUrlSource() {
      this.repository = Optional.empty();
    }

    public String get(@Nonnull Context context) {
        // orElse evaluates context.getRepository() even when a fixed repository is held, so the
        // context must be non-null in both cases.
        return repository.orElse(context.getRepository()).getUrl();
    }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NugetRepositoryBaseUrlSource that = (NugetRepositoryBaseUrlSource) o;
    return Objects.equals(repository, that.repository);
  }

  @Override
  public int hashCode() {
    return Objects.hash(repository);
  }
}
