package com.telralix.nexus.index.m2.internal.rest.search;

import com.telralix.index.api.Searcher;
import com.telralix.index.api.SearcherException;
import com.telralix.index.api.SearcherRegistry;
import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.maven.MavenQuery;
import com.telralix.index.maven.internal.DefaultMavenSearcher;
import com.telralix.index.maven.model.Artifact;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.util.StringUtils;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.access.NexusItemAuthorizer;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.nexus.rest.model.NexusArtifact;
import org.sonatype.nexus.rest.model.SearchResponse;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Base for Maven 2 search endpoints. Subclasses only turn query parameters into conditions. This
 * class runs those conditions against every registered searcher, keeps only readable hits and caps
 * the result size.
 */
public abstract class AbstractM2Search extends AbstractNexusPlexusResource implements PlexusResource {

  /** Threshold to start reporting too many results (that equals with not results). */
  private static final int HIT_LIMIT = 500;

  @Inject private SearcherRegistry m_searcherRegistry;

  @Inject private NexusItemAuthorizer m_nexusItemAuthorizer;

  @Inject private RepositoryRegistry m_repositoryRegistry;

  /** Constructs a new REST resource to handle Maven 2 searches. */
  public AbstractM2Search() {}

  /**
   * Creates a new instance of this REST resource handling Maven 2 searches.
   *
   * @param searcherRegistry The registry holding search providers. Cannot be {@literal null}
   * @param repositoryRegistry The registry holding build repositories. Cannot be {@literal null}
   * @param nexusItemAuthorizer The auth façade to select repositories to search. Cannot be {@literal
   *     null}
   */
  @Inject
  public AbstractM2Search(
      final SearcherRegistry searcherRegistry,
      final RepositoryRegistry repositoryRegistry,
      final NexusItemAuthorizer nexusItemAuthorizer) {
    assert searcherRegistry != null : "Searcher registry must be specified (cannot be null)";
    assert repositoryRegistry != null : "Repository registry must be specified (cannot be null)";
    assert nexusItemAuthorizer != null : "Item authorizer must be specified (cannot be null)";

    m_searcherRegistry = searcherRegistry;
    m_nexusItemAuthorizer = nexusItemAuthorizer;
    m_repositoryRegistry = repositoryRegistry;
  }

  /**
   * Returns the protection descriptor for this resource. Only authenticated users that can "read"
   * the index can access this resource.
   */
  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Requires HTTP basic authentication plus the nexus:index permission on this resource's URI.
    return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:index]");
  }

  @Override
  public Object getPayloadInstance() {
    return null;
  }

  /**
   * Handles a search HTTP GET request.
   *
   * @param context The restlet context. Cannot be {@literal null}
   * @param request The associated restlet request with the GET call. Cannot be {@literal null}
   * @param response The response to be sent back to the GET caller. Cannot be {@literal null}
   * @param variant The variant of the resource. Either 'xml' or 'json'
   */
  @Override
  @GET
  @ResourceMethodSignature(
      queryParams = {
        @QueryParam("p"),
        @QueryParam("t"),
        @QueryParam("v")
      },
      output = SearchResponse.class)
  public SearchResponse get(
      final Context context,
      final Request request,
      final Response response,
      final Variant variant)
      throws ResourceException {
    // collect the recognized params as constraints
    final Form form = request.getResourceRef().getQueryAsForm();

    // everybody gets the same response data type, since the content
    // may differ a lot when errors occur
    final SearchResponse searchResponse = new SearchResponse();
    // A null result means no recognized parameter, and the empty response is returned without
    // querying any searcher.
    final Condition[] conditions = this.buildSearchCondition(form);

    // the form does not have recognized params
    if (conditions == null) {
      return searchResponse;
    }

    // artifacts already reported by an earlier searcher
    final Set<Artifact> reported = new HashSet<Artifact>();

    // query every searcher in the registry
    searchers:
    for (final Searcher searcher : m_searcherRegistry.searchers()) {

      // unify records as searchers can overlap over nexus repositories and groups and search for
      // artifacts too
      final Set<Artifact> artifacts = new HashSet<Artifact>();

      // A SearcherException skips the remaining conditions for this searcher only. Artifacts
      // already collected from earlier conditions are still reported.
      try {
        // construct queries as we want them to match, so use the registry
        // to create one based on the resolved command
        for (final Condition condition : conditions) {
          if (this.getLogger().isDebugEnabled()) {
            this.getLogger().debug(String.format("Searching [%s] for [%s].", searcher, condition));
          }

          // Each condition gets a fresh DefaultMavenSearcher wrapping the same searcher.
          final MavenQuery mavenQuery = new DefaultMavenSearcher(searcher).search(condition);
          artifacts.addAll(mavenQuery.artifacts());
        }
      } catch (final SearcherException ignore) {
        // catches maven 2 repository search exclusion
        this.getLogger()
            .debug(
                String.format(
                    "Could not perform search on [%s]. Searcher skipped. Reason: %s",
                    searcher, ignore.getMessage()));
      }

      // The set is per searcher. The same artifact found under several conditions is reported
      // once, and identical hits from two searchers are reported by the first searcher only.
      for (final Artifact artifact : artifacts) {
        if (!reported.add(artifact)) {
          continue;
        }
        boolean authorized = false;

        // Repository and path come from the artifact itself, so each hit is checked against its
        // own repository.
        try {
          // only artifacts the user may read are reported; unknown repositories are not authorized
          authorized =
              m_nexusItemAuthorizer.authorizePath(
                  m_repositoryRegistry.getRepository(artifact.repositoryId().stringValue()),
                  new ResourceStoreRequest(artifact.path().stringValue()),
                  Action.read);
        } catch (NoSuchRepositoryException e) {
          authorized = false;
        }

        if (authorized) {
          searchResponse.addData(this.asNexusArtifact(request, artifact, searcher.description()));
        }

        // The limit is strict: 500 hits are accepted and the 501st sets the flag, empties the data
        // and resets the count to 0. The break ends the search over all searchers.
        if (searchResponse.getData().size() > HIT_LIMIT) {
          searchResponse.setTooManyResults(true);
          // cleanup potential hits already found
          searchResponse.getData().clear();
          searchResponse.setCount(0);

          break searchers;
        }

        // The count follows the data size after each artifact, and after a reset it stays 0.
        searchResponse.setCount(searchResponse.getData().size());
      }
    }

    // build up the payload and send it back
    return searchResponse;
  }

  @Override
  public String toString() {
    return String.format("REST resource handling [%s]", this.getResourceUri());
  }

  /**
   * Parses a set of search conditions out of a request Form. Should convert the search
   * parameters to conditions, and the {@link SearcherRegistry} should match the conditions to the
   * actual sources.
   *
   * @param form The form where search parameters can be found.
   * @return The constructed conditions to search for artifacts. Can be {@literal null}.
   * @throws ResourceException Indicates invalid search parameters passed to this endpoint.
   */
  protected abstract Condition[] buildSearchCondition(Form form) throws ResourceException;

  /**
   * Transforms the {@link Artifact} from the search response to a XML serializable representation.
   * See {@link #createArtifactLink(Request,NexusArtifact)} &
   * {@link #createPomLink(Request,NexusArtifact)}.
   *
   * @param request The associated restlet request. Cannot be {@literal null}.
   * @param artifact The artifact index descriptor to be converted to XML. Cannot be {@literal null}.
   * @param source The search provider who returned with the result.
   * @return The TData to be sent back to the client. Cannot be {@literal null}.
   * @see SearchResponse
   * @see NexusArtifact
   */
  private NexusArtifact asNexusArtifact(
      final Request request, final Artifact artifact, final String source) {
    // Classifier and extension stay unset when the artifact lacks them. Packaging is copied from
    // the extension.
    final NexusArtifact nexusArtifact = new NexusArtifact();

    nexusArtifact.setRepoId(artifact.repositoryId().stringValue());
    nexusArtifact.setContextId(source);
    nexusArtifact.setGroupId(artifact.groupId().stringValue());
    nexusArtifact.setArtifactId(artifact.artifactId().stringValue());
    nexusArtifact.setVersion(artifact.version().stringValue());

    if (artifact.classifier() != null) {
      nexusArtifact.setClassifier(artifact.classifier().stringValue());
    }

    if (artifact.extension() != null) {
      nexusArtifact.setExtension(artifact.extension().stringValue());
      nexusArtifact.setPackaging(artifact.extension().stringValue());
    }

    // Links are read from the populated NexusArtifact, so they must be built after every field is
    // set.
    nexusArtifact.setArtifactLink(this.createArtifactLink(request, nexusArtifact));
    nexusArtifact.setPomLink(this.createPomLink(request, nexusArtifact));

    return nexusArtifact;
  }

  /**
   * Builds the link to download the artifact.
   *
   * @param request The associated restlet request. Cannot be {@literal null}.
   * @param nexusArtifact The artifact TData with details to be encoded in the link. Cannot be
   *     {@literal null}.
   * @return The URL to download the artifact, or an empty string if the artifact has no packaging
   *     or is a POM. Never {@literal null}.
   */
  protected String createArtifactLink(final Request request, final NexusArtifact nexusArtifact) {
    // Example: repository releases, org.example:demo:1.0, extension jar, classifier sources gives
    // base?r=releases&g=org.example&a=demo&v=1.0&p=jar&c=sources. Packaging pom or empty gives "".
    // Values are appended as they are.
    if (!StringUtils.isEmpty(nexusArtifact.getPackaging())
        && !"pom".equals(nexusArtifact.getPackaging())) {
      final StringBuilder link =
          new StringBuilder()
              .append(this.createRedirectBaseRef(request).toString())
              .append("?r=")
              .append(nexusArtifact.getRepoId())
              .append("&g=")
              .append(nexusArtifact.getGroupId())
              .append("&a=")
              .append(nexusArtifact.getArtifactId())
              .append("&v=")
              .append(nexusArtifact.getVersion())
              .append("&p=")
              .append(nexusArtifact.getPackaging());

      if (StringUtils.isNotBlank(nexusArtifact.getClassifier())) {
        link.append("&c=").append(nexusArtifact.getClassifier());
      }

      return link.toString();
    }

    return "";
  }

  /**
   * Builds the link to download the POM file for the artifact.
   *
   * @param request The related Restlet request. Cannot be {@literal null}.
   * @param nexusArtifact The transport artifact data that should contain details to be stored in
   *     the URL. Cannot be {@literal null}.
   * @return The URL to download the POM file for the artifact, or an empty string if the artifact
   *     has a classifier. Never {@literal null}.
   */
  protected String createPomLink(final Request request, final NexusArtifact nexusArtifact) {
    // Any non-empty classifier yields "". Otherwise the link matches the artifact link with p=pom
    // and no c parameter.
    if (StringUtils.isNotEmpty(nexusArtifact.getClassifier())) {
      return "";
    }

    final StringBuilder link =
        new StringBuilder()
            .append(this.createRedirectBaseRef(request).toString())
            .append("?r=")
            .append(nexusArtifact.getRepoId())
            .append("&g=")
            .append(nexusArtifact.getGroupId())
            .append("&a=")
            .append(nexusArtifact.getArtifactId())
            .append("&v=")
            .append(nexusArtifact.getVersion())
            .append("&p=pom");

    return link.toString();
  }
}
