package com.telralix.nexus.blobstore.pro.s3.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.app.ApplicationLicense;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Whether the licence lets the S3 blob store hand out pre-signed download addresses: a valid, unexpired licence
 * must be installed. Asked on every request, so a licence that lapses stops new addresses.
 */
@Component
@ConditionalOnEdition(pro = true, cloud = true)
public class ProS3BlobStoreLicenseCheck
{
  private final ObjectProvider<ApplicationLicense> applicationLicense;

  @Autowired
  public ProS3BlobStoreLicenseCheck(final ObjectProvider<ApplicationLicense> applicationLicense) {
    this.applicationLicense = applicationLicense;
  }

  public boolean isLicenseValid() {
    ApplicationLicense license = applicationLicense.getIfAvailable();
    return license != null && license.isInstalled() && license.isValid() && !license.isExpired();
  }
}
