package com.telralix.nexus.repository.nuget.internal.v3;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.sonatype.nexus.repository.view.Context;

/**
 * Path and address helpers of the V3 protocol, for a proxy: joining paths, and mapping the addresses of the
 * remote's services to those this repository serves them at (the service index in the request's attributes
 * knows both).
 */
public final class NugetV3ProxyUtil
{
  private NugetV3ProxyUtil() {
  }

  /**
   * The parts without slashes at their ends, empty ones left out, joined by one slash; for example
   * ("http://h/r", "/v3/content/", "a") gives "http://h/r/v3/content/a".
   */
  public static String joinPath(final String... parts) {
    return Arrays.stream(parts)
        .map(NugetV3ProxyUtil::trimSlashes)
        .filter(part -> !part.isEmpty())
        .collect(Collectors.joining("/"));
  }

  public static String trimSlashes(final String path) {
    return StringUtils.strip(StringUtils.defaultString(path), "/");
  }

  /**
   * A registration page address of the remote, at this repository (unchanged when no service holds it).
   */
  public static String rewritePageId(final String remotePageId, final ServiceIndex serviceIndex) {
    for (ServiceResource resource : serviceIndex.getResourcesByName("RegistrationsBaseUrl")) {
      String remote = resource.getRemoteUrl();
      if (remote != null && remotePageId.startsWith(trimSlashes(remote))) {
        return joinPath(resource.getId(), remotePageId.substring(trimSlashes(remote).length()));
      }
    }
    return remotePageId;
  }

  /**
   * The part of a registration page request after the registration service's path ("/v3/registration/").
   */
  public static String extractRelativeRegistrationPagePath(final String requestPath) {
    return StringUtils.substringAfter(requestPath, NugetRouteConstants.REGISTRATION_NXRM_PATH);
  }

  /**
   * The path of a package's registration index in this repository, below the registration service.
   */
  public static String buildRelativeRegistrationIndexNxrmRequestPath(
      final String repositoryUrl,
      final String serviceResourceId,
      final String packageId)
  {
    String servicePath = StringUtils.removeStart(serviceResourceId, repositoryUrl);
    return "/" + joinPath(servicePath, packageId.toLowerCase(), NugetServiceConstants.INDEX_NAME);
  }

  /**
   * The remote address of the request: the remote address of the service whose path in this repository starts
   * the request's path, the rest of the path and the request's parameters after it. Of the services that share a
   * path here (the registration service's versions), the type last in order is asked ("Versioned", else "3.6.0",
   * the one of SemVer 2.0.0 packages).
   */
  public static URI buildRemoteUri(final Context context) throws URISyntaxException {
    ServiceIndex serviceIndex = context.getAttributes().require(ServiceIndex.class);
    String path = context.getRequest().getPath();
    String repositoryUrl = context.getRepository().getUrl();
    List<ServiceResource> resources = new ArrayList<>(serviceIndex.getResources());
    resources.sort(Comparator.comparing(ServiceResource::getType,
        Comparator.nullsFirst(Comparator.<String>naturalOrder())).reversed());
    for (ServiceResource resource : resources) {
      String localPath = "/" + trimSlashes(StringUtils.removeStart(resource.getId(), repositoryUrl));
      if (resource.getRemoteUrl() != null && path.startsWith(localPath)) {
        // a remote that names its services by path only keeps them absolute paths on its host
        URIBuilder remote = new URIBuilder((resource.getRemoteUrl().startsWith("/") ? "/" : "")
            + joinPath(resource.getRemoteUrl(), path.substring(localPath.length())));
        for (Map.Entry<String, String> parameter : context.getRequest().getParameters().entries()) {
          remote.addParameter(parameter.getKey(), parameter.getValue());
        }
        return remote.build();
      }
    }
    throw new URISyntaxException(path, "No service of the remote serves the path");
  }
}
