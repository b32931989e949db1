/*
 * Parses the whole input into an Xpp3Dom tree and copies it into a model 1.0.0 Configuration in a
 * single pass: each element under procuredRepositories becomes a repository, and each element
 * under that repository's procuredArtifacts becomes an artifact. The root element's name is not
 * checked, so any root whose children match is read. Every field is set even when its element is
 * absent, so missing text becomes null and missing numbers become 0.
 */
package com.telralix.nexus.procurement.persist.model.v1_0_0.io.xpp3;

import com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredRepository;
import com.telralix.nexus.procurement.persist.model.v1_0_0.Configuration;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Reads a procurement configuration of model 1.0.0, as its NexusProcurementXpp3Writer writes it.
 */
public class NexusProcurementXpp3Reader
{
    public Configuration read( Reader reader )
        throws IOException, XmlPullParserException
    {
        final Xpp3Dom root = Xpp3DomBuilder.build( reader );
        final Configuration configuration = new Configuration();
        // This runs even when the element is absent, in which case the version is set to null.
        configuration.setVersion( text( root, "version" ) );
        for ( Xpp3Dom repoDom : children( root, "procuredRepositories" ) )
        {
            final CProcuredRepository repo = new CProcuredRepository();
            repo.setRepositoryId( text( repoDom, "repositoryId" ) );
            repo.setTargetClassId( text( repoDom, "targetClassId" ) );
            repo.setTargetId( text( repoDom, "targetId" ) );
            for ( Xpp3Dom artDom : children( repoDom, "procuredArtifacts" ) )
            {
                final CProcuredArtifact art = new CProcuredArtifact();
                art.setId( text( artDom, "id" ) );
                // Model 1.0.0 keeps the resolution as a single text field next to a resolution
                // user id, and both are read as plain strings.
                art.setResolution( text( artDom, "resolution" ) );
                art.setGroupId( text( artDom, "groupId" ) );
                art.setArtifactId( text( artDom, "artifactId" ) );
                art.setVersion( text( artDom, "version" ) );
                art.setResolutionUserId( text( artDom, "resolutionUserId" ) );
                art.setResolutionCreatedBy( text( artDom, "resolutionCreatedBy" ) );
                // A timestamp absent from the document reads as 0, while a malformed one throws
                // NumberFormatException out of read.
                art.setResolutionCreated( number( artDom, "resolutionCreated" ) );
                art.setResolutionModifiedBy( text( artDom, "resolutionModifiedBy" ) );
                art.setResolutionModified( number( artDom, "resolutionModified" ) );
                repo.addProcuredArtifact( art );
            }
            configuration.addProcuredRepository( repo );
        }
        return configuration;
    }

    private static Xpp3Dom[] children( Xpp3Dom dom, String wrapper )
    {
        final Xpp3Dom list = dom.getChild( wrapper );
        // A missing wrapper gives an empty array, so a document without repositories adds none
        // instead of failing.
        return list == null ? new Xpp3Dom[0] : list.getChildren();
    }

    private static String text( Xpp3Dom dom, String name )
    {
        final Xpp3Dom child = dom.getChild( name );
        return child == null ? null : child.getValue();
    }

    private static long number( Xpp3Dom dom, String name )
    {
        final String text = text( dom, name );
        return text == null ? 0L : Long.parseLong( text.trim() );
    }
}
