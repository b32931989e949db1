/*
 * Shared base for staging REST resources, into which Plexus injects the staging configuration,
 * staging manager, license manager and the "Staging" feature. Subclasses reach the first two
 * through getters, and the other two through isLicenseValid. configureXStream adds staging DTO
 * settings on top of the parent's, and getCurrentUserId resolves who made the request.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.api.dto.StagingXStreamConfigurator;
import com.telralix.nexus.staging.persist.StagingConfiguration;
import com.thoughtworks.xstream.XStream;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.data.Request;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;

public abstract class AbstractStagingPlexusResource
    extends AbstractNexusPlexusResource
{
  @Requirement(role = StagingConfiguration.class)
  private StagingConfiguration configuration;

  @Requirement(role = StagingManager.class)
  private StagingManager manager;

  @Requirement(role = ProductLicenseManager.class)
  private ProductLicenseManager licenseManager;

  @Requirement(role = Feature.class, hint = "Staging")
  private Feature feature;

  @Override
  public void configureXStream(XStream xstream) {
    // The parent runs first, so the staging settings are applied after and take effect on top of
    // it.
    super.configureXStream(xstream);
    StagingXStreamConfigurator.configureXStream(xstream);
  }

  public StagingConfiguration getConfiguration() {
    return configuration;
  }

  public StagingManager getManager() {
    return manager;
  }

  /**
   * Turns a LicensingException from verification into false, logged only at debug level, so
   * callers can branch instead of catching.
   */
  protected boolean isLicenseValid() {
    try {
      this.licenseManager.verifyLicenseAndFeature(feature);
      return true;
    }
    catch (LicensingException e) {
      getLogger().debug("License not validated");
      return false;
    }
  }

  /**
   * Prefers the identifier from the request's challenge response. Otherwise it falls back to the
   * current Shiro subject's principal, and returns null when neither is present.
   */
  protected String getCurrentUserId(Request request) {
    if (request.getChallengeResponse() != null && request.getChallengeResponse().getIdentifier() != null) {
      return request.getChallengeResponse().getIdentifier();
    }
    Subject subject = SecurityUtils.getSubject();
    if (subject != null && subject.getPrincipal() != null) {
      return subject.getPrincipal().toString();
    }
    return null;
  }

}
