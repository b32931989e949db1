/*
 * Serves a REST endpoint that reads and writes key/value metadata attached to a subject within a
 * repository. GET and POST both check the licensed feature first, read the repository and subject
 * from request attributes, and decode the subject when it consists only of Base64 characters. GET
 * finds the repository's searcher, falling back to the members of a group that has no searcher,
 * and turns the found statements into CustomMetadata. POST turns the payload into statements about
 * the subject and passes them to the custom-metadata indexer of the repository's NexusIndexer.
 * Entries in the user namespace are returned as editable; all others are returned read-only and
 * are skipped when writing.
 */
package com.telralix.nexus.index.rest.publisher.internal;

import com.telralix.index.api.Indexer;
import com.telralix.index.api.IndexerException;
import com.telralix.index.api.IndexerRegistry;
import com.telralix.index.api.Query;
import com.telralix.index.api.Searcher;
import com.telralix.index.api.SearcherException;
import com.telralix.index.api.SearcherRegistry;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.api.model.URI;
import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.base.ModelBuilder;
import com.telralix.index.base.QueryBuilder;
import com.telralix.index.base.UriValidator;
import com.telralix.nexus.index.base.NexusIndexer;
import com.telralix.nexus.index.base.RepositoryIndexerIdentity;
import com.telralix.nexus.index.base.RepositorySearcherIdentity;
import com.telralix.nexus.index.rest.model.CustomMetadata;
import com.telralix.nexus.index.rest.model.CustomMetadataProtocol;
import com.telralix.nexus.index.rest.model.CustomMetadataRequest;
import com.telralix.nexus.index.rest.model.CustomMetadataResponse;
import com.telralix.nexus.index.rest.model.IndexProtocol;
import com.telralix.nexus.index.rest.publisher.internal.maven.GavAuthorizer;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.components.cipher.Base64;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.xstream.AliasingListConverter;

/**
 * When the no-arg constructor is used, the container fills the injected fields; the other
 * constructor sets the same fields directly.
 */
@Named
@Singleton
@Path("/index/custom_metadata/{repository}/{subject}")
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class CustomMetadataPlexusResource extends AbstractNexusPlexusResource implements PlexusResource {

	@Inject
	private IndexerRegistry m_indexerRegistry;

	@Inject
	private SearcherRegistry m_searcherRegistry;

	@Inject
	protected ProductLicenseManager licenseManager;

	// verifyLicenseAndFeature must accept this feature before either handler does any work; a
	// licensing failure becomes HTTP 402.
	@Inject
	@Named("CustomMetadata")
	private Feature feature;

	// Looks up repositories by id; read and create permission on the subject is checked separately
	// through gavAuthorizer.
	@Inject
	private RepositoryRegistry unprotectedRepositoryRegistry;
	
	@Inject
	private GavAuthorizer gavAuthorizer;

	public CustomMetadataPlexusResource() {
		super();
		// Marks the resource as modifiable, so that the POST handler can be reached as well as
		// GET.
		setModifiable(true);
	}

	public CustomMetadataPlexusResource(IndexerRegistry indexerRegistry, SearcherRegistry searcherRegistry,
			ProductLicenseManager licenseManager, Feature feature, RepositoryRegistry repositoryRegistry, GavAuthorizer gavAuthorizer) {
		super();

		assert indexerRegistry != null : "Indexer registry must be provided (cannot be null)";
		assert searcherRegistry != null : "Searcher registry must be provided (cannot be null)";
		assert licenseManager != null : "License manager registry must be provided (cannot be null)";
		assert feature != null : "Plexus feature registry must be provided (cannot be null)";
		assert repositoryRegistry != null : "Repository registry must be provided (cannot be null)";

		this.m_indexerRegistry = indexerRegistry;
		this.m_searcherRegistry = searcherRegistry;
		this.licenseManager = licenseManager;
		this.feature = feature;
		this.unprotectedRepositoryRegistry = repositoryRegistry;
		this.gavAuthorizer = gavAuthorizer;
		setModifiable(true);
	}

	@Override
	public String getResourceUri() {
		return CustomMetadataProtocol.uriTemplate();
	}

	// The wildcard pattern covers every repository and subject, and requires basic authentication
	// plus the nexus:index permission.
	public PathProtectionDescriptor getResourceProtection() {
		return new PathProtectionDescriptor(CustomMetadataProtocol.protectionUriTemplate(), "authcBasic,perms[nexus:index]");
	}

	/*
	 * Prepares payload instance to be used when data are send to remote repository
	 */
	@Override
	public CustomMetadataRequest getPayloadInstance() {
		// Empty request that the framework fills from the request body before post receives it.
		return CustomMetadataRequest.empty();
	}

	@Override
	public void configureXStream(XStream xstream) {
		super.configureXStream(xstream);
		xstream.processAnnotations(CustomMetadataProtocol.serializables());

		// Each element of the data list in requests and responses is serialized under the alias
		// customMetadata.
		xstream.registerLocalConverter(CustomMetadataRequest.class, "data", new AliasingListConverter(CustomMetadata.class, "customMetadata"));
		xstream.registerLocalConverter(CustomMetadataResponse.class, "data", new AliasingListConverter(CustomMetadata.class, "customMetadata"));
	}

	@Override
	@GET
	@ResourceMethodSignature(pathParams = { @PathParam("repository"), @PathParam("subject") }, output = CustomMetadataResponse.class)
	public CustomMetadataResponse get(Context context, Request request, Response response, Variant variant) throws ResourceException {
		try {
			licenseManager.verifyLicenseAndFeature(feature);
		} catch (LicensingException e) {
			throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage());
		}

		// Read through IndexProtocol, whose attribute name is the same "REPOSITORY" string that
		// CustomMetadataProtocol uses.
		String repositoryId = (String) request.getAttributes().get(IndexProtocol.repositoryAttribute());

		if (repositoryId == null) {
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Repository must be specified");
		}

		String subject = (String) request.getAttributes().get(CustomMetadataProtocol.subjectAttribute());

		if (subject == null) {
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Subject must be specified");
		}

		// The subject is decoded only when every byte is a Base64 character; a subject containing
		// ':' or '.' is used as sent.
		if (Base64.isArrayByteBase64(subject.getBytes()))
			subject = new String(Base64.decodeBase64(subject.getBytes()));

		return search(repositoryId, subject);
	}

	// Returns an empty list when the repository is not a Maven repository or has neither a
	// searcher nor a group facet. A group without a searcher gets its members' results merged.
	// Otherwise, after a read check, the searcher is queried for statements about the subject.
	private CustomMetadataResponse search(String repositoryId, String subject) throws ResourceException {
		Repository repo = null;

		
		// A null searcher sends control to the group branch below.
		Searcher searcher = m_searcherRegistry.searcher(RepositorySearcherIdentity.searcherIdentity(repositoryId));
		try {
			// An unknown id is reported as 400, which also aborts a group search when any member
			// id is unknown.
			repo = unprotectedRepositoryRegistry.getRepository(repositoryId);
		} catch (NoSuchRepositoryException e) {
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e);
		}
		
		if (repo == null)
			return new CustomMetadataResponse(toMetadata(Collections.<Statement> emptyList()));
		
		MavenRepository mavenRepo = repo.adaptToFacet(MavenRepository.class);
		

		// A non-Maven repository that has a searcher yields no metadata.
		if (searcher != null && mavenRepo == null)
			return new CustomMetadataResponse(toMetadata(Collections.<Statement> emptyList()));
		
		if (searcher == null) {
			// a group has no searcher of its own, so collect the metadata of its members
			GroupRepository group = repo.adaptToFacet(GroupRepository.class);
			if (group != null) {
				List<CustomMetadata> data = new ArrayList<>();
				List<String> members = group.getMemberRepositoryIds();
				for (String memberId : members) {
					// Recursion applies the same rules to each member, including the read check,
					// so a forbidden member fails the whole group request; nested groups recurse
					// further.
					data.addAll(search(memberId, subject).data);
				}
				
				return new CustomMetadataResponse(data);
			}
			
			// The repository has neither a searcher nor a group facet, so no metadata is returned.
			return new CustomMetadataResponse(toMetadata(Collections.<Statement> emptyList()));
		}
		
		// Reached only once a searcher exists; read permission on the subject in this repository
		// is required, otherwise the request gets 403.
		if (!gavAuthorizer.checkPriv(subject, repositoryId, Action.read))
			throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN);
		

		try {
			// Asks for every statement about this subject resource; toMetadata then splits them
			// into editable and read-only entries.
			Condition condition = QueryBuilder.about(ModelBuilder.resource(subject));
			Query query = searcher.search(condition);
			Collection<Statement> statements = query.statements();
			List<CustomMetadata> metadata = toMetadata(statements);
			return new CustomMetadataResponse(metadata);
		} catch (SearcherException e) {
			throw new ResourceException(e);
		}
	}

	@POST
	@ResourceMethodSignature(pathParams = { @PathParam("repository"), @PathParam("subject") }, input = CustomMetadataRequest.class)
	public Object post(Context context, Request request, Response response, Object payload) throws ResourceException {

		try {
			licenseManager.verifyLicenseAndFeature(feature);
		} catch (LicensingException e) {
			throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage());
		}

		assert payload != null : "Payload must be present (cannot be null)";
		assert payload instanceof CustomMetadataRequest : "Payload must be of type " + CustomMetadataRequest.class.getName();
		// The cast relies on getPayloadInstance having supplied a CustomMetadataRequest.
		CustomMetadataRequest customMetadataRequest = (CustomMetadataRequest) payload;

		String repositoryId = (String) request.getAttributes().get(IndexProtocol.repositoryAttribute());

		if (repositoryId == null) {
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Repository must be specified");
		}

		String subject = (String) request.getAttributes().get(CustomMetadataProtocol.subjectAttribute());

		if (subject == null) {
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Subject must be specified");
		}

		if (Base64.isArrayByteBase64(subject.getBytes()))
			subject = new String(Base64.decodeBase64(subject.getBytes()));

		// Writing needs create permission on the subject. There is no group expansion here, so the
		// id must name a repository that has its own indexer.
		if (!gavAuthorizer.checkPriv(subject, repositoryId, Action.create))
			throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN);
		
		
		Resource about = ModelBuilder.resource(subject);

		Indexer indexer = m_indexerRegistry.indexer(RepositoryIndexerIdentity.indexerIdentity(repositoryId));

		// Only a NexusIndexer provides the separate custom-metadata indexer; a missing indexer or
		// one of another type gives 404.
		if (indexer == null || !(indexer instanceof NexusIndexer)) {
			throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, String.format("Custom metadata indexing not supported for repository [%s]", repositoryId));
		}
		
		Indexer customMetadataIndexer = ((NexusIndexer) indexer).customMetadataIndexer();
		try {
			
			// An empty result, including one where every entry was read-only, removes all
			// statements about the subject instead of indexing nothing.
			Collection<Statement> statements = toStatements(about, customMetadataRequest);
			if (statements == null || statements.isEmpty()) {
				customMetadataIndexer.removeAll(about);
			} else {
				customMetadataIndexer.index(statements);
			}
			// Returning null means success with no response body.
			return null;
		} catch (IndexerException e) {
			throw new ResourceException(e);
		} catch (AssertionError e) {
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
	}

	@Override
	public String toString() {
		return String.format("REST resource handling [%s]", getResourceUri());
	}

	// Builds one statement per writable entry, using the subject as resource, namespace plus key
	// as predicate and the value as a literal. A null or blank namespace falls back to
	// "urn:nexus/user#", so namespace "", key "owner" gives a predicate with that namespace and
	// local name owner.
	private Collection<Statement> toStatements(Resource about, CustomMetadataRequest customMetadataRequest) {
		Collection<Statement> statements = new ArrayList<>();

		// data is iterated without a null check, so the payload must carry a list.
		for (CustomMetadata metadata : customMetadataRequest.data) {

			if (!metadata.readOnly) { //ignore readonly metadata
				String namespace = "urn:nexus/user#";
				if (metadata.namespace != null && metadata.namespace.trim().length() > 0) {
					namespace = metadata.namespace;
				}
				UriValidator.assertLocalNameValid("Key", metadata.key);
				statements.add(ModelBuilder.statement(about, ModelBuilder.predicate(namespace, metadata.key), ModelBuilder.literal(metadata.value)));
			}
		}

		return statements;
	}

	// Entries whose predicate namespace equals "urn:nexus/user#", ignoring case, are returned as
	// editable; any other namespace gives read-only entries, which toStatements skips on a later
	// POST. The value is the literal's string form.
	private List<CustomMetadata> toMetadata(Collection<Statement> statements) {
		List<CustomMetadata> metadata = new ArrayList<>();
		for (Statement statement : statements) {
			URI predicate = statement.predicate();
			if ("urn:nexus/user#".equalsIgnoreCase(predicate.namespace())) {
				metadata.add(CustomMetadata.customMetadata(predicate.namespace(), predicate.localName(), statement.value().stringValue()));
			} else {
				metadata.add(CustomMetadata.readOnlyCustomMetadata(predicate.namespace(), predicate.localName(), statement.value().stringValue()));
			}
			
		}
		return metadata;
	}

}
