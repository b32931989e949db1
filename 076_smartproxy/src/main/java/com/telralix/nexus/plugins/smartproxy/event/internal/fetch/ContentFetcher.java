/*
 * Contract for pulling the item named by a content event message into a proxy repository.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal.fetch;

import com.telralix.nexus.plugins.smartproxy.event.protocol.ContentEventMessage;

import org.sonatype.nexus.proxy.repository.ProxyRepository;

/**
 * Low-level content fetching.
 */
public interface ContentFetcher
{
  void fetch(ProxyRepository repo, ContentEventMessage event);
}
