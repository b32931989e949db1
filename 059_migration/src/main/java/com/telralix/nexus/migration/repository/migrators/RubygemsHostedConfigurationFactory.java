/*
 * Registers a lazily created singleton component, qualified "rubygems-hosted" and enabled for pro
 * and community editions, that inherits its hosted repository configuration behavior unchanged
 * from its superclass.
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
@Qualifier("rubygems-hosted")
@Singleton
public class RubygemsHostedConfigurationFactory
    extends HostedRepositoryConfigurationFactorySupport
{

}
