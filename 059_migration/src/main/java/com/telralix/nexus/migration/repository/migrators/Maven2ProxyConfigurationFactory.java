/*
 * Extends the proxy configuration with a maven section that holds a translated version policy and
 * a layout policy fixed to permissive.
 */
package com.telralix.nexus.migration.repository.migrators;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.maven.LayoutPolicy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier("maven2-proxy")
@Singleton
public class Maven2ProxyConfigurationFactory
    extends ProxyRepositoryConfigurationFactorySupport
{
  @Override
  public Configuration create(final Map<String, Object> input) {
    Configuration config = super.create(input);

    NestedAttributesMap nested = config.attributes("maven");

    // The version policy is set only when it is present and recognised; a missing key, or a value
    // outside release, snapshot and mixed, leaves it unset instead of failing.
    Optional.ofNullable(input.get(VERSION_POLICY))
        .map(VERSION_POLICY_MAP::get)
        .map(Object::toString)
        .ifPresent(versionPolicy -> nested.set(VERSION_POLICY, versionPolicy));

    // Layout policy is permissive whatever the input says.
    nested.set("layoutPolicy", LayoutPolicy.PERMISSIVE.toString());
    return config;
  }
}
