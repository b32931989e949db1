package com.telralix.nexus.branding.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.plugin.support.UrlWebResource;
import org.sonatype.nexus.web.WebResource;
import org.sonatype.nexus.web.WebResourceBundle;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Serve capability defined branding image.
 */
@Named
@Singleton
class BrandingResourceBundle
    extends ComponentSupport
    implements WebResourceBundle
{
  /**
   * Custom branding image path used to serve resource.
   */
  public static final String CUSTOM_BRANDING_PATH = "/images/custom_branding.png";

  /**
   * Also sets the content type of the default image, taken from the ".png" extension of the custom
   * path.
   */
  private final MimeSupport mimeSupport;

  private final ApplicationConfiguration applicationConfiguration;

  private final BrandingImageResource brandingImageResource;

  private final WebResource defaultBrandingResource;

  private final BrandingUiContributor uiContributor;

  /**
   * Holds the configured text as given. brandingImage holds the resolved file, or null when the
   * path is unset or unresolved.
   */
  private String brandingImagePath;

  private File brandingImage;

  @Inject
  BrandingResourceBundle(final MimeSupport mimeSupport,
                         final ApplicationConfiguration applicationConfiguration,
                         final BrandingUiContributor uiContributor)
  {
    this.mimeSupport = checkNotNull(mimeSupport);
    this.applicationConfiguration = checkNotNull(applicationConfiguration);
    this.uiContributor = checkNotNull(uiContributor);

    this.brandingImageResource = new BrandingImageResource();
    // Never registered on its own; the branding resource delegates to it whenever no custom file
    // resolves.
    this.defaultBrandingResource = new UrlWebResource(
        getClass().getResource("/static/default_branding.png"), CUSTOM_BRANDING_PATH,
        mimeSupport.guessMimeTypeFromPath(CUSTOM_BRANDING_PATH)
    );
  }

  /**
   * Only one resource is published, so the custom and default images share CUSTOM_BRANDING_PATH.
   */
  public List<WebResource> getResources() {
    return Lists.<WebResource>newArrayList(brandingImageResource);
  }

  /**
   * Configures branding image.
   *
   * @param brandingImagePath path to branding image, can be absolute or relative to Nexus work directory
   */
  void setBrandingImage(final String brandingImagePath) {
    // A null path fails here, before the UI contribution is turned on.
    this.brandingImagePath = checkNotNull(brandingImagePath);
    // Enabled even when validation below fails, in which case the default image is served.
    uiContributor.enable();
    validate();
  }

  /**
   * Reverts to default branding image.
   */
  void resetBrandingImage() {
    // Clearing both fields makes isValid false, so the resource falls back to the default image.
    uiContributor.disable();
    this.brandingImagePath = null;
    this.brandingImage = null;
    log.debug("Branding image reset");
  }

  /**
   * Retrieves current branding image.
   *
   * @return branding image file or null if not present
   */
  File brandingImage() {
    return brandingImage;
  }

  /**
   * Validates provided branding image path.
   *
   * @param brandingImagePath path to branding image, can be absolute or relative to Nexus work directory
   * @return absolute {@link File} for branding image
   * @throws FileNotFoundException if file is not found
   */
  File validateBrandingImage(final String brandingImagePath) throws FileNotFoundException {
    // A reset path is null and reaches this branch through validate().
    if (brandingImagePath == null) {
      throw new FileNotFoundException("Branding image path is empty");
    }
    // A path such as "conf/branding.png" is tried first against the process's current directory,
    // then under the working directory. Directories are rejected in both places.
    File image = new File(brandingImagePath);
    if (image.exists() && image.isFile()) {
      return image.getAbsoluteFile();
    }
    else {
      image = new File(applicationConfiguration.getWorkingDirectory(), brandingImagePath);
      if (image.exists() && image.isFile()) {
        return image.getAbsoluteFile();
      }
    }
    // By now image holds the working-directory candidate, so the message names both locations
    // tried.
    throw new FileNotFoundException(
        "Branding image could not be found at '" + brandingImagePath + "' or '" + image.getAbsolutePath() + "'");
  }

  /**
   * Validate branding image and log a debug message if incorrect file provided.
   */
  private boolean validate() {
    try {
      // Each call re-resolves the path, so a file created or deleted after enable is picked up.
      final File image = validateBrandingImage(brandingImagePath);
      brandingImage = image;
      log.debug("Using branding image {}", image.getAbsolutePath());
    }
    catch (FileNotFoundException e) {
      brandingImage = null;
      log.debug(e.getMessage());
    }
    return isValid();
  }

  private boolean isValid() {
    return brandingImage != null;
  }

  /**
   * {@link WebResource} for configured branding image.
   */
  private class BrandingImageResource
      implements WebResource
  {
    public boolean isCacheable() {
      return true;
    }

    public String getPath() {
      return CUSTOM_BRANDING_PATH;
    }

    public String getContentType() {
      // Only this accessor re-resolves the path. getSize and getInputStream reuse the file found
      // by the latest validate().
      validate();
      final File image = brandingImage;
      return image != null ? mimeSupport.guessMimeTypeFromPath(image.getAbsolutePath())
          : defaultBrandingResource.getContentType();
    }

    public long getSize() {
      final File image = brandingImage;
      return image != null ? image.length() : defaultBrandingResource.getSize();
    }

    public long getLastModified() {
      return System.currentTimeMillis();
    }

    public InputStream getInputStream() throws IOException {
      final File image = brandingImage;
      return image != null ? new BufferedInputStream(new FileInputStream(image))
          : defaultBrandingResource.getInputStream();
    }
  }
}
