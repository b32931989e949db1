/*
 * Reads and changes the Smart Proxy publish and subscribe settings of one repository, which are
 * stored as capabilities keyed by repository id. A GET resolves the repository from the path,
 * looks up its publish and subscribe capabilities through a type and repository filter, and fills
 * a response envelope with their enabled flags and an HTML status message. Much of that message
 * comes from the repository's `ConnectionMonitor` and its handshake. A PUT updates existing
 * capabilities or adds new ones, then returns the same view as a GET. Subscribe handling runs only
 * for repositories that have the `ProxyRepository` facet. The capability registry comes from the
 * superclass and is shared by every operation.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest;

import com.telralix.nexus.plugins.smartproxy.event.internal.PublishCapabilityConfiguration;
import com.telralix.nexus.plugins.smartproxy.event.internal.PublishCapabilityDescriptor;
import com.telralix.nexus.plugins.smartproxy.event.internal.SubscribeCapability;
import com.telralix.nexus.plugins.smartproxy.event.internal.SubscribeCapabilityConfiguration;
import com.telralix.nexus.plugins.smartproxy.event.internal.SubscribeCapabilityDescriptor;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionManager;
import com.telralix.nexus.plugins.smartproxy.internal.connection.ConnectionMonitor;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.HandshakeResponse;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.Certificate;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.ConfigurePublishSubscribeRequestEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.ConfigurePublishSubscribeResponseEnvelope;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.PublishSubscribeRequest;
import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.PublishSubscribeResponse;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NonNls;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.plugins.capabilities.CapabilityContext;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder.CapabilityReferenceFilter;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.rest.PathProtectionDescriptorBuilder;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * REST resource for Publish/Subscribe over a repository.
 */
@Named
@Singleton
@Path(PublishSubscribePlexusResource.RESOURCE_URI)
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class PublishSubscribePlexusResource
    extends SmartProxyPlexusResourceSupport
    implements PlexusResource
{

    // Must match the `{repositoryId}` placeholder in `RESOURCE_URI`, since it serves both as the
    // Restlet attribute name and as the JAX-RS path parameter.
    @NonNls
    public static final String REPOSITORY_ID_KEY = "repositoryId";

    @NonNls
    public static final String RESOURCE_URI = "/smartproxy/pub-sub/{repositoryId}";

    private final RepositoryRegistry repositoryRegistry;

    private final ConnectionManager connectionManager;

    // Always throws, so instances come only from the injecting constructor.
    public PublishSubscribePlexusResource() {
        throw new Error();
    }

    @Inject
    public PublishSubscribePlexusResource(
        final RepositoryRegistry repositoryRegistry,
        final ConnectionManager connectionManager,
        final CapabilityRegistry capabilityRegistry)
    {
        super(capabilityRegistry);

        // Both dependencies are required; a null one fails construction with
        // `NullPointerException`.
        this.connectionManager = checkNotNull(connectionManager);

        this.repositoryRegistry = checkNotNull(repositoryRegistry);
    }

    @Override
    public Object getPayloadInstance() {
        return new ConfigurePublishSubscribeRequestEnvelope();
    }

    @Override
    public PathProtectionDescriptor getResourceProtection() {
        return new PathProtectionDescriptorBuilder()
            .path(this)
            .authcBasic()
            .perms("nexus:smartproxy:pub-sub")
            .build();
    }

    @Override
    public void configureXStream(XStream xstream) {
        // The base configuration is applied first, and then the Smart Proxy DTO types are added to
        // it.
        super.configureXStream(xstream);

        final Class<?>[] types = new Class<?>[]{
            ConfigurePublishSubscribeRequestEnvelope.class,
            ConfigurePublishSubscribeResponseEnvelope.class,
            PublishSubscribeRequest.class,
            PublishSubscribeResponse.class,
            Certificate.class,
        };

        // XStream deserializes only the types it has been allowed, so each DTO in the request or
        // response tree must be listed here.
        xstream.allowTypes(types);
        // Reads the XStream annotations on the DTOs, such as aliases, so the XML and JSON names
        // follow them.
        xstream.processAnnotations(types);
    }

    @Override
    public Object get(final Context context, final Request request, final Response response, final Variant variant)
        throws ResourceException
    {
        String repoId = getRepositoryId(request);

        return get(repoId);
    }

    // Maps an `IllegalStateException` from `getHandshake` to null, which the caller reports as
    // "Not connected.".
    private HandshakeResponse handshakeResponse(final ConnectionMonitor monitor) {
        try {
            return monitor.getHandshake();
        }
        catch (IllegalStateException e) {
            return null;
        }
    }

    @GET
    public ConfigurePublishSubscribeResponseEnvelope get(
        @PathParam(REPOSITORY_ID_KEY) final String repoId)
        throws ResourceException
    {
        // An unknown repository id ends the request here with 404 before anything is built.
        final Repository repository = getRepository(repoId);

        ConfigurePublishSubscribeResponseEnvelope envelope = new ConfigurePublishSubscribeResponseEnvelope();

        PublishSubscribeResponse response = new PublishSubscribeResponse();
        // The envelope holds the response object itself, so the setters that follow still change
        // what is returned.
        envelope.setData(response);

        response.setRepositoryId(repository.getId());

        try {
            CapabilityReference publishCapability = getPublishCapability(repository);
            if (publishCapability != null) {
                // The publish flag reflects whether the capability is enabled, not whether it is
                // active. A status line is added only when it is enabled but inactive.
                response.setPublish(publishCapability.context().isEnabled());

                CapabilityContext ctx = publishCapability.context();
                if (!ctx.isActive() && ctx.isEnabled()) {
                    response.setPublishStatus(
                        "Publishing not active due to: " + publishCapability.context().stateDescription()
                    );
                }
            }

            // only do subscribe stuff on proxy repositories
            if (repository.getRepositoryKind().isFacetAvailable(ProxyRepository.class)) {
                CapabilityReference subscriptionReference = getSubscribeCapability(repository);

                if (subscriptionReference != null) {
                    response.setSubscribe(subscriptionReference.context().isEnabled());

                    // The capability object is fetched as `SubscribeCapability` so that its
                    // `preemptiveFetch` setting can be reported.
                    SubscribeCapability subscribeCapability = subscriptionReference.capabilityAs(
                        SubscribeCapability.class);
                    response.setPreemptiveFetch(subscribeCapability.getConfig().isPreemptiveFetch());

                    // Prefix for every non-connected outcome; only the ENABLED-and-CONNECTED case
                    // replaces it entirely.
                    String subscribeStatus = "Not connected: ";

                    // The monitor is looked up by repository id, and it is used again below for
                    // the error, handshake and connected-since details.
                    final ConnectionMonitor monitor = connectionManager.getMonitor(response.getRepositoryId());
                    CapabilityContext ctx = subscriptionReference.context();
                    // An enabled but inactive subscription reports the capability's state
                    // description and skips the connection checks.
                    if (!ctx.isActive() && ctx.isEnabled()) {
                        response.setSubscriptionStatus(
                            "Subscription not active due to: " + subscriptionReference.context().stateDescription()
                        );
                    }
                    else {
                        // A recorded connection failure takes precedence over the handshake
                        // status, and its message is HTML-escaped before being shown.
                        if (monitor.getLastConnectionFailure() != null) {
                            subscribeStatus += "An error has occurred - " + escapeHtml(monitor.getLastConnectionFailure().getMessage());
                            response.setSubscriptionStatus(subscribeStatus);
                        }
                        else {
                            try {
                                HandshakeResponse handshake = handshakeResponse(monitor);
                                if (handshake == null) {
                                    response.setSubscriptionStatus("Not connected.");
                                }
                                else {
                                    // Each handshake status appends its own explanation to the
                                    // "Not connected: " prefix. ENABLED while the monitor is not
                                    // CONNECTED leaves only that prefix.
                                    switch (handshake.getStatus()) {
                                        case DISABLED:
                                            subscribeStatus += "Remote repository does not publish Smart Proxy events.";
                                            break;
                                        case LOCAL_UNTRUSTED:
                                            // Find the remote Nexus server "Trusted Keys" page, so it can be linked in the failure message
                                            String remoteLinkText = "the remote server's list of trusted certificates";
                                            String proxyUrl = ((ProxyRepository) repository).getRemoteUrl();
                                            String[] parts = proxyUrl.split("/content/", 2); // split at the first /content/ only
                                            // With no "/content/" in the remote URL, the link text
                                            // stays as plain text with no anchor.
                                            if (parts.length > 1) {
                                                String remoteUrl = parts[0] + "/index.html#smart_proxy";
                                                remoteLinkText = "<a href='" + escapeHtml(remoteUrl) + "' target='_blank'>" + remoteLinkText + "</a>";
                                            }

                                            subscribeStatus += "This server's certificate is not trusted by the remote."
                                                + "<br/><br/>Install <a href='#smart_proxy'>this server's certificate</a> into "
                                                + remoteLinkText + ".";
                                            break;
                                        case REMOTE_UNTRUSTED:
                                            // The repository id is escaped because it is placed
                                            // inside an HTML id attribute. The UI can use that id
                                            // to offer installation of the remote certificate.
                                            subscribeStatus += "Remote certificate is not trusted.<br/><br/>"
                                                + "<a href='#' id='sp_remote_cert_" + escapeHtml(repository.getId()) + "'>" + "Install the remote server's certificate" + "</a> "
                                                + "into this server's list of trusted certificates.";
                                            break;
                                        case UNSUPPORTED:
                                        case INVALID:
                                            // For these two statuses the handshake's failure
                                            // supplies the error message.
                                            subscribeStatus += "An error has occurred - " + escapeHtml(handshake.getFailure().getMessage());
                                            break;
                                        case ENABLED:
                                            if (monitor.getState().equals(ConnectionMonitor.State.CONNECTED)) {
                                                subscribeStatus = "Connected to " + escapeHtml(handshake.getUri());
                                            }
                                            break;
                                    }
                                    response.setSubscriptionStatus(subscribeStatus);

                                    // The remote certificate is attached whenever the handshake
                                    // carries one, whatever the status, so the UI can show its
                                    // PEM, fingerprint and detail.
                                    final java.security.cert.Certificate remoteCertificate = handshake.getCertificate();
                                    if (remoteCertificate != null) {
                                        Certificate certificate = new Certificate();
                                        certificate.setPem(handshake.getCertificatePem());
                                        certificate.setFingerprint(handshake.getCertificateFingerprint());
                                        certificate.setDetail(remoteCertificate.toString());
                                        response.setCertificate(certificate);
                                    }
                                }
                            }
                            catch (Exception e) {
                                // Any failure while reading the handshake is logged at trace level
                                // and reported as "Not connected." instead of failing the request.
                                log.trace("Unable to determine handshake status; ignoring", e);
                                response.setSubscriptionStatus("Not connected.");
                            }
                        }
                    }
                    // The timing note is added after every status branch. "Connected since" wins
                    // when both timestamps are set.
                    if (monitor.getConnectedSince() != null) {
                        response.setSubscriptionStatus(response.getSubscriptionStatus() + "<br/><br/>Connected since: " + monitor.getConnectedSince());
                    }
                    else if (monitor.getUnconnectedSince() != null) {
                        response.setSubscriptionStatus(response.getSubscriptionStatus() + "<br/><br/>Unconnected since: " + monitor.getUnconnectedSince());
                    }

                }
            }
        }
        catch (InvalidConfigurationException e) {
            // Validation problems go to the shared handler; any other exception below becomes a
            // 500 error.
            handleConfigurationException(e);
        }
        catch (Exception e) {
            throw new ResourceException(
                Status.SERVER_ERROR_INTERNAL,
                "Could not access capabilities configuration persistence store",
                e);
        }

        return envelope;
    }

    @Override
    public Object put(final Context context,
                      final Request request,
                      final Response response,
                      final Object payload)
        throws ResourceException
    {
        String repoId = getRepositoryId(request);

        return update(repoId, (ConfigurePublishSubscribeRequestEnvelope) payload);
    }

    @PUT
    public ConfigurePublishSubscribeResponseEnvelope update(
        @PathParam(REPOSITORY_ID_KEY) final String repoId,
        final ConfigurePublishSubscribeRequestEnvelope envelope)
        throws ResourceException
    {
        final Repository repository = getRepository(repoId);
        // The update reads its flags from the data object inside the envelope.
        PublishSubscribeRequest request = envelope.getData();

        try {
            // Publishing is updated for every repository kind.
            updatePublishCapability(repository, request);

            //only update subscribe if we're on a proxy repository
            if (repository.getRepositoryKind().isFacetAvailable(ProxyRepository.class)) {
                updateSubscribeCapability(repository, request);
            }
        }
        catch (InvalidConfigurationException e) {
            handleConfigurationException(e);
        }
        catch (Exception e) {
            throw new ResourceException(
                Status.SERVER_ERROR_INTERNAL,
                "Could not access capabilities configuration persistence store",
                e);
        }

        // Re-reads the state with `get`, so the reply shows the registry after the update rather
        // than echoing the request.
        return get(repoId);
    }

    private void updatePublishCapability(final Repository repository, final PublishSubscribeRequest request)
        throws InvalidConfigurationException, IOException
    {
        // The publish capability's properties consist only of the repository id.
        Map<String, String> properties = new PublishCapabilityConfiguration().withRepositoryId(repository.getId())
            .asMap();
        CapabilityReference publishCapability = getPublishCapability(repository);
        if (publishCapability != null) {
            // An existing capability is kept, and its enabled state is set to the requested
            // publish flag.
            getCapabilityRegistry().update(publishCapability.context().id(), request.isPublish(), null,
                properties
            );
        }
        else if (request.isPublish()) {
            // A missing capability is created only when publishing is requested; a false flag with
            // no capability changes nothing.
            getCapabilityRegistry().add(PublishCapabilityDescriptor.TYPE, true, null, properties
            );
        }
    }

    private void updateSubscribeCapability(
        final Repository repository,
        final PublishSubscribeRequest request)
        throws InvalidConfigurationException, IOException
    {
        CapabilityReference subscribeCapability = getSubscribeCapability(repository);
        if (subscribeCapability != null) {
            //Capability exists; start from its current properties
            SubscribeCapabilityConfiguration config =
                new SubscribeCapabilityConfiguration(subscribeCapability.context().properties()).withRepositoryId(repository.getId());
            //only set preemptiveFetch if we don't have a null value
            if (request.isPreemptiveFetch() != null) {
                config.withPreemptiveFetch(request.isPreemptiveFetch());
            }
            // The subscription's enabled state follows the request's subscribe flag.
            getCapabilityRegistry().update(subscribeCapability.context().id(), request.isSubscribe(), null, config.asMap());
        }
        else if (request.isSubscribe()) {
            //There is no capability configured at all, so create a new one
            SubscribeCapabilityConfiguration config =
                new SubscribeCapabilityConfiguration().withRepositoryId(repository.getId())
                    .withDelete(true);
            //only set preemptiveFetch if we don't have a null value
            if (request.isPreemptiveFetch() != null) {
                config.withPreemptiveFetch(request.isPreemptiveFetch());
            }
            getCapabilityRegistry().add(SubscribeCapabilityDescriptor.TYPE, true, null, config.asMap());
        }
    }

    private CapabilityReference getPublishCapability(final Repository repository)
        throws InvalidConfigurationException, IOException
    {
        // Matches capabilities of the publish type whose "repository" property equals this
        // repository's id.
        CapabilityReferenceFilter filter = CapabilityReferenceFilterBuilder.capabilities().withType(
            PublishCapabilityDescriptor.TYPE
        ).onRepository("repository", repository.getId());

        Collection<? extends CapabilityReference> capabilities = getCapabilityRegistry().get(filter);
        if (capabilities != null && !capabilities.isEmpty()) {
            // With several matches, the first in the registry's iteration order is used.
            return capabilities.iterator().next();
        }
        else {
            return null;
        }
    }

    private CapabilityReference getSubscribeCapability(final Repository repository)
        throws InvalidConfigurationException, IOException
    {
        CapabilityReferenceFilter filter = CapabilityReferenceFilterBuilder.capabilities().withType(
            SubscribeCapabilityDescriptor.TYPE
        ).onRepository("repository", repository.getId());

        // A null or empty result from the registry both mean there is no subscription capability.
        Collection<? extends CapabilityReference> capabilities = getCapabilityRegistry().get(filter);
        if (capabilities != null && !capabilities.isEmpty()) {
            return capabilities.iterator().next();
        }
        else {
            return null;
        }
    }

    // Escapes the five HTML-significant characters; for example, "a<b & 'c'" becomes "a&lt;b &amp;
    // &#39;c&#39;". A null value becomes the text "null" through String.valueOf.
    private static String escapeHtml(final Object value) {
        final String text = String.valueOf(value);
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // A missing path attribute is reported as 404 rather than a bad request.
    private String getRepositoryId(final Request request) throws ResourceException {
        Object repositoryId = request.getAttributes().get(REPOSITORY_ID_KEY);
        if (repositoryId == null) {
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, "Repository must be specified");
        }

        return repositoryId.toString();
    }

    // A `NoSuchRepositoryException` becomes a 404 that carries its message.
    private Repository getRepository(final String repositoryId)
        throws ResourceException
    {
        try {
            return repositoryRegistry.getRepository(repositoryId);
        }
        catch (NoSuchRepositoryException e) {
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, e.getMessage());
        }
    }
}
