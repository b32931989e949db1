/*
 * Proxy facet contract adding two calls, resolving the upstream URL for a request and fetching
 * remote content while receiving the cached content as stale.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.NugetFacet;

import java.io.IOException;

import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;

public interface NugetProxy extends NugetFacet
{
  String getUrl(Context context);

  Content fetch(Context context, Content stale) throws IOException;
}
