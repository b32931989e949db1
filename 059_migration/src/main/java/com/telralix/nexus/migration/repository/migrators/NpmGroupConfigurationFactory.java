/*
 * Registers a group factory under the qualifier npm-group for the pro and community editions,
 * created lazily; member names and content type validation come from the inherited logic.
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
@Qualifier("npm-group")
@Singleton
public class NpmGroupConfigurationFactory
    extends GroupRepositoryConfigurationFactorySupport
{
}
