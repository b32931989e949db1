/*
 * Fetches a package's upstream NuGet registration metadata through the repository's proxy facet
 * and flattens it into a list of page leaves. getOriginalPageLeaves requests the registration
 * index and deserializes the returned JSON with a shared Jackson mapper. It then walks the pages,
 * fetching each page whose leaves are not inlined with a second proxied request. Each request is a
 * new Context carrying the asset kind, the service index and a RETURNS_ORIGINAL_CONTENT flag, so
 * both lookups go through ProxyFacet.get. The provider keeps no per-repository fields, so one
 * singleton serves every repository passed in.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.PageLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationPage;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
public class NugetV3ProxyMetadataProvider {

  /**
   * One mapper is shared by all calls. It is only used to read values and is never reconfigured
   * after construction.
   */
  private static final ObjectMapper
      OBJECT_MAPPER = new ObjectMapper();

  /**
   * Collects every leaf from the upstream registration index for packageId. Leaves listed inline
   * in a page are used directly. Pages with a positive count but no inline leaves are fetched
   * separately, and pages with count 0 and no leaves are skipped. Returns an empty list when the
   * index cannot be obtained or has no page list.
   */
  public List<PageLeaf> getOriginalPageLeaves(final Repository repository,
                                              final ServiceResource serviceResource,
                                              final String packageId) throws IOException {
    // Only resource types starting with RegistrationsBaseUrl, such as RegistrationsBaseUrl/3.6.0,
    // are accepted. Anything else is rejected before any upstream request is made.
    if (!serviceResource.getType().startsWith("RegistrationsBaseUrl")) {
      throw new IllegalArgumentException("Service resource is not metadata");
    }

    Optional<RegistrationIndex> registrationIndexOptional = getProxyOriginalRegistrationIndex(repository,
        serviceResource,
        packageId);

    if (!registrationIndexOptional.isPresent() || registrationIndexOptional.get().getPages() == null) {
      return Collections.emptyList();
    }

    final RegistrationIndex registrationIndex = registrationIndexOptional.get();

    List<PageLeaf> pageLeavesResult = new ArrayList<>();
    for (final RegistrationPage page : registrationIndex.getPages()) {
      if (CollectionUtils.isNotEmpty(page.getLeaves())) {
        pageLeavesResult.addAll(page.getLeaves());
      }
      else if (page.getCount()>0 && CollectionUtils.isEmpty(page.getLeaves())) {
        String remoteLinkRegistrationPageId = page.getId();
        List<PageLeaf> leaves = getPageLeavesFromRegistrationPage(repository, remoteLinkRegistrationPageId);
        pageLeavesResult.addAll(leaves);
      }
    }

    return pageLeavesResult;
  }

  private List<PageLeaf> getPageLeavesFromRegistrationPage(Repository repository, String remoteLinkRegistrationPageId)
      throws IOException
  {
    // The page id in the upstream index is an upstream URL. It is rewritten against the service
    // index into a URL of this repository, then the repository URL is removed to leave a relative
    // request path.
    String nxrmLinkRegistrationPageId = NugetV3ProxyUtil.rewritePageId(remoteLinkRegistrationPageId,
        repository.facet(NugetV3ServiceIndexFacet.class).getServiceIndex());
    String requestPath = nxrmLinkRegistrationPageId.replaceAll(repository.getUrl(), "");

    // A page the proxy cannot return adds no leaves instead of failing the whole lookup.
    return getProxyOriginalRegistrationPage(repository, requestPath)
        .map(registrationPage -> registrationPage.getLeaves())
        .orElse(Collections.emptyList());
  }

  private Optional<RegistrationIndex> getProxyOriginalRegistrationIndex(final Repository repository,
                                                                        final ServiceResource serviceResource,
                                                                        final String packageId)
      throws IOException
  {
    String registrationIndexRequestPath = NugetV3ProxyUtil.buildRelativeRegistrationIndexNxrmRequestPath(
        repository.getUrl(), serviceResource.getId(),
        packageId);

    Context context = new Context(
        repository,
        new Request.Builder().action("GET").path(registrationIndexRequestPath).build()
    );
    // The proxy facet receives these attributes with the request: the asset kind, the current
    // service index and the package id under the key registrationPackageId.
    context.getAttributes().set(AssetKind.class, AssetKind.REGISTRATION_INDEX);
    context.getAttributes().set(ServiceIndex.class, repository.facet(NugetV3ServiceIndexFacet.class).getServiceIndex());
    context.getAttributes().set("registrationPackageId", packageId);
    context.getAttributes().set("RETURNS_ORIGINAL_CONTENT", true);

    Content content = repository.facet(ProxyFacet.class).get(context);

    // A null from the proxy facet becomes an empty Optional, which makes getOriginalPageLeaves
    // return an empty list.
    if (content == null) {
      return Optional.empty();
    }

    // Jackson closes the stream after reading by default. Malformed JSON reaches the caller as an
    // IOException, since Jackson's processing exceptions extend it.
    RegistrationIndex registrationIndex = OBJECT_MAPPER.readValue(content.openInputStream(), RegistrationIndex.class);

    return Optional.of(registrationIndex);
  }

  private Optional<RegistrationPage> getProxyOriginalRegistrationPage(final Repository repository,
                                                                      final String registrationPageRequestPath)
      throws IOException
  {
    Context context = new Context(
        repository,
        new Request.Builder().action("GET").path(registrationPageRequestPath).build());

    context.getAttributes().set(AssetKind.class, AssetKind.REGISTRATION_PAGE);
    context.getAttributes().set(ServiceIndex.class, repository.facet(NugetV3ServiceIndexFacet.class).getServiceIndex());
    // The page request passes the relative page path, extracted from the request path, in place of
    // a package id.
    context.getAttributes().set("registrationPage",
        NugetV3ProxyUtil.extractRelativeRegistrationPagePath(registrationPageRequestPath));
    context.getAttributes().set("RETURNS_ORIGINAL_CONTENT", true);

    Content content = repository.facet(ProxyFacet.class).get(context);

    if (content == null) {
      return Optional.empty();
    }

    RegistrationPage page = OBJECT_MAPPER.readValue(content.openInputStream(),
        RegistrationPage.class);

    return Optional.of(page);
  }
}
