/*
 * Serializes a Configuration tree to XML with an XmlPull MXSerializer. Each public write sets
 * two-space indentation and newline separators, opens the document with the model's encoding, then
 * descends: writeConfiguration emits the procurementConfiguration root and passes each repository
 * to writeCProcuredRepository, which passes each artifact to writeCProcuredArtifact. Null strings,
 * zero timestamps and empty lists are left out rather than written as empty elements. No state is
 * kept between calls, so one instance can be reused.
 */
package com.telralix.nexus.procurement.persist.model.v1_0_0.io.xpp3;

import com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredRepository;
import com.telralix.nexus.procurement.persist.model.v1_0_0.Configuration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;

import org.codehaus.plexus.util.xml.pull.MXSerializer;
import org.codehaus.plexus.util.xml.pull.XmlSerializer;

public class NexusProcurementXpp3Writer
{
    /**
     * A null namespace makes every element unqualified, so the tags carry no prefix and no xmlns
     * attribute.
     */
    private static final String NAMESPACE = null;

    /**
     * With a Writer the serializer hands over characters only, so modelEncoding appears just in
     * the XML declaration and the Writer's own charset decides the bytes. If the two differ, the
     * declaration will not match the output. The Writer is not closed here.
     */
    public void write( Writer writer, Configuration configuration )
        throws java.io.IOException
    {
        XmlSerializer serializer = new MXSerializer();
        serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-indentation", "  " );
        serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-line-separator", "\n" );
        serializer.setOutput( writer );
        // Passing null as standalone leaves the standalone attribute out of the declaration.
        serializer.startDocument( configuration.getModelEncoding(), null );
        writeConfiguration( configuration, "procurementConfiguration", serializer );
        serializer.endDocument();
    }

    /**
     * With a stream the serializer encodes characters with modelEncoding and puts the same name in
     * the declaration, so the two always agree. The stream is not closed here.
     */
    public void write( OutputStream outStream, Configuration configuration )
        throws java.io.IOException
    {
        XmlSerializer serializer = new MXSerializer();
        serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-indentation", "  " );
        serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-line-separator", "\n" );
        serializer.setOutput( outStream, configuration.getModelEncoding() );
        serializer.startDocument( configuration.getModelEncoding(), null );
        writeConfiguration( configuration, "procurementConfiguration", serializer );
        serializer.endDocument();
    }

    /**
     * Writes the artifact's fields as child elements in a fixed order, from id through
     * resolutionModified. For example, groupId "g", version "1" and every other field unset
     * produces only a groupId element followed by a version element inside the tagName element.
     */
    private void writeCProcuredArtifact( CProcuredArtifact cProcuredArtifact,
                                         String tagName,
                                         XmlSerializer serializer )
        throws java.io.IOException
    {
        serializer.startTag( NAMESPACE, tagName );
        if ( cProcuredArtifact.getId() != null )
        {
            serializer.startTag( NAMESPACE, "id" ).text( cProcuredArtifact.getId() ).endTag( NAMESPACE, "id" );
        }
        if ( cProcuredArtifact.getResolution() != null )
        {
            serializer.startTag( NAMESPACE, "resolution" ).text( cProcuredArtifact.getResolution() ).endTag(
                NAMESPACE, "resolution" );
        }
        if ( cProcuredArtifact.getGroupId() != null )
        {
            serializer.startTag( NAMESPACE, "groupId" ).text( cProcuredArtifact.getGroupId() ).endTag( NAMESPACE,
                "groupId" );
        }
        if ( cProcuredArtifact.getArtifactId() != null )
        {
            serializer.startTag( NAMESPACE, "artifactId" ).text( cProcuredArtifact.getArtifactId() ).endTag( NAMESPACE,
                "artifactId" );
        }
        if ( cProcuredArtifact.getVersion() != null )
        {
            serializer.startTag( NAMESPACE, "version" ).text( cProcuredArtifact.getVersion() ).endTag( NAMESPACE,
                "version" );
        }
        if ( cProcuredArtifact.getResolutionUserId() != null )
        {
            serializer.startTag( NAMESPACE, "resolutionUserId" ).text( cProcuredArtifact.getResolutionUserId() ).endTag(
                NAMESPACE, "resolutionUserId" );
        }
        if ( cProcuredArtifact.getResolutionCreatedBy() != null )
        {
            serializer.startTag( NAMESPACE, "resolutionCreatedBy" ).text( cProcuredArtifact.getResolutionCreatedBy() ).endTag(
                NAMESPACE, "resolutionCreatedBy" );
        }
        // The long is written as its decimal text, so 1500 becomes "1500"; 0 is skipped, which
        // makes a zero timestamp look the same as an unset one.
        if ( cProcuredArtifact.getResolutionCreated() != 0 )
        {
            serializer.startTag( NAMESPACE, "resolutionCreated" ).text(
                String.valueOf( cProcuredArtifact.getResolutionCreated() ) ).endTag( NAMESPACE, "resolutionCreated" );
        }
        if ( cProcuredArtifact.getResolutionModifiedBy() != null )
        {
            serializer.startTag( NAMESPACE, "resolutionModifiedBy" ).text(
                cProcuredArtifact.getResolutionModifiedBy() ).endTag( NAMESPACE, "resolutionModifiedBy" );
        }
        if ( cProcuredArtifact.getResolutionModified() != 0 )
        {
            serializer.startTag( NAMESPACE, "resolutionModified" ).text(
                String.valueOf( cProcuredArtifact.getResolutionModified() ) ).endTag( NAMESPACE, "resolutionModified" );
        }
        serializer.endTag( NAMESPACE, tagName );
    }

    /**
     * Writes repositoryId, targetClassId and targetId first, then the artifacts inside a
     * procuredArtifacts wrapper, so artifacts always come after the scalar fields.
     */
    private void writeCProcuredRepository( CProcuredRepository cProcuredRepository,
                                           String tagName,
                                           XmlSerializer serializer )
        throws java.io.IOException
    {
        serializer.startTag( NAMESPACE, tagName );
        if ( cProcuredRepository.getRepositoryId() != null )
        {
            serializer.startTag( NAMESPACE, "repositoryId" ).text( cProcuredRepository.getRepositoryId() ).endTag(
                NAMESPACE, "repositoryId" );
        }
        if ( cProcuredRepository.getTargetClassId() != null )
        {
            serializer.startTag( NAMESPACE, "targetClassId" ).text( cProcuredRepository.getTargetClassId() ).endTag(
                NAMESPACE, "targetClassId" );
        }
        if ( cProcuredRepository.getTargetId() != null )
        {
            serializer.startTag( NAMESPACE, "targetId" ).text( cProcuredRepository.getTargetId() ).endTag( NAMESPACE,
                "targetId" );
        }
        // getProcuredArtifacts never returns null and creates an empty list when none exists, so
        // writing changes the model as a side effect. The size check alone decides whether to
        // write the wrapper, and an empty list produces none.
        if ( ( cProcuredRepository.getProcuredArtifacts() != null ) &&
            ( cProcuredRepository.getProcuredArtifacts().size() > 0 ) )
        {
            serializer.startTag( NAMESPACE, "procuredArtifacts" );
            // Artifacts are written in list order, each as a procuredArtifact element.
            for ( Iterator iter = cProcuredRepository.getProcuredArtifacts().iterator(); iter.hasNext(); )
            {
                CProcuredArtifact procuredArtifact = (CProcuredArtifact) iter.next();
                writeCProcuredArtifact( procuredArtifact, "procuredArtifact", serializer );
            }
            serializer.endTag( NAMESPACE, "procuredArtifacts" );
        }
        serializer.endTag( NAMESPACE, tagName );
    }

    /**
     * Writes the root element: an optional version, then the repositories in a
     * procuredRepositories wrapper.
     */
    private void writeConfiguration( Configuration configuration, String tagName, XmlSerializer serializer )
        throws java.io.IOException
    {
        serializer.startTag( NAMESPACE, tagName );
        if ( configuration.getVersion() != null )
        {
            serializer.startTag( NAMESPACE, "version" ).text( configuration.getVersion() ).endTag( NAMESPACE,
                "version" );
        }
        // As with artifacts, the getter creates an empty list if none exists, and an empty list
        // produces no wrapper, so an empty Configuration yields just an empty root element.
        if ( ( configuration.getProcuredRepositories() != null ) &&
            ( configuration.getProcuredRepositories().size() > 0 ) )
        {
            serializer.startTag( NAMESPACE, "procuredRepositories" );
            // Repositories are written in list order, each as a procuredRepository element.
            for ( Iterator iter = configuration.getProcuredRepositories().iterator(); iter.hasNext(); )
            {
                CProcuredRepository procuredRepository = (CProcuredRepository) iter.next();
                writeCProcuredRepository( procuredRepository, "procuredRepository", serializer );
            }
            serializer.endTag( NAMESPACE, "procuredRepositories" );
        }
        serializer.endTag( NAMESPACE, tagName );
    }
}
