/*
 * Handles an HTTP request to download one NuGet package. The id and version are taken from the
 * request context, and the package content is looked up through the repository's
 * NugetContentFacet. If content is found, NugetHandlerUtils builds the response; if not, the
 * handler answers with a 404 XML error naming the package.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.AbstractNugetHandler;
import com.telralix.nexus.repository.nuget.internal.NugetHandlerUtils;

import java.util.Optional;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Nuget {@link Handler} to download a nuget package.
 */
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
public class NugetGetPackageHandler
    extends AbstractNugetHandler
{
  @Override
  protected Response doHandle(final Context context) throws Exception {
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);

    // The lookup ignores the case of the id, so a request whose casing differs from the stored
    // name still finds the package.
    Optional<Content> payload = context.getRepository().facet(NugetContentFacet.class).get(coords.getId(), coords.getVersion());
    // An empty result means no matching component or no asset for it; in either case the handler
    // returns 404.
    return payload.isPresent() ?
        NugetHandlerUtils.buildPackageResponse(context, payload.get()) :
        xmlErrorMessage(HttpStatus.NOT_FOUND,
            String.format("No such package: id=%s, version=%s", coords.getId(), coords.getVersion()));
  }
}
