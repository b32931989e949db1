package com.telralix.nexus.index.m2.internal.rest.search;

import com.telralix.index.api.Searcher;
import com.telralix.index.api.SearcherException;
import com.telralix.index.api.SearcherRegistry;
import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.maven.MavenQuery;
import com.telralix.index.maven.internal.DefaultMavenSearcher;
import com.telralix.index.maven.model.Artifact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.access.NexusItemAuthorizer;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.HostedRepository;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryKind;
import org.sonatype.nexus.proxy.repository.ShadowRepository;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.nexus.rest.model.NexusNGArtifact;
import org.sonatype.nexus.rest.model.NexusNGArtifactHit;
import org.sonatype.nexus.rest.model.NexusNGArtifactLink;
import org.sonatype.nexus.rest.model.NexusNGRepositoryDetail;
import org.sonatype.nexus.rest.model.SearchNGResponse;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Search resource that groups results by groupId, artifactId and base version. Each group carries
 * per-repository hits, and the response holds one detail entry per repository.
 */
public abstract class AbstractNGM2Search extends AbstractNexusPlexusResource implements PlexusResource {

  /** Threshold to start reporting too many results (that equals with not results). */
  private static final int HIT_LIMIT = 500;

  @Inject private SearcherRegistry m_searcherRegistry;

  @Inject private NexusItemAuthorizer m_nexusItemAuthorizer;

  @Inject private RepositoryRegistry m_repositoryRegistry;

  /** Constructs a new REST resource to handle Maven 2 searches. */
  public AbstractNGM2Search() {}

  /**
   * Creates a new instance of this REST resource handling Maven 2 searches.
   *
   * @param searcherRegistry The registry holding search providers. Cannot be {@literal null}
   * @param repositoryRegistry The registry holding build repositories. Cannot be {@literal null}
   * @param nexusItemAuthorizer The auth façade to select repositories to search. Cannot be {@literal
   *     null}
   */
  @Inject
  public AbstractNGM2Search(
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
      output = SearchNGResponse.class)
  public SearchNGResponse get(
      final Context context,
      final Request request,
      final Response response,
      final Variant variant)
      throws ResourceException {
    // collect the recognized params as constraints
    final Form form = request.getResourceRef().getQueryAsForm();

    // everybody gets the same response data type, since the content
    // may differ a lot when errors occur
    final SearchNGResponse searchResponse = new SearchNGResponse();
    // Flags are set explicitly so that even the early return for unrecognized parameters carries
    // defined values.
    searchResponse.setTooManyResults(false);
    searchResponse.setCollapsed(false);
    searchResponse.setFrom(-1);

    final Condition[] conditions = this.buildSearchCondition(form);

    // the form does not have recognized params
    if (conditions == null) {
      return searchResponse;
    }

    // Each searcher's authorized artifacts are grouped in a separate repack call. The same
    // coordinates found by two searchers therefore appear as two entries.
    for (final Searcher searcher : m_searcherRegistry.searchers()) {

      // unify records as searchers can overlap over nexus repositories and groups and search for
      // artifacts too
      final Set<Artifact> artifacts = new HashSet<Artifact>();

      try {
        // construct queries as we want them to match, so use the registry
        // to create one based on the resolved command
        for (final Condition condition : conditions) {
          if (this.getLogger().isDebugEnabled()) {
            this.getLogger().debug(String.format("Searching [%s] for [%s].", searcher, condition));
          }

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

      // drop the artifacts the user is not authorized to read
      for (final Iterator<Artifact> aiter = artifacts.iterator(); aiter.hasNext(); ) {
        final Artifact artifact = aiter.next();
        boolean authorized = false;

        try {
          // unknown repositories are not authorized
          authorized =
              m_nexusItemAuthorizer.authorizePath(
                  m_repositoryRegistry.getRepository(artifact.repositoryId().stringValue()),
                  new ResourceStoreRequest(artifact.path().stringValue()),
                  Action.read);
        } catch (NoSuchRepositoryException e) {
          authorized = false;
        }
        // Removal must go through the iterator. Removing from the set directly while iterating
        // would throw ConcurrentModificationException.
        if (!authorized) {
          aiter.remove();
        }
      }

      // check the artifact overflow threshold
      if (searchResponse.getData().size() + artifacts.size() > HIT_LIMIT) {
        // The check counts grouped entries from earlier searchers plus this searcher's batch before
        // it is added. Past 500 the data is emptied and the remaining searchers are skipped.
        searchResponse.setTooManyResults(true);
        // cleanup potential hits already found
        searchResponse.getData().clear();
        searchResponse.setCount(0);

        // if we hit this threshold in any moment, we just go forth and return
        return searchResponse;
      }

      // repackage the response, unify the artifacts hits and provide the repository details
      try {
        // An unknown repository during repacking becomes a 400 response.
        repackIteratorSearchResponse(request, searchResponse, artifacts);
      } catch (NoSuchRepositoryException e) {
        throw new ResourceException(
            Status.CLIENT_ERROR_BAD_REQUEST, "Repository to be searched does not exists!", e);
      }
    }

    // build up the payload and send it back
    return searchResponse;
  }

  /**
   * Merges one batch into the response. Count and totalCount both grow by the raw artifact count,
   * not by the number of grouped entries. Example: 3 artifacts collapsing into 1 entry add 3 to
   * each.
   */
  protected void repackIteratorSearchResponse(
      final Request request, final SearchNGResponse response, final Set<Artifact> artifacts)
      throws NoSuchRepositoryException {
    // no total hit count is available, so the total is accumulated the same way as the count
    response.setTotalCount(response.getTotalCount() + artifacts.size());

    response.setCount(response.getCount() + artifacts.size());

    final LinkedHashMap<String, NexusNGArtifact> hits = new LinkedHashMap<String, NexusNGArtifact>();

    for (final Artifact ai : artifacts) {
      // Example key: "org.example:demo:1.0". Artifacts differing only in classifier, extension or
      // repository share one entry, and LinkedHashMap keeps first-seen order.
      final String key =
          ai.groupId().stringValue()
              + ":"
              + ai.artifactId().stringValue()
              + ":"
              + ai.baseVersion().stringValue();

      NexusNGArtifact artifact = hits.get(key);

      if (artifact == null) {
        artifact = new NexusNGArtifact();

        artifact.setGroupId(ai.groupId().stringValue());
        artifact.setArtifactId(ai.artifactId().stringValue());
        artifact.setVersion(ai.baseVersion().stringValue());
        artifact.setHighlightedFragment(null); // TODO: set the proper fragment

        hits.put(key, artifact);
      }

      final Repository repository =
          this.getUnprotectedRepositoryRegistry().getRepository(ai.repositoryId().stringValue());

      // Called for every artifact. addRepositoryDetails skips repositories already listed.
      this.addRepositoryDetails(request, response, repository);

      // The scan keeps a single hit per repository within this entry.
      NexusNGArtifactHit hit = null;
      for (NexusNGArtifactHit aih : artifact.getArtifactHits()) {
        if (repository.getId().equals(aih.getRepositoryId())) {
          hit = aih;

          break;
        }
      }

      if (hit == null) {
        hit = new NexusNGArtifactHit();

        hit.setRepositoryId(repository.getId());

        // A new hit for a non-POM artifact is seeded with a POM link without a classifier. The POM
        // is then listed even when the searcher returned no POM artifact.
        if (ai.extension() != null && !"pom".equals(ai.extension().stringValue())) {
          final NexusNGArtifactLink link = new NexusNGArtifactLink();

          link.setClassifier(null);
          link.setExtension("pom");

          hit.addArtifactLink(link);
        }

        artifact.addArtifactHit(hit);
      }

      // see if we have this one in artifactLinks
      boolean needsToBeAdded = true;

      for (NexusNGArtifactLink link : hit.getArtifactLinks()) {
        // StringUtils.equals treats two nulls as equal, so a link without a classifier matches an
        // artifact without one. Example: demo jar, then demo sources jar, in one repository gives
        // links pom, jar and sources/jar.
        if (StringUtils.equals(
                // classifier part
                link.getClassifier(), ai.classifier() != null ? ai.classifier().stringValue() : null)
            && StringUtils.equals(
                // extension part
                link.getExtension(), ai.extension() != null ? ai.extension().stringValue() : null)) {
          // same as this one
          needsToBeAdded = false;

          break;
        }
      }

      if (needsToBeAdded) {
        final NexusNGArtifactLink link = new NexusNGArtifactLink();

        if (ai.classifier() != null) {
          link.setClassifier(ai.classifier().stringValue());
        }

        if (ai.extension() != null) {
          link.setExtension(ai.extension().stringValue());
        }

        hit.addArtifactLink(link);
      }
    }

    // now graft the stuff
    response.getData().addAll(new ArrayList<NexusNGArtifact>(hits.values()));
  }

  /**
   * Adds a repository detail once per repository id, scanning the existing list linearly.
   */
  protected void addRepositoryDetails(
      final Request request, final SearchNGResponse response, final Repository repository) {
    boolean add = true;

    for (final NexusNGRepositoryDetail repoDetail : response.getRepoDetails()) {
      if (repoDetail.getRepositoryId().equals(repository.getId())) {
        // entry exists, signal that we don't add it
        add = false;

        break;
      }
    }

    if (add) {
      // create the repo info with default params, and add it to list
      final NexusNGRepositoryDetail repoDetail = new NexusNGRepositoryDetail();

      repoDetail.setRepositoryId(repository.getId());
      repoDetail.setRepositoryName(repository.getName());
      repoDetail.setRepositoryURL(
          this.createRepositoryReference(request, repository.getId()).getTargetRef().toString());
      repoDetail.setRepositoryContentClass(repository.getRepositoryContentClass().getId());
      // we must translate the kind
      repoDetail.setRepositoryKind(this.extractRepositoryKind(repository));

      // set the policy if this is a M2 repo
      final MavenRepository mavenRepo = repository.adaptToFacet(MavenRepository.class);

      // Policy is set only for repositories with the MavenRepository facet. Others leave it unset.
      if (mavenRepo != null) {
        repoDetail.setRepositoryPolicy(mavenRepo.getRepositoryPolicy().name());
      }

      response.addRepoDetail(repoDetail);
    }
  }

  protected String extractRepositoryKind(Repository repository) {
    RepositoryKind kind = repository.getRepositoryKind();

    // The first matching facet wins, in the order hosted, proxy, group, shadow. Shadow is reported
    // as "virtual".
    if (kind.isFacetAvailable(HostedRepository.class)) {
      return "hosted";
    } else if (kind.isFacetAvailable(ProxyRepository.class)) {
      return "proxy";
    } else if (kind.isFacetAvailable(GroupRepository.class)) {
      return "group";
    } else if (kind.isFacetAvailable(ShadowRepository.class)) {
      return "virtual";
    }

    // Any other kind falls back to the name of its main facet.
    return repository.getRepositoryKind().getMainFacet().getName();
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
}
