/*
 * Serves the current user's NuGet API key at /apikeys/nuget, behind basic authentication and the
 * apikey:access permission. Both handlers first require the realm named X-NuGet-ApiKey to be
 * configured and fail with 501 and the realm message otherwise. GET returns the stored key, or
 * creates one when none exists. POST always asks the key store for a new key. Every failure,
 * including the 501, is rendered by htmlErrorMessage.
 */
package com.telralix.nexus.plugins.nuget.rest;

import com.telralix.nexus.plugins.nuget.security.NugetApiKeyStore;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Resource that views and creates NuGet API keys.
 */
@Component(role = PlexusResource.class, hint = "NugetApiKeysResource")
@Path(NugetApiKeysResource.RESOURCE_URI)
@Produces({"application/xml", "application/json"})
public final class NugetApiKeysResource
    extends AbstractNugetArtifactResource
{
    public static final String RESOURCE_URI = "/apikeys/nuget";

    public static final String NUGET_REALM_MESSAGE =
        "The NuGet API-Key Security Realm is currently disabled in Nexus.<br/>" +
        "Go to Administration \u2192 Server \u2192 Security Settings to enable it.";

    // The key store is resolved through the provider's get() at request time, not held as a direct
    // reference.
    @Inject
    private Provider<NugetApiKeyStore> keyStore;

    public boolean isModifiable() {
        return true;
    }

    public Object getPayloadInstance() {
        return null;
    }

    public String getResourceUri() {
        return RESOURCE_URI;
    }

    public PathProtectionDescriptor getResourceProtection() {
        return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[apikey:access]");
    }

    @GET
    @ResourceMethodSignature(output = String.class)
    public Object get(final Context context, final Request request, final Response rsp, final Variant variant) throws ResourceException
    {
        try {
            if (!hasApiKeyRealm()) {
                throw new ResourceException(Status.SERVER_ERROR_NOT_IMPLEMENTED, NUGET_REALM_MESSAGE);
            }

            // NOTE: Always returns existing key if present
            char[] apiKey = keyStore.get().getApiKey(currentPrincipals());
            // A key is created only when none is stored yet, so repeated GETs return the same key.
            if (null == apiKey) {
                apiKey = keyStore.get().createApiKey(currentPrincipals());
            }
            // The key is held as a char array and is turned into a String only to build the
            // plain-text body.
            return GalleryUtils.text(new String(apiKey));
        }
        catch (final Exception e) {
            return GalleryUtils.htmlErrorMessage(request, rsp, getLogger(), e);
        }
    }

    @POST
    @ResourceMethodSignature(output = String.class)
    public Object post(final Context context, final Request request, final Response rsp, final Object payload) throws ResourceException
    {
        try {
            if (!hasApiKeyRealm()) {
                throw new ResourceException(Status.SERVER_ERROR_NOT_IMPLEMENTED, NUGET_REALM_MESSAGE);
            }
            // Unlike GET, this calls createApiKey even when a key already exists, so POST is the
            // way to get a fresh key.
            return GalleryUtils.text(new String(keyStore.get().createApiKey(currentPrincipals())));
        }
        catch (final Exception e) {
            return GalleryUtils.htmlErrorMessage(request, rsp, getLogger(), e);
        }
    }
}
