/*
 * Builds a V3 proxy's service index from the remote's. getServiceIndex fetches the remote index
 * through the proxy facet with a GET of the service-index path it builds itself, parses the JSON
 * with Jackson, and has rewrite repoint the known services at this repository. The resource
 * lookups used by the base class call getServiceIndex again each time, so every lookup goes back
 * through the proxy facet. removeServiceIndex deletes the stored asset, so the proxy facet has no
 * kept copy left to return.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.v3.AssetKind;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.REWRITE_PATH_BY_RESOURCE;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.SEARCH_NXRM_PATH;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetRouteConstants.SERVICE_INDEX_NXRM_PATH;

/**
 * The service index of a V3 proxy: the remote's (cached by the proxy facet), its search, registration and package
 * content services pointed at this repository (the search services numbered, as the search route takes them), each
 * keeping the remote address it had; the other services as the remote gives them.
 */
@Component
@Scope("prototype")
public class NugetV3ProxyServiceIndexFacetImpl
    extends NugetV3ServiceIndexFacet
{
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  @Override
  public ServiceIndex getServiceIndex() throws IOException {
    // There is no client request here, so one is built and tagged with the SERVICE_INDEX asset
    // kind, as requests on that route are tagged with theirs.
    Context context = new Context(getRepository(),
        new Request.Builder().action("GET").path(SERVICE_INDEX_NXRM_PATH).build());
    context.getAttributes().set(AssetKind.class, AssetKind.SERVICE_INDEX);
    Content content = facet(ProxyFacet.class).get(context);
    // A null content means the proxy facet had nothing to give. It becomes an IOException rather
    // than an empty index.
    if (content == null) {
      throw new IOException("The remote of " + getRepository().getName() + " has no service index");
    }
    ServiceIndex remote;
    try (InputStream in = content.openInputStream()) {
      remote = OBJECT_MAPPER.readValue(in, ServiceIndex.class);
    }
    ServiceIndex serviceIndex = new ServiceIndex();
    // Only the version and the rewritten resources are carried over from the remote index.
    serviceIndex.setVersion(remote.getVersion());
    serviceIndex.setResources(rewrite(remote.getResources()));
    return serviceIndex;
  }

  /**
   * Drops the cached remote service index, to be fetched again.
   */
  @Override
  public void removeServiceIndex() {
    facet(NugetContentFacet.class).findAsset(SERVICE_INDEX_NXRM_PATH).ifPresent(FluentAsset::delete);
  }

  @Override
  protected List<ServiceResource> getRegistrationBaseUrlResources() {
    // The lookup reads the rewritten index, so these resources point at this repository.
    return resources().getResourcesByName(NugetServiceConstants.REGISTRATION_RESOURCE_NAME);
  }

  @Override
  protected List<ServiceResource> getOtherServiceResources() {
    List<ServiceResource> others = new ArrayList<>(resources().getResources());
    // Types are matched on the part before the first slash, so SearchQueryService/3.0.0-beta
    // matches SearchQueryService. The rewritten services are dropped, leaving only those passed
    // through as the remote gives them.
    others.removeIf(resource -> REWRITE_PATH_BY_RESOURCE.containsKey(StringUtils.substringBefore(resource.getType(), "/")));
    return others;
  }

  private ServiceIndex resources() {
    try {
      return getServiceIndex();
    }
    catch (IOException e) {
      // The base class's methods declare no IOException, so the error is rethrown unchecked.
      throw new UncheckedIOException(e);
    }
  }

  private List<ServiceResource> rewrite(final List<ServiceResource> remoteResources) {
    List<ServiceResource> resources = new ArrayList<>();
    int searches = 0;
    for (ServiceResource remote : remoteResources) {
      // An unknown type maps to null and is kept exactly as the remote sent it.
      String path = REWRITE_PATH_BY_RESOURCE.get(StringUtils.substringBefore(remote.getType(), "/"));
      if (path == null) {
        resources.add(remote);
        continue;
      }
      ServiceResource resource = buildResource(remote.getType(),
          getRepository().getUrl() + (SEARCH_NXRM_PATH.equals(path) ? path + searches++ : path));
      resource.setComment(remote.getComment());
      // The remote's id, with one trailing slash removed, is kept as the remote address; for
      // example, a/query/ becomes a/query.
      resource.setRemoteUrl(StringUtils.removeEnd(remote.getId(), "/"));
      resources.add(resource);
    }
    return resources;
  }
}
