package com.telralix.nexus.repository.nuget.internal.v2;

import javax.annotation.Nonnull;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetVersion;
import com.telralix.nexus.repository.nuget.v3.AssetKind;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Answers a request found to be of the deprecated V2 API (tagged with a V2 asset kind) with a bad request when
 * the V2 API is switched off (setting nexus.nuget.v2.enabled); any other request goes on.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetV2ProcessDeprecatedRequestHandler
    extends ComponentSupport
    implements Handler
{
  private final boolean v2Enabled;

  public NugetV2ProcessDeprecatedRequestHandler(@Value("${nexus.nuget.v2.enabled:true}") final boolean v2Enabled) {
    this.v2Enabled = v2Enabled;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    AssetKind assetKind = context.getAttributes().get(AssetKind.class);
    if (!v2Enabled && assetKind != null && assetKind.version() == NugetVersion.V2) {
      log.debug("NuGet V2 request {} refused in {}", context.getRequest().getPath(), context.getRepository().getName());
      return HttpResponses.badRequest("The NuGet V2 API is switched off; use the V3 API at "
          + context.getRepository().getUrl() + "/index.json");
    }
    return context.proceed();
  }
}
