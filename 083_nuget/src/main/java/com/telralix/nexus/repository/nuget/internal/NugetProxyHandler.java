/*
 * Proxy handler that changes only how a fetched payload becomes a response: NuGet v2 assets get a
 * package download response with a nupkg attachment filename, and all other assets use the default
 * proxy response.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.NugetVersion;
import com.telralix.nexus.repository.nuget.v3.AssetKind;

import org.sonatype.nexus.repository.proxy.ProxyHandler;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class NugetProxyHandler
    extends ProxyHandler
{
  @Override
  protected Response buildPayloadResponse(final Context context, final Payload payload) {
    // Needs an AssetKind attribute on the context; the v2 branch also needs the id and version
    // route tokens read by NugetHandlerUtils.
    return context.getAttributes().require(AssetKind.class).version() == NugetVersion.V2
        ? NugetHandlerUtils.buildPackageResponse(context, payload)
        : super.buildPayloadResponse(context, payload);
  }
}
