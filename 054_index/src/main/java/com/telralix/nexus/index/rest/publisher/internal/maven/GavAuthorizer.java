/*
 * Decides whether an action is allowed on the Maven artifact described by a subject string in a
 * given repository. The subject is split into group, artifact, version, classifier and extension.
 * The repository is looked up and adapted to its Maven facet. That repository's layout turns the
 * coordinates into a storage path, which goes to the item authorizer.
 */
package com.telralix.nexus.index.rest.publisher.internal.maven;

import com.google.common.base.Preconditions;

import javax.inject.Inject;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.access.NexusItemAuthorizer;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;

public class GavAuthorizer
{
    private RepositoryRegistry repoRegistry;

    private NexusItemAuthorizer itemAuthorizer;

    @Inject
    GavAuthorizer( RepositoryRegistry repoRegistry, NexusItemAuthorizer itemAuthorizer )
    {
        this.repoRegistry = Preconditions.checkNotNull( repoRegistry );
        this.itemAuthorizer = Preconditions.checkNotNull( itemAuthorizer );
    }

    /**
     * @param subject must be as <code> "app.name#group:artifact:version:classifier:extension"</code>, or
     *            {@link null}
     */
    public boolean checkPriv( String subject, String repositoryId, Action action )
    {
        if ( subject == null )
        {
            return false;
        }

        // Only the text after the first '#' is kept; with no '#', indexOf gives -1, so the whole
        // subject is used, e.g. "app#g:a:1.0:src:jar" becomes "g:a:1.0:src:jar".
        String onlyGav = subject.substring( subject.indexOf( "#" ) + 1 );

        String[] gavParts = onlyGav.split( ":" );

        // split drops trailing empty strings, so an empty classifier and extension ("g:a:1.0::")
        // gives three parts and is refused.
        if ( gavParts.length != 5 )
        {
            return false;
        }

        Gav gav =
            new Gav( gavParts[0], gavParts[1], gavParts[2], gavParts[3], gavParts[4], null, null, null, false, null,
                false, null );

        Repository repository = null;

        try
        {
            repository = repoRegistry.getRepository( repositoryId );
        }
        catch ( NoSuchRepositoryException e1 )
        {
            return false;
        }

        // A repository without a Maven facet has no coordinate layout to map into a path, so
        // access is denied.
        MavenRepository mavenRepository = repository.adaptToFacet( MavenRepository.class );

        if ( mavenRepository == null )
        {
            return false;
        }

        return itemAuthorizer.authorizePath( mavenRepository,
            new ResourceStoreRequest( mavenRepository.getGavCalculator().gavToPath( gav ) ), action );
    }
}
