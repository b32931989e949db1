/*
 * Holds the file event sink's three string settings (line format, stage directory and publish
 * directory) and converts between them and the flat string map the capability framework stores.
 * The map constructor fills in the default format "basic" when the format entry is empty by the
 * inherited isEmpty check. It copies the two directories as found, so they may be null. The
 * setters return the same instance for chaining, and asMap writes all three keys back.
 */
package com.telralix.nexus.plugins.smartproxy.event.feed.file;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * File {@link EventFeedSink} {@link Capability} configuration.
 */
public class FileSinkCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String FORMAT = "format";

  @NonNls
  public static final String DEFAULT_FORMAT = "basic";

  @NonNls
  public static final String STAGE_DIRECTORY = "stageDirectory";

  @NonNls
  public static final String PUBLISH_DIRECTORY = "publishDirectory";

  private String format;

  private String stageDirectory;

  private String publishDirectory;

  public FileSinkCapabilityConfiguration() {
    // nothing
  }

  /**
   * A null map fails at once. A map with no "format" entry yields format "basic".
   */
  public FileSinkCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);

    format = parseFormat(properties.get(FORMAT), DEFAULT_FORMAT);

    stageDirectory = properties.get(STAGE_DIRECTORY);

    publishDirectory = properties.get(PUBLISH_DIRECTORY);
  }

  /**
   * Returns the default only when the inherited isEmpty check treats the value as empty. Any other
   * value is returned unchanged, with no check against known formats.
   */
  protected String parseFormat(final String value, final String _default) {
    if (isEmpty(value)) {
      return _default;
    }
    return value;
  }

  public String getFormat() {
    return format;
  }

  public FileSinkCapabilityConfiguration setFormat(final String format) {
    this.format = format;
    return this;
  }

  public String getStageDirectory() {
    return stageDirectory;
  }

  public FileSinkCapabilityConfiguration setStageDirectory(final String stageDirectory) {
    this.stageDirectory = stageDirectory;
    return this;
  }

  public String getPublishDirectory() {
    return publishDirectory;
  }

  public FileSinkCapabilityConfiguration setPublishDirectory(final String publishDirectory) {
    this.publishDirectory = publishDirectory;
    return this;
  }

  /**
   * Builds a new HashMap on each call, so later changes to it don't reach this object. A null
   * field is stored as a key with a null value rather than being left out.
   */
  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    props.put(FORMAT, format);
    props.put(STAGE_DIRECTORY, stageDirectory);
    props.put(PUBLISH_DIRECTORY, publishDirectory);
    return props;
  }
}
