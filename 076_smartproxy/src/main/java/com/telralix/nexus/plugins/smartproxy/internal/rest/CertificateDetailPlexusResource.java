/*
 * Turns a PEM-encoded certificate sent in a PUT body into the certificate's own text description
 * and returns it as a String. The Restlet `put` entry point and the JAX-RS `@PUT` method both end
 * in `certificateDetail`, which decodes the PEM with `CertificateUtil` and returns `toString()` of
 * the result. Callers need basic authentication and the trusted-keys permission. A PEM that cannot
 * be parsed becomes a validation error on the field "certificate" instead of an exception
 * escaping.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest;

import com.telralix.nexus.plugins.smartproxy.internal.rest.dto.CertificateDetailRequest;

import java.security.cert.CertificateParsingException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NonNls;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.rest.PathProtectionDescriptorBuilder;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.sisu.goodies.ssl.keystore.CertificateUtil.decodePEMFormattedCertificate;

/**
 * REST resource to give a PEM certificate and return a string representation of it.
 */
@Named
@Singleton
@Path(CertificateDetailPlexusResource.RESOURCE_URI)
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class CertificateDetailPlexusResource
    extends TrustedKeyPlexusResourceSupport
    implements PlexusResource
{
    @NonNls
    public static final String RESOURCE_URI = "/smartproxy/certificate-detail";

    // The no-argument constructor always throws, so working instances come only from the injecting
    // constructor below.
    public CertificateDetailPlexusResource() {
        throw new Error();
    }

    @Inject
    public CertificateDetailPlexusResource(final CapabilityRegistry capabilityRegistry) {
        super(capabilityRegistry);
    }

    // Protects the resource path with HTTP basic authentication plus the
    // "nexus:smartproxy:trusted-keys" permission.
    @Override
    public PathProtectionDescriptor getResourceProtection() {
        return new PathProtectionDescriptorBuilder()
            .path(this)
            .authcBasic()
            .perms("nexus:smartproxy:trusted-keys")
            .build();
    }

    // The returned object is the type that the incoming XML or JSON body is read into before it
    // reaches `put`.
    @Override
    public Object getPayloadInstance() {
        return new CertificateDetailRequest();
    }

    /**
     * Representations are of type text/plain and are simply a String.
     */
    @Override
    public Object put(final Context context,
                      final Request request,
                      final Response response,
                      final Object payload)
        throws ResourceException
    {
        // The cast expects the payload built from `getPayloadInstance`; any other type fails with
        // `ClassCastException`.
        return certificateDetail((CertificateDetailRequest) payload);
    }

    @PUT
    public String certificateDetail(final CertificateDetailRequest request) throws ResourceException {
        // A null request fails here with `NullPointerException` before any decoding.
        checkNotNull(request);

        try {
            String pem = request.getPem();

            return decodePEMFormattedCertificate(pem).toString();
        }
        catch (CertificateParsingException e) {
            // Reports the parse failure as a validation error on the "certificate" field.
            handleConfigurationException(
                new InvalidConfigurationException(
                    validationResponse("certificate", "Invalid PEM formatted certificate")));

            // Reached only if `handleConfigurationException` returns normally.
            return null;
        }
    }

    /**
     * Convenience method for creating a validation response.
     */
    private ValidationResponse validationResponse(final String certificate, final String message) {
        // Builds a response that holds exactly one validation error, pairing the field name with
        // the message.
        ValidationResponse response = new ValidationResponse();
        response.addValidationError(new ValidationMessage(certificate, message));

        return response;
    }
}
