/*
 * Handles an HTTP request to delete one NuGet package. The package id and version are taken from
 * the request context, and the repository's NugetContentFacet does the deletion. The response is
 * 204 No Content if something was deleted, or a 404 XML error naming the id and version otherwise.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.AbstractNugetHandler;
import com.telralix.nexus.repository.nuget.internal.NugetHandlerUtils;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Nuget {@link Handler} to delete a nuget package.
 */
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
public class NugetDeletePackageHandler
    extends AbstractNugetHandler
{
  @Override
  protected Response doHandle(final Context context) throws Exception {
    // The coordinates come from the request context that routing has already populated.
    NugetPackageCoords coords = NugetHandlerUtils.getPackageCoordinates(context);

    NugetContentFacet facet = context.getRepository().facet(NugetContentFacet.class);
    // A false result covers both "no such component" and "component found but no paths deleted";
    // both produce the same 404.
    return facet.delete(coords.getId(), coords.getVersion())
        ? HttpResponses.noContent()
        : xmlErrorMessage(
        HttpStatus.NOT_FOUND, String.format("No such package: id=%s, version=%s", coords.getId(), coords.getVersion()));
  }
}
