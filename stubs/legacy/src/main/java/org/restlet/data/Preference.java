/*
 * Stand-in for Restlet 1.x (no registry serves it): a preferred metadata value (media type,
 * language...) with its quality.
 */
package org.restlet.data;

public class Preference<T>
{
  private final T metadata;

  private final float quality;

  public Preference(final T metadata) {
    this(metadata, 1F);
  }

  public Preference(final T metadata, final float quality) {
    this.metadata = metadata;
    this.quality = quality;
  }

  public T getMetadata() {
    return metadata;
  }

  public float getQuality() {
    return quality;
  }
}
