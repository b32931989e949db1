/*
 * Keeps one WebServerService per repository name in a concurrent map, creating each one on demand
 * from the provider. getWebServer returns a cached server. If none is cached, it creates one only
 * when the configuration service reports the repository enabled, and otherwise returns null.
 * removeWebServer only drops the map entry.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import jakarta.inject.Provider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@Component
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class WebServerManagerImpl
    extends ComponentSupport
    implements WebServerManager
{
  private final Provider<WebServerService> webServerProvider;

  private final RepositoryHealthCheckConfigurationService configService;

  /**
   * Keyed by repository name and shared by all callers of this singleton, hence the concurrent
   * map.
   */
  private final ConcurrentMap<String, WebServerService> webServers = new ConcurrentHashMap<>();

  @Autowired
  public WebServerManagerImpl(final Provider<WebServerService> webServerProvider,
                              final RepositoryHealthCheckConfigurationService configService)
  {
    this.webServerProvider = Preconditions.checkNotNull(webServerProvider);
    this.configService = Preconditions.checkNotNull(configService);
  }

  @Override
  public WebServerService addWebServer(final String repositoryName) {
    // The instance is built and initialized before the put, so two racing callers may each build
    // one; putIfAbsent keeps the first and the other is discarded.
    WebServerService webServer = webServerProvider.get();
    webServer.initialize(repositoryName);
    WebServerService previous = webServers.putIfAbsent(repositoryName, webServer);
    if (previous == null) {
      log.debug("Started report server for repository {}", repositoryName);
    }
    // Returns whatever the map holds, so concurrent callers for one name get the same server.
    return previous == null ? webServer : previous;
  }

  @Override
  public WebServerService getWebServer(final String repositoryName) {
    // A cached server is returned even if the repository has since been disabled; only
    // removeWebServer drops it.
    if (webServers.containsKey(repositoryName)) {
      return webServers.get(repositoryName);
    }
    else if (configService.isEnabled(repositoryName)) {
      addWebServer(repositoryName);
      return webServers.get(repositoryName);
    }
    else {
      log.debug("web server for repository: {} not started, and health check not enabled for repository",
          repositoryName);
      return null;
    }
  }

  @Override
  public void removeWebServer(final String repositoryName) {
    // Removing an unknown name does nothing and logs nothing.
    if (webServers.remove(repositoryName) != null) {
      log.debug("Stopped report server for repository {}", repositoryName);
    }
  }
}
