/*
 * Rewrites a NuGet v3 registration page fetched from a group member so that its id, parent and
 * leaf URLs point at the group repository instead of the member. rewritePage is the entry point. A
 * page without inlined leaves is first downloaded in full through the member's ViewFacet and then
 * rewritten recursively. Otherwise the member's registration base is resolved and replaced with
 * the group's base, and each leaf goes to rewriteLeaf for the same treatment of its id and package
 * content URL. The page and its leaves are changed in place, and the same object is returned.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.internal.exception.InvalidServiceIndexException;
import com.telralix.nexus.repository.nuget.v3.NugetServiceType;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.PageLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationPage;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.joinPath;
import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.trimSlashes;
import static com.telralix.nexus.repository.nuget.v3.PackageBaseAddress.PACKAGE_BASE_ADDRESS;
import static org.sonatype.nexus.repository.http.HttpMethods.GET;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Facet.Exposed
@Scope(SCOPE_PROTOTYPE)
public class NugetV3GroupRegistrationPageFacet
    extends FacetSupport
{

  /**
   * Built here rather than injected, and used only to parse registration pages downloaded from a
   * member.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * The repository argument is the member the page came from and supplies the source URL through
   * its service index, while getRepository() is the group this facet belongs to and supplies the
   * target URL.
   */
  public RegistrationPage rewritePage(
      final Repository repository,
      final RegistrationPage page,
      final NugetServiceType groupServiceType,
      final Context context) throws IOException
  {
    // A page with no leaves but a non-zero count only references its contents, so there is nothing
    // to rewrite until the full page is fetched; a page with count 0 and no leaves falls through
    // and is rewritten as it is.
    if (page.getLeaves().isEmpty() && page.getCount() != 0) {
      // leaves are not inlined, so fetch the full registration page from the member
      final RegistrationPage registrationPage = downloadRegistrationPage(repository, page.getId(), context);
      return rewritePage(repository, registrationPage, groupServiceType, context);
    }

    final ServiceIndex serviceIndex = repository.facet(NugetV3ServiceIndexFacet.class).getServiceIndex();
    String sourceRegistrationUrl;

    try {
      sourceRegistrationUrl = serviceIndex.getResourceIdByTypeTrimSlashes(groupServiceType);
    }
    catch (InvalidServiceIndexException e) {
      // When the member's service index lookup throws, the source base is instead taken as the
      // member's URL joined with the service type's path.
      log.debug("NuGet Repository {} is missing service {} in ServiceIndex, trying a fallback source registration URL",
          repository.getName(), groupServiceType.getType());

      sourceRegistrationUrl = joinPath(repository.getUrl(), trimSlashes(groupServiceType.getPath()));
    }

    // Replacement is a plain substring replace of every occurrence: with source base S and group
    // base G, an id S/foo/page1.json becomes G/foo/page1.json, and a URL that does not contain S
    // exactly is left unchanged.
    String groupRegistrationUrl = joinPath(getRepository().getUrl(), groupServiceType.getPath());

    // Parent and id may be null and then stay null.
    if (page.getParent() != null) {
      page.setParent(page.getParent().replace(sourceRegistrationUrl, groupRegistrationUrl));
    }

    if (page.getId() != null) {
      page.setId(page.getId().replace(sourceRegistrationUrl, groupRegistrationUrl));
    }

    for (PageLeaf pageLeaf : page.getLeaves()) {
      rewriteLeaf(repository, pageLeaf, serviceIndex, groupServiceType);
    }

    return page;
  }

  private RegistrationPage downloadRegistrationPage(
      final Repository repository,
      final String pageUrl,
      final Context context) throws IOException
  {
    // The page id is an absolute URL, and removing the member URL's path from its path gives the
    // route inside the member; for example /repository/m/v3/registration/foo/page.json minus
    // /repository/m leaves /v3/registration/foo/page.json.
    String registrationPagePath = new URL(pageUrl).getPath().replace(new URL(repository.getUrl()).getPath(), "");
    Request internalRequest = new Request.Builder()
        .path(registrationPagePath)
        .action(GET).build();
    // The GET is dispatched through the member's own view with the incoming group context, rather
    // than being sent over HTTP to the page URL.
    ViewFacet viewFacet = repository.facet(ViewFacet.class);
    try {
      Response response = viewFacet.dispatch(internalRequest, context);
      // Only a successful status with a payload is parsed; any other response, and any exception
      // from dispatching or parsing, ends as an IOException naming the path and the member.
      if (response.getStatus().isSuccessful() && response.getPayload() != null) {
        return toRegistrationPage(new Content(response.getPayload()));
      }
      else {
        throw new IOException(String.format("Unable to download registration page %s from the repository %s, " +
                "response was %s",
            registrationPagePath, repository.getName(), response));
      }
    }
    catch (Exception e) {
      throw new IOException(String.format("Unable to download registration page %s from the repository %s",
          registrationPagePath, repository.getName()), e);
    }
  }

  /**
   * The try-with-resources closes the payload stream whether or not parsing succeeds.
   */
  private RegistrationPage toRegistrationPage(final Content content) throws IOException {
    try (InputStream in = content.openInputStream()) {
      return objectMapper.readValue(in, RegistrationPage.class);
    }
  }

  /**
   * Resolves the registration base again for each leaf and rewrites the leaf id with it, then
   * rewrites packageContent against the PackageBaseAddress service rather than the registration
   * service.
   */
  private void rewriteLeaf(
      final Repository repository,
      final PageLeaf pageLeaf,
      final ServiceIndex serviceIndex,
      final NugetServiceType groupServiceType)
  {
    String sourceRegistrationUrl;

    try {
      sourceRegistrationUrl = serviceIndex.getResourceIdByTypeTrimSlashes(groupServiceType);
    }
    catch (InvalidServiceIndexException e) {
      log.debug("NuGet Repository {} is missing service {} in ServiceIndex, trying a fallback source registration URL",
          repository.getName(), groupServiceType.getType());

      sourceRegistrationUrl =
          joinPath(repository.getUrl(), trimSlashes(groupServiceType.getPath()));
    }

    String groupRegistrationUrl = joinPath(getRepository().getUrl(), groupServiceType.getPath());

    pageLeaf.setId(pageLeaf.getId().replace(sourceRegistrationUrl, groupRegistrationUrl));

    String sourceContentUrl;

    try {
      sourceContentUrl = serviceIndex.getResourceIdByTypeTrimSlashes(PACKAGE_BASE_ADDRESS);
    }
    catch (InvalidServiceIndexException e) {
      log.debug("NuGet Repository {} is missing service {} in ServiceIndex, trying a fallback source content URL",
          repository.getName(), groupServiceType.getType());

      // Same fallback as for registrations: the member's URL joined with the package base address
      // path.
      sourceContentUrl = joinPath(repository.getUrl(), trimSlashes(PACKAGE_BASE_ADDRESS.getPath()));
    }

    String groupContentUrl = joinPath(getRepository().getUrl(), PACKAGE_BASE_ADDRESS.getPath());

    // With member content base C and group content base K, C/foo/1.0.0/foo.1.0.0.nupkg becomes
    // K/foo/1.0.0/foo.1.0.0.nupkg.
    pageLeaf.setPackageContent(pageLeaf.getPackageContent().replace(sourceContentUrl, groupContentUrl));
  }
}
