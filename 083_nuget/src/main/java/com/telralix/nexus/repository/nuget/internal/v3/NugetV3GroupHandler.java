/*
 * Group handler that answers a NuGet V3 request with the first acceptable response from any
 * member, trying members and their paths in order. When none succeeds, it falls back to a 404
 * carrying the blob-not-found message.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV3GroupHandler
    extends NugetV3GroupAbstractHandler
{
  @Autowired
  public NugetV3GroupHandler(NugetV3GroupHelper nugetV3GroupHelper) {
    super(nugetV3GroupHelper);
  }

  @Override
  protected Response doGet(
      @Nonnull final Context context,
      @Nonnull final DispatchedRepositories dispatched)
      throws Exception
  {

    Response response = getFirstSuccessfulResponse(context, dispatched);

    // A null result from the search means no member request produced an acceptable response.
    return response != null ? response : notFound();
  }
}
