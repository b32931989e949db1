/*
 * Mirrors the data part of a commit information GraphQL answer as mutable beans. The outer object
 * wraps one Repository, which carries the looked-up object and the ref side by side.
 */
package com.telralix.nexus.scm.github.graphql.dto.commitinformation.data;

import com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository.RepositoryObject;
import com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository.ref.RepositoryRef;

/**
 * The data of a GraphQL commit information query: repository { object(oid) { ... } ref(name) { ... } }.
 */
public class CommitInformationData
{
  private Repository repository;

  public Repository getRepository() {
    return repository;
  }

  public void setRepository(final Repository repository) {
    this.repository = repository;
  }

  /**
   * Nested so that the JSON key repository binds straight onto it. A member the answer lacks stays
   * at its Java default of null.
   */
  public static class Repository
  {
    private RepositoryObject object;

    private RepositoryRef ref;

    public RepositoryObject getObject() {
      return object;
    }

    public void setObject(final RepositoryObject object) {
      this.object = object;
    }

    public RepositoryRef getRef() {
      return ref;
    }

    public void setRef(final RepositoryRef ref) {
      this.ref = ref;
    }
  }
}
