/*
 * Publishes three gauges counting docker-format repositories by which setting their docker
 * configuration attributes hold: subdomain, HTTP port or HTTPS port. Each gauge read walks every
 * repository from the repository manager, so its cost grows with the number of repositories. The
 * subdomain count is reported only on the PRO edition and is 0 on the others. The edition is read
 * once, at construction.
 */
package com.telralix.analytics.internal;

import com.codahale.metrics.annotation.Gauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Objects;
import java.util.stream.StreamSupport;

import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Lazy
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud=true, community=true, pro=true)
public class AnalyticsDockerPreferencesUsage
    implements AnalyticsMarker
{
  private static final String PRO_LICENSE = "PRO";
  private static final String DOCKER_FORMAT = "docker";
  private static final String DOCKER_CONFIGURATION_SUBDOMAIN_KEY = "subdomain";  // Pro
  private static final String DOCKER_CONFIGURATION_HTTP_PORT_KEY = "httpPort";
  private static final String DOCKER_CONFIGURATION_HTTPS_PORT_KEY = "httpsPort";

  private final RepositoryManager repositoryManager;
  /**
   * This is fixed at construction, so this singleton does not see an edition reported differently
   * later.
   */
  private final boolean subdomainEnabled;

  @Autowired
  public AnalyticsDockerPreferencesUsage(
      final ApplicationVersion applicationVersion,
      final RepositoryManager repositoryManager)
  {
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
    subdomainEnabled = PRO_LICENSE.equals(applicationVersion.getEdition());
  }

  @Gauge(name = "nexus.analytics.docker_preferences_usage_subdomain_count", absolute = true)
  public long subdomain()
  {
    if (!subdomainEnabled) {
      return 0;
    }
    return getCountByConfigurationKey(DOCKER_CONFIGURATION_SUBDOMAIN_KEY);
  }

  @Gauge(name = "nexus.analytics.docker_preferences_usage_http_count", absolute = true)
  public long http()
  {
    return getCountByConfigurationKey(DOCKER_CONFIGURATION_HTTP_PORT_KEY);
  }

  @Gauge(name = "nexus.analytics.docker_preferences_usage_https_count", absolute = true)
  public long https()
  {
    return getCountByConfigurationKey(DOCKER_CONFIGURATION_HTTPS_PORT_KEY);
  }

  private long getCountByConfigurationKey(final String dockerConfigurationKey) {
    // A repository counts when its format value is "docker" and the chosen key maps to any
    // non-null value, whatever that value is. A repository holding both ports adds one to each
    // gauge. Example: three docker repositories, two with httpPort and one of those also with
    // httpsPort, give http() 2 and https() 1.
    return StreamSupport.stream(repositoryManager.browse().spliterator(), false)
        .filter(repository -> DOCKER_FORMAT.equals(repository.getFormat().getValue()))
        .filter(repository -> {
          final Configuration configuration = repository.getConfiguration();
          final NestedAttributesMap docker = configuration.attributes(DOCKER_FORMAT);
          final Object configurationValue = docker.get(dockerConfigurationKey);
          return Objects.nonNull(configurationValue);
        })
        .count();
  }
}
