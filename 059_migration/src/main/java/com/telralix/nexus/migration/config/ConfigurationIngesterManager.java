/*
 * Collects every `ConfigurationIngester` bean into a map keyed by qualifier name, built once in
 * the constructor through `QualifierUtil.buildQualifierBeanMap`. `get` looks up the ingester for a
 * configuration type and returns null when no bean has that qualifier.
 */
package com.telralix.nexus.migration.config;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.QualifierUtil;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class ConfigurationIngesterManager
    extends ComponentSupport
{
  private final Map<String, ConfigurationIngester> ingesters;

  @Inject
  public ConfigurationIngesterManager(@Lazy final List<ConfigurationIngester> ingestersList) {
    ingesters = QualifierUtil.buildQualifierBeanMap(Preconditions.checkNotNull(ingestersList));
  }

  public ConfigurationIngester get(final String type) {
    // A null type fails with NullPointerException before the lookup, so a null result always means
    // an unknown type.
    Preconditions.checkNotNull(type);
    return ingesters.get(type);
  }
}
