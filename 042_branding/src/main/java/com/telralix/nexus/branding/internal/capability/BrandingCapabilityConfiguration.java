/*
 * Holds the single branding setting and converts it to and from the string map that the capability
 * framework stores.
 */
package com.telralix.nexus.branding.internal.capability;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Maps;

import java.util.Map;

import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * Branding capability configuration.
 */
public class BrandingCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  public static final String BRANDING_IMAGE_PATH = "brandingImagePath";

  /**
   * Branding image path. Can be absolute or relative to nexus work directory.
   */
  private String brandingImagePath;

  public BrandingCapabilityConfiguration() {
  }

  public BrandingCapabilityConfiguration(final Map<String, String> properties) {
    checkNotNull(properties);

    // A map without the key yields a null path, which Branding.enable rejects through checkNotNull
    // in the resource bundle.
    this.brandingImagePath = properties.get(BRANDING_IMAGE_PATH);
  }

  public String getBrandingImagePath() {
    return brandingImagePath;
  }

  public BrandingCapabilityConfiguration withBrandingImagePath(final String brandingImagePath) {
    this.brandingImagePath = brandingImagePath;

    return this;
  }

  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    // The key is always written, even with a null value, which a HashMap accepts.
    props.put(BRANDING_IMAGE_PATH, brandingImagePath);
    return props;
  }

  @Override
  public String toString() {
    // Renders like BrandingCapabilityConfiguration{brandingImagePath='conf/branding.png'}.
    final StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName());
    sb.append("{");
    sb.append(BRANDING_IMAGE_PATH + "='").append(brandingImagePath).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
