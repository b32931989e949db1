/*
 * Strips pro-only content from the application configuration in one pass and returns whether
 * anything changed. Repositories whose provider hint is in TO_BE_REMOVED are deleted first and
 * their ids collected. That id list then drives removal of those ids from group member lists and
 * from repository grouping path mappings, so the repository pass must run before both. Scheduled
 * tasks of one fixed type, and repository targets whose content class is in TO_BE_REMOVED, are
 * removed on their own. Every removal sets the shared modified flag, which becomes the return
 * value.
 */
package com.telralix.nexus.configuration.application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.configuration.application.ConfigurationModifier;
import org.sonatype.nexus.configuration.model.CPathMappingItem;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.configuration.model.CRepositoryTarget;
import org.sonatype.nexus.configuration.model.CScheduledTask;
import org.sonatype.nexus.configuration.model.Configuration;

/**
 * A {@link ConfigurationModifier} for downgrading to this free edition. Will do its best to remove all references and
 * configuration related to pro-only features.
 */
@Component( role = ConfigurationModifier.class, hint = "ProDowngrader" )
public class ProDowngraderConfigurationModifier
    implements ConfigurationModifier
{
    /**
     * Matched against repository provider hints and also against repository target content
     * classes.
     */
    private static final List<String> TO_BE_REMOVED = Arrays.asList( "P2.Lineup", "Onboarding" );

    public boolean apply( Configuration cfg )
    {
        List<String> removedRepositoryIds = new ArrayList<String>();
        boolean modified = false;

        // Removal goes through the iterator so the list can shrink while it is walked; calling
        // remove on the list itself inside the loop would throw ConcurrentModificationException.
        Iterator<CRepository> it = cfg.getRepositories().iterator();
        while ( it.hasNext() )
        {
            CRepository repo = it.next();
            if ( TO_BE_REMOVED.contains( repo.getProviderHint() ) )
            {
                removedRepositoryIds.add( repo.getId() );
                it.remove();
                modified = true;
            }
        }

        // remove from group repos
        if ( !removedRepositoryIds.isEmpty() )
        {
            // group repos
            for ( CRepository repo : cfg.getRepositories() )
            {
                // Only group repositories carry a member list, so every other provider role is
                // skipped.
                if ( !"org.sonatype.nexus.proxy.repository.GroupRepository".equals( repo.getProviderRole() ) )
                {
                    continue;
                }

                // A group's members are stored in its external configuration as children of
                // memberRepositories, each child's value being a repository id.
                Xpp3Dom dom = (Xpp3Dom) repo.getExternalConfiguration();
                Xpp3Dom memberRepositories = dom.getChild( "memberRepositories" );
                Xpp3Dom[] members = memberRepositories.getChildren();

                // Indexes are walked from the end so removing child i does not shift the ones
                // still to visit; for members [a, b, c] with b removed, index 2 is kept, index 1
                // is removed, and index 0 is unaffected.
                for ( int i = members.length - 1; i >= 0; i-- )
                {
                    if ( removedRepositoryIds.contains( members[i].getValue() ) )
                    {
                        memberRepositories.removeChild( i );
                        modified = true;
                    }
                }
            }
        }

        // schedule tasks
        Iterator<CScheduledTask> it1 = cfg.getTasks().iterator();
        while ( it1.hasNext() )
        {
            CScheduledTask task = it1.next();
            // Tasks are matched on one exact type string, not on TO_BE_REMOVED.
            if ( "PublishP2LineupTask".equals( task.getType() ) )
            {
                it1.remove();
                modified = true;
            }
        }

        // repository targets
        Iterator<CRepositoryTarget> it2 = cfg.getRepositoryTargets().iterator();
        while ( it2.hasNext() )
        {
            CRepositoryTarget target = it2.next();
            if ( TO_BE_REMOVED.contains( target.getContentClass() ) )
            {
                it2.remove();
                modified = true;
            }
        }

        // repo grouping
        if ( !removedRepositoryIds.isEmpty() )
        {
            // removeAll returns true only when at least one id was dropped, so modified is set
            // only on a real change; a mapping left with no repositories is kept.
            for ( CPathMappingItem map : cfg.getRepositoryGrouping().getPathMappings() )
            {
                if ( map.getRepositories().removeAll( removedRepositoryIds ) )
                {
                    modified = true;
                }
            }
        }

        // False means no entry matched any of the rules above.
        return modified;
    }
}
