/*
 * Stand-in for the host's licensing library: a licensed feature.
 */
package org.sonatype.licensing.feature;

public interface Feature
{
  String getId();

  String getName();

  String getDescription();

  String getShortName();
}
