package com.telralix.nexus.plugins.nuget.rest;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.plugins.nuget.NugetContentClass;
import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.NugetStoreRequest;
import com.telralix.nexus.plugins.nuget.proxy.NugetHostedRepository;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.RepositoryNotAvailableException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.item.RepositoryItemUid;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.security.SecuritySystem;

public abstract class AbstractNugetArtifactResource
    extends AbstractNexusPlexusResource
{
    @Inject
    private SecuritySystem securitySystem;

    @Inject
    private Provider<NugetGallery> gallery;

    /**
     * The provider is resolved on each call, so every caller gets whatever NugetGallery the
     * provider currently supplies.
     */
    protected final NugetGallery gallery() {
        return gallery.get();
    }

    /**
     * HTML is put at the front of the inherited variant list and plain text at the end.
     */
    @Override
    public List<Variant> getVariants() {
        final List<Variant> result = super.getVariants();

        result.add(0, new Variant(MediaType.TEXT_HTML));
        result.add(new Variant(MediaType.TEXT_PLAIN));

        return result;
    }

    /**
     * Returns the OData XML entry for package "a" at version "v" in repository "r". A missing
     * parameter fails with 400 before any repository lookup.
     */
    protected final Object getNuget(final Request request, final Response response) throws ResourceException
    {
        final Form query = request.getResourceRef().getQueryAsForm();

        final String repositoryId = query.getFirstValue("r");
        final String artifactId = query.getFirstValue("a");
        final String version = query.getFirstValue("v");
        if (repositoryId == null || artifactId == null || version == null) {
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }

        // The base URL is built from the same id: for "r=releases" the endpoint is
        // "service/local/nuget/releases" under the context root.
        final String endpoint = "service/local/nuget/" + repositoryId;
        final String base = createReference(getContextRoot(request), endpoint).toString();

        try {
            // For a group this covers only the readable members found by getMemberIds. An
            // unreadable group member is left out rather than failing the request.
            return GalleryUtils.xml(gallery().entry(getMemberIds(repositoryId, request), base, artifactId, version));
        }
        catch (final Exception problem) {
            // throwResourceException always throws; the return only satisfies the compiler.
            return GalleryUtils.throwResourceException(request, response, getLogger(), problem);
        }
    }

    /**
     * Extracts and returns the content of a stored file by its identifier.
     *
     * @param redirect Should GET return a redirect to the file or the file itself as the response?
     * @param request  The request to process.
     * @param response The response to populate.
     * @return The content representation, if present.
     * @throws ResourceException If there is a problem to report back to the client.
     */
    protected final Object getContent(final boolean redirect, final Request request, final Response response) throws ResourceException
    {
        final Form query = request.getResourceRef().getQueryAsForm();

        final String repositoryId = query.getFirstValue("r");
        final String artifactId = query.getFirstValue("a");
        final String version = query.getFirstValue("v");
        if (repositoryId == null || artifactId == null || version == null) {
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }

        final NugetStoreRequest req = getNugetStoreRequest(request, false, false, artifactId, version);
        // This overrides the localOnly=false passed just above, so the flag depends only on
        // isLocal for the computed request path.
        req.setRequestLocalOnly(isLocal(request, req.getRequestPath()));

        try {
            // The repository must have the NuGet content class, but it may be hosted, proxy or
            // group.
            final StorageItem item = getNugetRepository(repositoryId).retrieveItem(req);
            // In redirect mode the Location points at the repository and path that actually hold
            // the item, which for a group is the member repository.
            if (redirect) {
                final RepositoryItemUid uid = item.getRepositoryItemUid();
                response.setLocationRef(createRepositoryReference(request, uid.getRepository().getId(), uid.getPath()));
                response.setStatus(Status.REDIRECTION_TEMPORARY);
                return GalleryUtils.html("If you are not automatically redirected use this url: "
                                + escapeHtml(String.valueOf(response.getLocationRef())));
            }
            // Outside redirect mode the retrieved item is cast to StorageFileItem.
            return GalleryUtils.file((StorageFileItem) item);
        }
        catch (final Exception problem) {
            return GalleryUtils.throwResourceException(request, response, getLogger(), problem);
        }
    }

    /**
     * Obtains the hosted repository with the specified identity, or fails if the specified repository cannot host NuGet packages.
     *
     * @param id The repository identity.
     * @return The hosted repository.
     * @throws ResourceException If the specified repository cannot host NuGet packages.
     */
    protected final NugetHostedRepository getNugetHostRepository(final String id) throws ResourceException, NoSuchRepositoryException
    {
        // An unknown id fails here with NoSuchRepositoryException before the facet test.
        final Repository repo = getUnprotectedRepositoryRegistry().getRepository(id);
        // The test is on the repository kind's facet, not the content class, so a NuGet proxy or
        // group is rejected with 400.
        if (!repo.getRepositoryKind().isFacetAvailable(NugetHostedRepository.class)) {
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "This is not a NuGet hosted repository!");
        }
        return repo.adaptToFacet(NugetHostedRepository.class);
    }

    /**
     * Obtains the NuGet repository with the specified identity, or fails if the specified repository cannot process NuGet packages.
     *
     * @param id The repository identity.
     * @return The repository.
     * @throws ResourceException If the specified repository cannot process NuGet packages.
     */
    protected final Repository getNugetRepository(final String id) throws ResourceException, NoSuchRepositoryException
    {
        // No access check is made here; callers that need one call checkReadAccess.
        final Repository repo = getUnprotectedRepositoryRegistry().getRepository(id);
        if (!(repo.getRepositoryContentClass() instanceof NugetContentClass)) {
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "This is not a NuGet repository!");
        }
        return repo;
    }

    /**
     * Obtains the flat list of readable repository member identifiers for the specified repository, or if it is not a group
     * the specified repository itself.
     *
     * @param repositoryId The repository identity.
     * @param request      The request to process.
     * @return The member repository identities.
     * @throws Exception If the repository cannot be found or read.
     */
    protected final Iterable<String> getMemberIds(final String repositoryId, final Request request) throws Exception {
        final Repository repository = getNugetRepository(repositoryId);
        // The access decision is made against the root path "/" with the caller's request context.
        final ResourceStoreRequest rsr = contextualize(request, new ResourceStoreRequest("/"));

        if (repository.getRepositoryKind().isFacetAvailable(GroupRepository.class)) {
            final List<String> ids = new ArrayList<String>();
            for (final Repository member : repository.adaptToFacet(GroupRepository.class).getTransitiveMemberRepositories()) {
                try {
                    checkReadAccess(member, rsr);
                    ids.add(member.getId());
                }
                catch (final Exception e) {
                    // An unavailable or denied member is logged at debug and skipped, so one bad
                    // member does not fail the whole group.
                    getLogger().debug("Skipping '" + member.getId() + "'", e);
                }
            }
            return ids;
        }

        checkReadAccess(repository, rsr);
        return ImmutableList.of(repositoryId);
    }

    /**
     * Builds and returns a NuGet store request based on the specified properties.
     *
     * @param request    The request to process.
     * @param localOnly  Only use local content?
     * @param remoteOnly Only use remote content?
     * @param a          Package identifier.
     * @param v          Package version.
     * @return The contextualized NuGet store request.
     */
    protected final NugetStoreRequest getNugetStoreRequest(final Request request, final boolean localOnly, final boolean remoteOnly, final String a, final String v)
    {
        final NugetStoreRequest req = new NugetStoreRequest(a, v, localOnly, remoteOnly);
        getLogger().debug("Created NugetStoreRequest request for " + req.getRequestPath());
        return contextualize(request, req);
    }

    /**
     * Fills the request context and URLs in place and returns the same instance, typed as given,
     * for chaining.
     */
    protected final <T extends ResourceStoreRequest> T contextualize(final Request request, final T result) {
        result.getRequestContext().put("request.address", getValidRemoteIPAddress(request));

        final Subject subject = securitySystem.getSubject();
        // Anonymous requests have no subject or principal, so "request.user" is then left unset.
        if (subject != null && subject.getPrincipal() != null) {
            result.getRequestContext().put("request.user", subject.getPrincipal().toString());
        }

        result.getRequestContext().put("request.agent", request.getClientInfo().getAgent());

        // The confidential flag and client certificates are recorded only for confidential (HTTPS)
        // requests, and certificates only when Restlet supplied them.
        if (request.isConfidential()) {
            result.getRequestContext().put("request.isConfidential", Boolean.TRUE);
            final List<?> certs = (List<?>) request.getAttributes().get("org.restlet.https.clientCertificates");
            if (certs != null) {
                result.getRequestContext().put("request.certificates", certs);
            }
        }
        result.setRequestAppRootUrl(getContextRoot(request).toString());
        result.setRequestUrl(request.getOriginalRef().toString());
        return result;
    }

    /**
     * Availability is checked first, so an out-of-service repository reports
     * RepositoryNotAvailableException (503) rather than an access decision. A denied read throws
     * AccessDeniedException from decide.
     */
    protected final static void checkReadAccess(final Repository repository, final ResourceStoreRequest request)
        throws AccessDeniedException, RepositoryNotAvailableException
    {
        if (!repository.getLocalStatus().shouldServiceRequest()) {
            throw new RepositoryNotAvailableException(repository);
        }
        repository.getAccessManager().decide(repository, request, Action.read);
    }

    protected final boolean hasApiKeyRealm() {
        // This name must match the realm id configured in the security system exactly.
        return securitySystem.getRealms().contains("X-NuGet-ApiKey");
    }

    protected final void checkApiKeyAccess() {
        // With security disabled, no permission check is made at all.
        if (securitySystem.isSecurityEnabled()) {
            securitySystem.getSubject().checkPermission("apikey:access");
        }
    }

    protected final PrincipalCollection currentPrincipals() {
        return securitySystem.getSubject().getPrincipals();
    }

    /**
     * Escapes the five HTML-significant characters. For example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeHtml(final String text) {
        final StringBuilder buf = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
