/*
 * Stores and fetches custom metadata about a subject string on a remote publisher, using JSON over
 * HTTP. index posts a CustomMetadataRequest and retrieve issues a GET, and both target the same
 * URL: the normalized base URI resolved against a path built from the repository id and the Base64
 * form of the subject. One XStream, configured in the constructor, writes requests and reads
 * responses. Every HTTP exchange goes through the package-private post or handle methods.
 */
package com.telralix.nexus.index.rest.consumer;

import com.telralix.index.api.IndexerException;
import com.telralix.index.api.SearcherException;
import com.telralix.nexus.index.rest.model.CustomMetadata;
import com.telralix.nexus.index.rest.model.CustomMetadataProtocol;
import com.telralix.nexus.index.rest.model.CustomMetadataRequest;
import com.telralix.nexus.index.rest.model.CustomMetadataResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.restlet.Client;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.sonatype.plexus.components.cipher.Base64;
import org.sonatype.plexus.rest.representation.XStreamRepresentation;
import org.sonatype.plexus.rest.xstream.json.JsonOrgHierarchicalStreamDriver;

/**
 * Consumer of a custom metadata publisher. Used as a client watching a REST resource and converting the returned JSON
 * payload to a java model.
 * 
 */
public class CustomMetadataConsumer
{
    private final URI m_publisherBaseUri;

    private final String m_repositoryId;

    /**
     * Shared by index and retrieve and fully configured before either can run, so its setup must
     * stay in the constructor.
     */
    private final XStream m_xStream;

    /**
     * The asserts only check when assertions are enabled; otherwise a null base URI only fails
     * later, when index or retrieve calls normalize on it.
     */
    public CustomMetadataConsumer( final URI publisherBaseUri, final String repositoryId )
    {
        assert publisherBaseUri != null : "Publisher base URI must be provided (cannot be null)";
        assert repositoryId != null : "Repository id must be provided (cannot be null)";
        m_publisherBaseUri = publisherBaseUri;
        m_repositoryId = repositoryId;
        m_xStream = new XStream( new JsonOrgHierarchicalStreamDriver() );
        // Without reference tracking, an object reached twice is written out in full both times
        // instead of as a back-reference.
        m_xStream.setMode( XStream.NO_REFERENCES );
        // Default security limits which types may be read back, and the wildcard then admits the
        // two package trees, subpackages included, that hold the metadata model.
        XStream.setupDefaultSecurity( m_xStream );
        m_xStream.allowTypesByWildcard( new String[] { "com.telralix.index.**", "com.telralix.nexus.index.rest.model.**" } );
        m_xStream.processAnnotations( CustomMetadataProtocol.serializables() );
        // Each item of CustomMetadataResponse.data is read as CustomMetadata whatever its element
        // name, so the JSON items need no type hint.
        m_xStream.registerLocalConverter( CustomMetadataResponse.class, "data",
            new CollectionConverter( m_xStream.getMapper() )
            {
                protected Object readItem( final HierarchicalStreamReader reader,
                                           final UnmarshallingContext context,
                                           final Object current )
                {
                    return context.convertAnother( current, CustomMetadata.class );
                }
            } );
    }

    /**
     * A null array is passed on as a null collection rather than short-circuited, and an empty
     * array is still posted as an empty list.
     */
    public CustomMetadataConsumer index( final String about, final CustomMetadata... metadata )
        throws IndexerException
    {
        return this.index( about, metadata == null ? null : Arrays.asList( metadata ) );
    }

    /**
     * A null about fails with NullPointerException at getBytes. The bytes come from the platform
     * default charset before Base64 encoding, so "abc" becomes "YWJj" in the path.
     */
    public CustomMetadataConsumer index( final String about, final Collection<CustomMetadata> metadata )
        throws IndexerException
    {
        // Prepare the data
        final Client client = new Client( Protocol.HTTP );
        // No text is given because this representation only writes; its payload is set on the next
        // line.
        final XStreamRepresentation representation =
            new XStreamRepresentation( m_xStream, null, MediaType.APPLICATION_JSON );
        representation.setPayload( new CustomMetadataRequest( metadata ) );
        final Reference reference =
            new Reference( new Reference( m_publisherBaseUri.normalize().toASCIIString() ),
                CustomMetadataProtocol.uri( m_repositoryId, new String( Base64.encodeBase64( about.getBytes() ) ) ) )
                .getTargetRef();
        // Post it
        final Response response = this.post( client, reference, representation );
        // Only client and server error statuses throw; any other status returns normally without
        // the body being read.
        if ( response.getStatus().isError() )
        {
            throw new IndexerException( response.getStatus().toString() );
        }
        return this;
    }

    public Collection<CustomMetadata> retrieve( final String about )
        throws SearcherException
    {
        // Prepare the data
        final Client client = new Client( Protocol.HTTP );
        final Reference reference =
            new Reference( new Reference( m_publisherBaseUri.normalize().toASCIIString() ),
                CustomMetadataProtocol.uri( m_repositoryId, new String( Base64.encodeBase64( about.getBytes() ) ) ) )
                .getTargetRef();
        // The resource reference, GET method and JSON Accept preference are set by hand because
        // handle takes a complete Request.
        final Request request = new Request();
        request.setResourceRef( reference );
        request.setMethod( Method.GET );
        request.getClientInfo().getAcceptedMediaTypes().add( new Preference( MediaType.APPLICATION_JSON ) );
        // Get the response
        final Response response = this.handle( client, request );
        // Error statuses are reported as SearcherException with the status text, not as an empty
        // result.
        if ( response.getStatus().isError() )
        {
            throw new SearcherException( response.getStatus().toString() );
        }
        // Non-error statuses that are not success, such as redirects, and successful replies
        // without a body, such as 204, both yield an empty list.
        if ( !response.getStatus().isSuccess() || !response.isEntityAvailable() )
        {
            return Collections.emptyList();
        }
        // Get the metadata
        final CustomMetadataResponse cmResponse = new CustomMetadataResponse();
        try
        {
            final XStreamRepresentation responseRepresentation =
                new XStreamRepresentation( m_xStream, response.getEntity().getText(), MediaType.APPLICATION_JSON );
            // Fills cmResponse in place; reading the entity text can raise IOException, which is
            // wrapped in SearcherException.
            responseRepresentation.getPayload( cmResponse );
        }
        catch ( final IOException e )
        {
            throw new SearcherException( e );
        }
        final Collection<CustomMetadata> metadata = cmResponse.data;
        // A missing or empty data field gives an immutable empty list; otherwise the caller gets a
        // read-only view of the parsed collection.
        if ( metadata == null || metadata.isEmpty() )
        {
            return Collections.emptyList();
        }
        else
        {
            return Collections.unmodifiableCollection( metadata );
        }
    }

    Response post( final Client client, final Reference reference, final XStreamRepresentation representation )
    {
        return client.post( reference, representation );
    }

    Response handle( final Client client, final Request request )
    {
        return client.handle( request );
    }
}
