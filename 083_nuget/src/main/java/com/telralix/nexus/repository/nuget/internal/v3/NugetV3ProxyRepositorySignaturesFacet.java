/*
 * Exposed facet for a proxy repository's signatures index. It rewrites fetched index content
 * against a repository URL, looks an index up by its path, and finds a certificate by id within a
 * given index.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.v3.models.Certificate;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;

import java.util.Optional;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Content;

@Facet.Exposed
public interface NugetV3ProxyRepositorySignaturesFacet
    extends Facet
{
  Content rewriteRepositorySignaturesIndex(Content original, String repositoryUrl);

  Optional<RepositorySignaturesIndex> getRepositorySignaturesIndex(String repositorySignaturesIndexPath);

  Optional<Certificate> getRepositorySignaturesCertificate(
      RepositorySignaturesIndex repositorySignaturesIndexContent, String certificateId);
}
