/*
 * Builds the trust store key for one repository: the type prefix, a slash, then the repository id,
 * with a static factory as shorthand.
 */
package com.telralix.nexus.ssl.model;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Key for repository level trust store entries.
 *
 */
public class RepositoryTrustStoreKey
    extends TrustStoreKey
{

  public static final String TYPE = "repository";

  public RepositoryTrustStoreKey(final String repositoryId) {
    // A null id throws NullPointerException; id "central" passes "repository/central" to the
    // parent.
    super(TYPE + "/" + checkNotNull(repositoryId, "RepositoryId cannot be null"));
  }

  public static RepositoryTrustStoreKey repositoryTrustStoreKey(final String repositoryId) {
    return new RepositoryTrustStoreKey(repositoryId);
  }
}
