/*
 * At startup, creates a branding capability when none of its type exists, taking the image path
 * from the branding.image.path property or, when that is unset, using conf/branding.png if that
 * file exists under the working directory. An existing capability is never replaced, so the
 * property and default file only matter before one is created.
 */
package com.telralix.nexus.branding.internal.capability;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.File;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.eclipse.sisu.EagerSingleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityBooterSupport;

/**
 * Booter to setup Branding capability.
 */
@Named
@EagerSingleton
public class BrandingCapabilityBooter
    extends CapabilityBooterSupport
{
  private static final Logger log = LoggerFactory.getLogger(CapabilityBooterSupport.class);

  private final Provider<ApplicationConfiguration> applicationConfiguration;

  private final String brandingImagePath;

  /**
   * The property is nullable, so the booter still constructs when it is not defined.
   */
  @Inject
  public BrandingCapabilityBooter(final Provider<ApplicationConfiguration> applicationConfiguration,
                                  @Nullable @Named("${branding.image.path}") final String brandingImagePath)
  {
    this.applicationConfiguration = checkNotNull(applicationConfiguration);
    this.brandingImagePath = brandingImagePath;
  }

  @Override
  protected void boot(final CapabilityRegistry registry) throws Exception {
    if (findCapability(registry, BrandingCapabilityDescriptor.TYPE) == null) {
      String path = brandingImagePath;
      // The default file is only checked for existence here; with no property and
      // <work>/conf/branding.png present, the capability gets the relative path conf/branding.png,
      // which is later resolved against the same working directory.
      if (path == null &&
          new File(applicationConfiguration.get().getWorkingDirectory(),
              BrandingCapabilityDescriptor.DEFAULT_BRANDING_IMAGE_LOCATION).exists()) {
        path = BrandingCapabilityDescriptor.DEFAULT_BRANDING_IMAGE_LOCATION;
      }
      if (path != null) {
        maybeAddCapability(registry,
            BrandingCapabilityDescriptor.TYPE,
            true,
            null,
            new BrandingCapabilityConfiguration()
                .withBrandingImagePath(path)
                .asMap());
      }
    }
    if (brandingImagePath != null) {
      log.warn("Branding via 'branding.image.path' property is no longer supported. "
          + "Use Capabilities UI to brand Nexus");
    }
  }
}
