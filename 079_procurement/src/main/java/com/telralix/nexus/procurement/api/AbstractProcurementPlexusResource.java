/*
 * Gives the procurement REST resources their shared pieces: the injected procurement configuration
 * and manager, the repository id from the request attributes, a licence check, and one method that
 * turns exceptions into HTTP statuses. Subclasses reach the collaborators through the protected
 * getters, can call isLicenseValid before doing work, and can pass any caught exception to
 * handleException, which always ends the request by throwing. configureXStream adds the
 * procurement DTO setup on top of the parent's setup on the same XStream instance.
 */
package com.telralix.nexus.procurement.api;

import com.google.common.base.Preconditions;
import com.telralix.nexus.procurement.ProcurementManager;
import com.telralix.nexus.procurement.api.dto.XStreamBuilder;
import com.telralix.nexus.procurement.persist.ProcurementConfiguration;
import com.thoughtworks.xstream.XStream;

import org.restlet.data.Request;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;

/**
 * Base of the procurement resources: the manager, the repository id of the path, the licence check
 * and the mapping of failures to HTTP answers.
 */
public abstract class AbstractProcurementPlexusResource
    extends AbstractNexusPlexusResource
{
  private final ProcurementConfiguration procurementConfiguration;

  private final ProcurementManager procurementManager;

  private final ProductLicenseManager licenseManager;

  /**
   * The single feature that isLicenseValid checks; it is fixed for the lifetime of the resource.
   */
  private final Feature feature;

  protected AbstractProcurementPlexusResource(final ProcurementConfiguration procurementConfiguration,
                                              final ProcurementManager procurementManager,
                                              final ProductLicenseManager licenseManager,
                                              final Feature feature)
  {
    this.procurementConfiguration = Preconditions.checkNotNull(procurementConfiguration);
    this.procurementManager = Preconditions.checkNotNull(procurementManager);
    this.licenseManager = Preconditions.checkNotNull(licenseManager);
    this.feature = Preconditions.checkNotNull(feature);
  }

  @Override
  public void configureXStream(final XStream xstream) {
    super.configureXStream(xstream);
    XStreamBuilder.configureXStreamWithDTOs(xstream);
  }

  protected ProcurementConfiguration getProcurementConfiguration() {
    return procurementConfiguration;
  }

  protected ProcurementManager getProcurementManager() {
    return procurementManager;
  }

  /**
   * The repository id the route took from the path.
   */
  protected String getRepositoryId(final Request request) {
    // String.valueOf turns a missing attribute into the text "null" instead of null, so callers
    // always get a non-null string.
    return String.valueOf(request.getAttributes().get(ProcurementPlexusResourceConst.REPOSITORY_ID_KEY));
  }

  /**
   * True only while an installed licence grants the procurement feature.
   */
  protected boolean isLicenseValid() {
    try {
      licenseManager.verifyLicenseAndFeature(feature);
      return true;
    }
    catch (LicensingException e) {
      // Logged only at debug level, and the exception goes no further; callers see only false.
      getLogger().debug("Procurement is not licensed", e);
      return false;
    }
  }

  /**
   * Always throws: 404 for an unknown repository, 402 for a licence failure, 400 for refused
   * settings, 500 otherwise.
   */
  protected void handleException(final Request request, final Exception e)
      throws ResourceException
  {
    // An exception that already carries a status passes through unchanged, so a status chosen by a
    // subclass is not turned into a 500.
    if (e instanceof ResourceException) {
      throw (ResourceException) e;
    }
    if (e instanceof NoSuchRepositoryException) {
      throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, e.getMessage());
    }
    if (e instanceof LicensingException) {
      throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage());
    }
    if (e instanceof ConfigurationException) {
      // Refused settings are logged only at debug level, and the client gets a 400 that carries
      // the exception's message.
      getLogger().debug(e.getMessage(), e);
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
    }
    // Only failures that match none of the cases above are logged at warn level, with the
    // request's resource reference, and the exception is kept as the cause of the 500.
    getLogger().warn("Procurement request to {} failed", request.getResourceRef(), e);
    throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage(), e);
  }
}
