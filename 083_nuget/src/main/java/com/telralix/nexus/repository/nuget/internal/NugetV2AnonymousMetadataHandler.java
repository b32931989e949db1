/*
 * Answers two NuGet v2 service requests directly with fixed XML: the OData metadata document at
 * /$metadata and a generic service document at /. Every other path is passed on down the handler
 * chain unchanged.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.stereotype.Component;

@Component
public class NugetV2AnonymousMetadataHandler
    implements Handler
{
  /**
   * Service document that points clients at a relative Packages collection; unlike the root from
   * NugetV2StaticFeedHandler, it holds no repository-specific base URL.
   */
  private static final String GENERIC_ROOT =
      "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n" +
          "  <service xmlns:atom=\"http://www.w3.org/2005/Atom\"\n" +
          "           xmlns:app=\"http://www.w3.org/2007/app\"\n" +
          "           xmlns=\"http://www.w3.org/2007/app\">\n" +
          "   <workspace>\n" +
          "    <atom:title>Default</atom:title>\n" +
          "    <collection href=\"Packages\">\n" +
          "     <atom:title>Packages</atom:title>\n" +
          "    </collection>\n" +
          "   </workspace>\n" +
          "  </service>\n";

  @Override
  @Nonnull
  public Response handle(@Nonnull Context context) throws Exception {
    // Matching is exact on the whole path, so /$metadata/ or an empty path falls through to
    // proceed.
    switch (context.getRequest().getPath()) {
      case "/$metadata":
        return xmlPayload(ODataFeedUtils.metadata());
      case "/":
        return xmlPayload(GENERIC_ROOT);
    }
    return context.proceed();
  }

  private static Response xmlPayload(final String content) {
    // Both answers use status 200 and content type application/xml.
    StringPayload stringPayload = new StringPayload(content, "application/xml");
    return new Response.Builder().status(Status.success(HttpStatus.OK)).payload(stringPayload).build();
  }
}
