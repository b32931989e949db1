/*
 * Counts yum repositories of the proxy and group types that have GPG signing configured, and
 * publishes each count as an absolute gauge. Both gauges share one path: list every repository
 * from the manager, keep those with the requested type and the yum format, then read each one's
 * signing section and test it with GpgUtils. Nothing is cached, so each gauge read walks all
 * repositories again.
 */
package com.telralix.analytics.internal;

import com.codahale.metrics.annotation.Gauge;
import com.google.common.base.Preconditions;
import com.google.common.collect.Streams;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.ConfigurationFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.security.GpgUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class AnalyticsYumGpg
    extends ComponentSupport
    implements AnalyticsMarker
{
  /**
   * Name of the configuration section that is read into a SigningConfig. A repository is counted
   * only when this section yields a keypair and passphrase that GpgUtils.isConfigured accepts.
   */
  private static final String CONFIG_KEY = "yumSigning";

  private static final String YUM_FORMAT = "yum";

  private final RepositoryManager repositoryManager;

  @Autowired
  public AnalyticsYumGpg(final RepositoryManager repositoryManager) {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Gauge(name = "nexus.analytics.yum_proxy_gpg_count", absolute = true)
  public long countYumProxyGpg() {
    return countYumGpg("proxy");
  }

  @Gauge(name = "nexus.analytics.yum_group_gpg_count", absolute = true)
  public long countYumGroupGpg() {
    return countYumGpg("group");
  }

  /**
   * Only "proxy" and "group" are passed in, so yum repositories of any other type are never
   * counted by either gauge.
   */
  private long countYumGpg(final String type) {
    return getYumRepositories(type).stream()
    .filter(this::isGpgRepository)
    .count();
  }

  private boolean isGpgRepository(final Repository repository) {
    ConfigurationFacet configurationFacet = repository.facet(ConfigurationFacet.class);

    GpgUtils.SigningConfig config = configurationFacet
        .readSection(repository.getConfiguration(), CONFIG_KEY, GpgUtils.SigningConfig.class);

    return GpgUtils.isConfigured(config.getKeypair(), config.getPassphrase());
  }

  /**
   * Both string comparisons are exact and case-sensitive against the type and format values. A
   * repository passes only when its type equals the argument and its format is "yum".
   */
  private List<Repository> getYumRepositories(final String type) {
    return Streams.stream(repositoryManager.browse())
        .filter(repo -> type.equals(repo.getType().getValue()) && YUM_FORMAT.equals(repo.getFormat().getValue()))
        .collect(Collectors.toList());
  }
}
