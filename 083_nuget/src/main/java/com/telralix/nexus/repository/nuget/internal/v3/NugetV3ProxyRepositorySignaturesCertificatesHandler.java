/*
 * Makes sure the repository signatures index is available before a certificate request continues
 * down the handler chain. It first asks NugetV3ProxyRepositorySignaturesFacet for the index at the
 * path taken from the request. If it is absent, the index is proxied through a derived context and
 * the facet is asked again. The result, possibly null, is stored as a context attribute for later
 * handlers before the request proceeds.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetMetadataMatcher;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.models.RepositorySignaturesIndex;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV3ProxyRepositorySignaturesCertificatesHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Optional<RepositorySignaturesIndex> repositorySignaturesIndex = getRepositorySignaturesIndex(context);

    if (!repositorySignaturesIndex.isPresent()) {
      log.debug("RepositorySignaturesIndex not found; will try to proxy this file");
      // The fetch uses a separate context so the current request keeps its own path and asset
      // kind. The index is then read again from the facet rather than parsed from the returned
      // content.
      Context contextRepositorySignaturesIndex = buildContextForRepositorySignaturesIndexRequest(context);
      Content content =
          context.getRepository().facet(ProxyFacet.class).get(contextRepositorySignaturesIndex);
      // Null content means the proxy supplied no index, so no second lookup is made and the
      // attribute ends up null.
      if (content != null) {
        repositorySignaturesIndex = getRepositorySignaturesIndex(context);
      }
    }

    context.getAttributes().set(RepositorySignaturesIndex.class, repositorySignaturesIndex.orElse(null));

    return context.proceed();
  }

  private Optional<RepositorySignaturesIndex> getRepositorySignaturesIndex(final Context context) throws IOException {
    Repository repository = context.getRepository();
    NugetV3ProxyRepositorySignaturesFacet facet =
        repository.facet(NugetV3ProxyRepositorySignaturesFacet.class);

    String assetPath = NugetMetadataMatcher.getRepositorySignaturesSuffixId(context);

    return facet.getRepositorySignaturesIndex(assetPath);
  }

  private Context buildContextForRepositorySignaturesIndexRequest(final Context contextCertificates) {
    Repository repository = contextCertificates.getRepository();
    String requestPath = NugetMetadataMatcher.getRepositorySignaturesSuffixId(contextCertificates);
    Request request = new Request.Builder().action(contextCertificates.getRequest().getAction()).path(requestPath).build();
    Context repositorySignaturesIndexContext = new Context(repository, request);
    // All attributes of the certificate request are copied before the asset kind is set, so the
    // copy cannot override REPOSITORY_SIGNATURES. The HTTP action is reused from the original
    // request.
    repositorySignaturesIndexContext.getAttributes().backing().putAll(contextCertificates.getAttributes().backing());
    repositorySignaturesIndexContext.getAttributes().set(AssetKind.class, AssetKind.REPOSITORY_SIGNATURES);

    return repositorySignaturesIndexContext;
  }

}
