/*
 * Contributes at most one static resource, an image file served at "/images/header_branding.png"
 * with its MIME type guessed from the file path. The image comes from the injected
 * branding.image.path when that value is set. Otherwise it falls back to conf/branding.png under
 * the working directory. Every failed check logs a warning and yields an empty list, so nothing is
 * contributed.
 */
package com.telralix.nexus.branding;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.inject.Nullable;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.plugins.rest.ExternalStaticResource;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;
import org.sonatype.nexus.plugins.rest.StaticResource;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Contributes the configured branding image as the header branding static resource.
 */
@Named("branding")
@Singleton
public class BrandingResourceBundle
    implements NexusResourceBundle
{
  private static final Logger LOG = LoggerFactory.getLogger(BrandingResourceBundle.class);

  private final MimeSupport mimeSupport;

  private final ApplicationConfiguration applicationConfiguration;

  private final String brandingImagePath;

  @Inject
  public BrandingResourceBundle(final MimeSupport mimeSupport, final ApplicationConfiguration applicationConfiguration, @Nullable @Named("${branding.image.path}") final String brandingImagePath) {
    this.mimeSupport = checkNotNull(mimeSupport);
    this.applicationConfiguration = checkNotNull(applicationConfiguration);
    this.brandingImagePath = brandingImagePath;
  }

  @Override
  public List<StaticResource> getContributedResouces() {
    // A new list is built on each call, and it is empty rather than null when no image qualifies.
    final List<StaticResource> result = new ArrayList<StaticResource>();
    final File brandingImageFile = getBrandingImageFile();
    if (brandingImageFile != null) {
      LOG.info("Using branding image: {}", brandingImageFile.getAbsolutePath());

      // The MIME type is guessed from the file's absolute path, so the served type follows the
      // file's extension.
      result.add(new ExternalStaticResource(brandingImageFile, "/images/header_branding.png", mimeSupport.guessMimeTypeFromPath(brandingImageFile.getAbsolutePath())));
    }
    return result;
  }

  /**
   * Returns null instead of throwing on any failed check, and the caller reads null as nothing to
   * contribute.
   */
  private File getBrandingImageFile() {
    String warningMessage = "When using the nexus-branding-plugin, you must set the property:"
        +"'branding.image.path' to the absolute path of a PNG image or have a branding image located in '<nexus-work>/conf/branding.png'";
    // For example, "/opt/logo.png" takes this branch, while "${branding.image.path}" or "" goes to
    // the working-directory fallback. An explicit path that fails its checks does not fall back.
    if (!StringUtils.isEmpty(brandingImagePath) && !brandingImagePath.contains("${")) {
      File brandingImageFile = new File(brandingImagePath);
      if (!brandingImageFile.exists()) {
        LOG.warn(warningMessage+" File: '"+brandingImagePath+"' does not exist.");
        return null;
      }
      // The comparison lowercases the name, so "Logo.PNG" is accepted, but an existing "logo.jpg"
      // is rejected.
      if (!brandingImageFile.getName().toLowerCase().endsWith(".png")) {
        LOG.warn(warningMessage+" File: '"+brandingImagePath+"' is not a PNG.");
        return null;
      }

      return brandingImageFile;
    } else {
      // The fallback file is only checked for existence, since its fixed name already ends in
      // ".png".
      File defaultBrandingFile = new File(applicationConfiguration.getWorkingDirectory(), "conf/branding.png");
      if(defaultBrandingFile.exists()){
        return defaultBrandingFile;
      } else {
        LOG.warn(warningMessage);
        return null;
      }
    }

  }

}
