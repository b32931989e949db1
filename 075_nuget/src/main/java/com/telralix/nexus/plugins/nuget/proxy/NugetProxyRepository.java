/*
 * Proxy repository type that also exposes its NuGet gallery URL.
 */
package com.telralix.nexus.plugins.nuget.proxy;

import org.sonatype.nexus.proxy.repository.ProxyRepository;

public interface NugetProxyRepository
    extends ProxyRepository
{
  String getGalleryUrl();
}
