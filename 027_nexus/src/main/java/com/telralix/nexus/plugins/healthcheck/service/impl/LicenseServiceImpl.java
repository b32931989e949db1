package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;

import org.sonatype.nexus.common.app.ApplicationLicense;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The health check's detail and alert data come with a valid, paid licence (not an evaluation); without a
 * licence there is neither.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class LicenseServiceImpl
    implements LicenseService
{
  private final ObjectProvider<ApplicationLicense> applicationLicense;

  @Autowired
  public LicenseServiceImpl(final ObjectProvider<ApplicationLicense> applicationLicense) {
    this.applicationLicense = applicationLicense;
  }

  @Override
  public boolean isDetailedReportSupported() {
    return isPaidLicense();
  }

  @Override
  public boolean isSearchAlertDataSupported() {
    return isPaidLicense();
  }

  @Override
  public String getLicenseId() {
    ApplicationLicense license = applicationLicense.getIfAvailable();
    return license != null && license.isInstalled() ? license.getFingerprint() : null;
  }

  private boolean isPaidLicense() {
    ApplicationLicense license = applicationLicense.getIfAvailable();
    return license != null && license.isValid() && !license.isEvaluation();
  }
}
