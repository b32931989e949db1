/*
 * Registers a hosted factory under the qualifier npm-hosted for the pro and community editions,
 * created lazily; write policy and content type validation come from the inherited logic.
 */
package com.telralix.nexus.migration.repository.migrators;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier("npm-hosted")
@Singleton
public class NpmHostedConfigurationFactory
    extends HostedRepositoryConfigurationFactorySupport
{
}
