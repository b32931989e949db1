/*
 * Keeps arbitrary statements about Maven artifacts of one repository as Turtle files stored in
 * that repository under "/.meta". Incoming statements are grouped by subject, and each subject is
 * mapped to an artifact. The artifact's own marshalled statements plus the given ones are then
 * written to that artifact's file. Removing statements reads the file back, drops the given
 * statements and rewrites the file through index, while removing a subject deletes its file.
 * Clearing the whole index is not supported.
 */
package com.telralix.nexus.index.m2.internal;

import com.telralix.index.api.Indexer;
import com.telralix.index.api.IndexerException;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.base.SubjectKnowledge;
import com.telralix.index.base.rdf.RdfParser;
import com.telralix.index.base.rdf.RdfWriter;
import com.telralix.index.maven.MavenModelBuilder;
import com.telralix.index.maven.StatementsMarshaller;
import com.telralix.index.maven.model.Artifact;
import com.telralix.index.maven.model.RepositoryId;
import com.telralix.nexus.index.base.IndexType;
import com.telralix.nexus.index.base.RepositoryIndexerIdentity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.codehaus.plexus.util.IOUtil;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.DefaultStorageFileItem;
import org.sonatype.nexus.proxy.item.PreparedContentLocator;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;

/**
 * Default indexer of custom metadata (that does not actually parse artifact / m2 repository metadata but mostly
 * map and delegate the work to repository facade).
 * 
 */
public class M2CustomMetadataIndexer implements Indexer
{
  
    /**
     * All instances share this type, so identities of these indexers differ only by repository id.
     */
    private static final IndexType CUSTOM_METADATA_INDEX_TYPE = IndexType.indexType( "custom" );
    
    private final Resource m_identity;

    private final MavenRepository m_repository;


    public M2CustomMetadataIndexer( final MavenRepository repository )
    {
        assert repository != null : "Maven repository must be specified (cannot be null)";
        m_repository = repository;
        // The identity combines the repository id with the custom index type; equals and hashCode
        // depend on it alone.
        m_identity = RepositoryIndexerIdentity.indexerIdentity( repository.getId(), CUSTOM_METADATA_INDEX_TYPE );
    }
    
    @Override public Resource identity()
    {
        return m_identity;
    }

    @Override public void dispose()
    {
        // nothing to do really
    }

    @Override public M2CustomMetadataIndexer index( Statement... statements ) throws IndexerException
    {
        // The varargs forms turn their input into a list and defer to the collection forms,
        // keeping null as null so the empty check still applies.
        return index( statements == null ? null : Arrays.asList( statements ) );
    }

    @Override public M2CustomMetadataIndexer index( Collection<? extends Statement> statements ) throws IndexerException
    {
        // Null or empty input writes nothing.
        if ( statements == null || statements.isEmpty() )
        {
            return this;
        }

        // break the statement on subjects
        SubjectKnowledge subjectKnowledge = new SubjectKnowledge( (Collection) statements );
        // Each subject is handled on its own; a subject that is not already an Artifact is built
        // into one for this repository, and that artifact fixes which file is written.
        for ( Resource subject : subjectKnowledge.subjects() )
        {
            // check if this is actually an artifact (maybe it is already an artifact and thus part of artifact
            // schema)
            Artifact artifact = subject instanceof Artifact
                                                ? (Artifact) subject
                                                : MavenModelBuilder.artifact( RepositoryId.repositoryId( m_repository.getId() ), subject );

            // store into the N3 file any additional marshalled statements
            // of this subject as well as the input ones
            try
            {
                Collection<Statement> completeStatements = new ArrayList<Statement>();
                // The file is written from only these two sources, marshalled artifact statements
                // first and the given ones after, so statements stored earlier and not passed
                // again are not carried over.
                completeStatements.addAll( StatementsMarshaller.marshalArtifact( artifact ) );
                completeStatements.addAll( subjectKnowledge.statements( subject ) );
                
                storeStatements( artifact, completeStatements );
            }
            catch ( Exception e )
            {
                // The first failing subject stops the loop; files already written for earlier
                // subjects stay as written.
                throw new IndexerException( String.format( "Cannot store statements about [%s]", subject ), e );
            }
        }

        return this;
    }

    @Override public M2CustomMetadataIndexer remove( Statement... statements ) throws IndexerException
    {
        return remove( statements == null ? null : Arrays.asList( statements ) );
    }

    @Override public M2CustomMetadataIndexer remove( Collection<? extends Statement> statements )
        throws IndexerException
    {
        if ( statements == null || statements.isEmpty() )
        {
            return this;
        }

        // break the statement on subjects
        SubjectKnowledge subjectKnowledge = new SubjectKnowledge( (Collection) statements );
        for ( Resource subject : subjectKnowledge.subjects() )
        {
            // check if this is actually an artifact (maybe it is already an artifact and thus part of artifact
            // schema)
            Artifact artifact = subject instanceof Artifact
                                                ? (Artifact) subject
                                                : MavenModelBuilder.artifact( RepositoryId.repositoryId( m_repository.getId() ), subject );

            // load into memory the statements currently stored
            // and remove the statements to be removed
            try
            {
                // A missing or non-file item raises ItemNotFoundException, which the catch below
                // wraps like any other failure.
                Collection<Statement> existingStatements = new ArrayList<Statement>( retrieveStatements( artifact ) );
                // removeAll relies on Statement equality, so only stored statements equal to a
                // given one are dropped.
                existingStatements.removeAll( statements );

                // re-index with existing statements less the removed ones
                index( existingStatements );
            }
            catch ( Exception e )
            {
                throw new IndexerException( String.format( "Cannot store statements about [%s]", subject ), e );
            }
        }

        return this;
    }

    @Override public M2CustomMetadataIndexer removeAll( Resource... subjects ) throws IndexerException
    {
        return removeAll( subjects == null ? null : Arrays.asList( subjects ) );
    }

    @Override public M2CustomMetadataIndexer removeAll( Collection<Resource> subjects ) throws IndexerException
    {
        if ( subjects == null || subjects.isEmpty() )
        {
            return this;
        }

        // Unlike remove, this deletes the subject's whole file without reading it.
        for ( Resource subject : subjects )
        {
            // check if this is actually an artifact (maybe it is already an artifact and thus part of artifact schema)
            Artifact artifact =
                subject instanceof Artifact
                                            ? (Artifact) subject
                                            : MavenModelBuilder.artifact( RepositoryId.repositoryId( m_repository.getId() ), subject );

            // delete the stored statements of this subject
            try
            {
                // A missing file raises ItemNotFoundException, which is ignored, so removing an
                // unknown subject does nothing.
                removeStatements( artifact );
            }
            catch ( ItemNotFoundException e )
            {
                // nothing to do really
            }
            catch ( Exception e )
            {
                throw new IndexerException( String.format( "Cannot remove statements about [%s]", subject ), e );
            }
        }

        return this;
    }

    @Override public M2CustomMetadataIndexer removeContext( Resource... contexts ) throws IndexerException
    {
        return removeContext( contexts == null ? null : Arrays.asList( contexts ) );
    }

    @Override public M2CustomMetadataIndexer removeContext( Collection<Resource> contexts ) throws IndexerException
    {
        // Contexts are handled as subjects, so the file of each one is deleted.
        return removeAll( contexts );
    }

    @Override public M2CustomMetadataIndexer clear() throws IndexerException
    {
        // There is no bulk removal of every stored file, so callers get
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    
    // ------------------------------------------------------------------------
    // Java
    // ------------------------------------------------------------------------
    
    @Override public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        // Equality spans all Indexer types: any indexer with an equal identity counts as equal,
        // which matches hashCode below.
        if ( !( o instanceof Indexer ) )
        {
            return false;
        }

        Indexer that = (Indexer) o;
        return identity().equals( that.identity() );
    }

    @Override public int hashCode()
    {
        return identity().hashCode();
    }

    @Override public String toString()
    {
        return identity().toString();
    }

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    private void storeStatements( Artifact artifact, Collection<Statement> statements ) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The statements are serialized fully into memory first and then stored as a single Turtle
        // item.
        RdfWriter.toTurtle( statements, baos );

        ByteArrayInputStream bais = new ByteArrayInputStream( baos.toByteArray() );

        DefaultStorageFileItem file = new DefaultStorageFileItem( //
            m_repository, new ResourceStoreRequest( getPath( artifact ) ), //
            true, true, new PreparedContentLocator( bais, "application/x-turtle" ) );

        // The item goes to the artifact's path, so a later call for the same artifact writes to
        // the same place.
        m_repository.storeItem( false, file );
    }

    private Collection<Statement> retrieveStatements( Artifact artifact ) throws Exception
    {
        ResourceStoreRequest request = new ResourceStoreRequest( getPath( artifact ), true, false );
        StorageItem storageItem = m_repository.retrieveItem( false, request );

        // A path that holds a collection or any other non-file item counts as not found.
        if ( !( storageItem instanceof StorageFileItem ) )
        {
            throw new ItemNotFoundException( request, m_repository );
        }

        InputStream is = null;
        try
        {
            is = ( (StorageFileItem) storageItem ).getInputStream();
            return RdfParser.fromTurtle( is, "urn:maven#" );
        }
        finally
        {
            IOUtil.close( is );
        }
    }

    private void removeStatements( Artifact artifact ) throws Exception
    {
        m_repository.deleteItemWithChecksums( false, new ResourceStoreRequest( getPath( artifact ) ) );
    }

    private String getPath( Artifact artifact ) throws Exception
    {
        
        // The metadata file keeps the artifact's coordinates and classifier but appends ".n3" to
        // the extension; the remaining GAV fields are null or false.
        Gav gav = new Gav( 
            artifact.groupId().stringValue(), 
            artifact.artifactId().stringValue(),
            artifact.version().stringValue(),
            artifact.classifier() == null ? null : artifact.classifier().stringValue(),
            artifact.extension().stringValue() + ".n3", null, null, null, false, false, null, false, null );
        
        // The repository's own GAV calculator lays out the path and "/.meta" is put in front; with
        // the Maven 2 layout, group org.a, artifact b, version 1.0 and extension jar give
        // "/.meta/org/a/b/1.0/b-1.0.jar.n3".
        return "/.meta" + m_repository.getGavCalculator().gavToPath( gav );
    }

}
