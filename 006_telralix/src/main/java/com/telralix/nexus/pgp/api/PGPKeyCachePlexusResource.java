/*
 * Offers a single REST action at /pgp/cache: a DELETE, needing basic authentication and the
 * nexus:pgpcache permission, that calls PGPKeyManager.updatePublicKeys. No GET or PUT handlers are
 * declared, and getPayloadInstance returns null because the DELETE reads no body.
 */
package com.telralix.nexus.pgp.api;

import com.google.common.base.Preconditions;
import com.telralix.nexus.pgp.PGPKeyManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

@Singleton
@Named("PGPKeyCachePlexusResource")
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
@Path("/pgp/cache")
public class PGPKeyCachePlexusResource
    extends AbstractNexusPlexusResource {

  private final PGPKeyManager keyManager;

  @Inject
  public PGPKeyCachePlexusResource(final PGPKeyManager keyManager) {
    this.keyManager = Preconditions.checkNotNull(keyManager);
    // Needed so Restlet accepts DELETE on this resource.
    setModifiable(true);
  }

  @Override
  public Object getPayloadInstance() {
    return null;
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:pgpcache]");
  }

  @Override
  public String getResourceUri() {
    return "/pgp/cache";
  }

  @DELETE
  @ResourceMethodSignature
  public void delete(Context context, Request request, Response response) throws ResourceException {
    try {
      // Any exception, checked or unchecked, becomes a 500 response carrying the original cause.
      keyManager.updatePublicKeys();
    } catch (Exception e) {
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
    }
  }

}
