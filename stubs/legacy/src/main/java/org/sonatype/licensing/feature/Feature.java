/*
 * Stand-in for the older host's licensing library: a feature a licence may grant.
 */
package org.sonatype.licensing.feature;

public interface Feature
{
  String getId();

  String getName();

  String getDescription();

  String getShortName();
}
