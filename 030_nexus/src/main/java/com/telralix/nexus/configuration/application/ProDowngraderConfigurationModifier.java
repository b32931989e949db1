/*
 * Removes repositories whose provider hint is "P2.Lineup" or "Onboarding" from the application
 * configuration, and then removes the references to them. The ids gathered in the first pass drive
 * two later passes: one trims group member lists and one trims group path mappings. Scheduled
 * tasks of type PublishP2LineupTask, and repository targets whose content class is in the same
 * list, are removed on their own. Each pass sets one shared flag, so the method returns true only
 * when some list actually shrank.
 */
package com.telralix.nexus.configuration.application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.configuration.application.ConfigurationModifier;
import org.sonatype.nexus.configuration.model.CPathMappingItem;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.configuration.model.CRepositoryTarget;
import org.sonatype.nexus.configuration.model.CScheduledTask;
import org.sonatype.nexus.configuration.model.Configuration;

/**
 * Removes P2 lineup and onboarding repositories, their tasks and targets when downgrading.
 */
@Named("ProDowngrader")
@Singleton
public class ProDowngraderConfigurationModifier
    implements ConfigurationModifier
{

    /**
     * One list serves two checks: it is compared with each repository's provider hint and with
     * each target's content class.
     */
    private static final List<String> TO_BE_REMOVED = Arrays.asList( "P2.Lineup", "Onboarding" );

    @Override
    @SuppressWarnings( "unchecked" )
    public boolean apply( final Configuration cfg )
    {
        List<String> removedRepositoryIds = new ArrayList<String>();
        boolean modified = false;

        // find repos
        Iterator<CRepository> repositoryIterator = cfg.getRepositories().iterator();
        while ( repositoryIterator.hasNext() )
        {
            CRepository repo = repositoryIterator.next();

            // The id is recorded before removal because the group and path-mapping passes match by
            // id. Removal goes through the iterator so the live list can change mid-loop without a
            // ConcurrentModificationException.
            if ( TO_BE_REMOVED.contains( repo.getProviderHint() ) )
            {
                // collect repo IDs
                removedRepositoryIds.add( repo.getId() );

                // remove from collection
                repositoryIterator.remove();
                modified = true;
            }
        }

        // remove from groups
        if ( !removedRepositoryIds.isEmpty() )
        {
            for ( CRepository repo : cfg.getRepositories() )
            {
                // Group repositories are recognised only by this provider role string, and only
                // they carry a memberRepositories element in their external configuration.
                if ( !"org.sonatype.nexus.proxy.repository.GroupRepository".equals( repo.getProviderRole() ) )
                {
                    // not group repo
                    continue;
                }

                Xpp3Dom dom = (Xpp3Dom) repo.getExternalConfiguration();
                Xpp3Dom memberRepositories = dom.getChild( "memberRepositories" );

                Xpp3Dom[] members = memberRepositories.getChildren();
                // Walks backwards so removeChild(i) never shifts an index still to be visited.
                // With members [a, b, c] where b is removed, c at index 2 is checked first, then b
                // at index 1 goes.
                for ( int i = members.length - 1; i >= 0; i-- )
                {
                    // Each member is a child element whose text value is the member repository id.
                    if ( removedRepositoryIds.contains( members[i].getValue() ) )
                    {
                        memberRepositories.removeChild( i );
                        modified = true;
                    }
                }
            }
        }

        // remove tasks
        Iterator<CScheduledTask> taskIterator = cfg.getTasks().iterator();
        while ( taskIterator.hasNext() )
        {
            CScheduledTask task = taskIterator.next();

            // Tasks are matched on their type string alone; none of their repository settings are
            // checked.
            if ( "PublishP2LineupTask".equals( task.getType() ) )
            {
                // remove from collection
                taskIterator.remove();
                modified = true;
            }
        }

        // find targets
        Iterator<CRepositoryTarget> targetIterator = cfg.getRepositoryTargets().iterator();
        while ( targetIterator.hasNext() )
        {
            CRepositoryTarget target = targetIterator.next();

            // Targets are matched on their content class, not on their id.
            if ( TO_BE_REMOVED.contains( target.getContentClass() ) )
            {
                // remove from collection
                targetIterator.remove();
                modified = true;
            }
        }

        // TODO: should this be configurable or not?
        // remove the removed repositories from group path mappings
        if ( !removedRepositoryIds.isEmpty() )
        {
            for ( CPathMappingItem map : cfg.getRepositoryGrouping().getPathMappings() )
            {
                // removeAll returns true only when the list changed, so mappings without a removed
                // id leave the flag as it is.
                if ( map.getRepositories().removeAll( removedRepositoryIds ) )
                {
                    modified = true;
                }
            }
        }

        return modified;
    }

}
