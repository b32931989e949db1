/*
 * Extends the hosted configuration with a maven section that holds the version policy translated
 * from the source value and a layout policy fixed to permissive.
 */
package com.telralix.nexus.migration.repository.migrators;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.maven.LayoutPolicy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier("maven2-hosted")
@Singleton
public class Maven2HostedConfigurationFactory
    extends HostedRepositoryConfigurationFactorySupport
{
  @Override
  public Configuration create(final Map<String, Object> input) {
    Configuration config = super.create(input);

    Object policy = input.get(VERSION_POLICY);

    // The source versionPolicy must be release, snapshot or mixed, because the looked-up
    // VersionPolicy is dereferenced directly; for example "mixed" is stored as the string form of
    // VersionPolicy.MIXED.
    String versionPolicy = VERSION_POLICY_MAP.get(policy).toString();
    String layoutPolicy = LayoutPolicy.PERMISSIVE.toString();

    config.attributes("maven").set(VERSION_POLICY, versionPolicy);
    config.attributes("maven").set("layoutPolicy", layoutPolicy);

    return config;
  }
}
