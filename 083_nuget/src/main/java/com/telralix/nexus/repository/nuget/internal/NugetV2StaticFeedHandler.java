/*
 * Serves the NuGet v2 OData metadata document and a service root built from the repository base
 * URL, both as 200 XML responses through the AbstractNugetHandler helpers.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV2StaticFeedHandler
    extends AbstractNugetHandler
{
  @Override
  protected Response doHandle(final Context context) throws Exception {
    // Only /$metadata and / are handled; any other path throws IllegalStateException, so routing
    // must send nothing else here.
    switch (context.getRequest().getPath()) {
      case "/$metadata":
        return xmlPayload(HttpStatus.OK, ODataFeedUtils.metadata());
      case "/":
        return xmlPayload(HttpStatus.OK, ODataFeedUtils.root(getRepositoryBase(context)));
    }
    throw new IllegalStateException();
  }
}
