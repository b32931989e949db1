package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.NugetVersion;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Returns an error response if request handled in group context and the repository base nuget version different from
 * group nuget version
 */
public abstract class NugetGroupVersionHandler
    implements Handler
{
  /**
   * Version this handler serves. It is passed to the group's version-check facet on every request.
   */
  private NugetVersion nugetVersion;

  @Component
  @Scope("prototype")
  public static class NugetGroupVersionV2Handler
      extends NugetGroupVersionHandler
  {
    public NugetGroupVersionV2Handler() {
      super(NugetVersion.V2);
    }

    @Override
    public Response handle(@Nonnull Context context) throws Exception {
      // The V2 handler refuses index.json outright, before the facet check, whatever versions the
      // members use.
      Repository repository = context.getRepository();
      // block only index.json request, because it is not compatible with both version of nuget.
      // when nuget perfrom search, it uses index.json request, in case if utl do not contains index.json, then
      // perform v2 search request, otherwise perfrom separate  request SearchQueryService to get search results
      if ((repository.getUrl() + "index.json").endsWith(context.getRequest().getPath()))
      {
        return createVersionNotSupportedResponce(repository.getName());
      }
      // Any other path still goes through the shared group version check.
      return super.handle(context);
    }
  }

  @Component
  @Scope("prototype")
  public static class NugetGroupVersionV3Handler
      extends NugetGroupVersionHandler
  {
    public NugetGroupVersionV3Handler() {
      super(NugetVersion.V3);
    }
  }

  public NugetGroupVersionHandler(NugetVersion nugetVersion) {
    this.nugetVersion = nugetVersion;
  }

  @Override
  public Response handle(@Nonnull Context context) throws Exception {
    Repository repository = context.getRepository();
    boolean versionSupported = repository.facet(NugetGroupVersionCheckFacetImpl.class)
        .versionSupported(nugetVersion);
    // Returning here ends the chain, so later handlers never see the request.
    if (!versionSupported) {
      return createVersionNotSupportedResponce(repository.getName());
    }
    return context.proceed();
  }

  /**
   * Answers 502 Bad Gateway naming the group. It is protected so the V2 subclass can reuse it.
   */
  protected Response createVersionNotSupportedResponce(String repositoryName)
  {
    return HttpResponses.badGateway(String.format("The group repository %s contains a proxy with different nuget version",
        repositoryName));
  }
}
