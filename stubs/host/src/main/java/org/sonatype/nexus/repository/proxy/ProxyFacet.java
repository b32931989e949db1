/*
 * Stand-in for the host's proxy API: content of a remote repository, cached.
 */
package org.sonatype.nexus.repository.proxy;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentProxyFacetSupport;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;

@Facet.Exposed
public interface ProxyFacet
    extends Facet
{
  URI getRemoteUrl();

  @Nullable
  Content get(Context context) throws IOException;

  /**
   * The proxy's settings.
   */
  ContentProxyFacetSupport.Config getConfiguration();
}
