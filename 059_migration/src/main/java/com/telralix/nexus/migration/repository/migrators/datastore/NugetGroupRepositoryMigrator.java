/*
 * Registers a prototype-scoped nuget group migrator, qualified "nuget-group" and enabled in pro
 * and community editions, whose behavior all comes from GroupRepositoryMigratorSupport.
 */
package com.telralix.nexus.migration.repository.migrators.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier("nuget-group")
@Scope(SCOPE_PROTOTYPE)
public class NugetGroupRepositoryMigrator
    extends GroupRepositoryMigratorSupport
{

}
