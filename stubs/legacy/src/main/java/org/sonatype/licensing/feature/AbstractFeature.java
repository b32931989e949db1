/*
 * Stand-in for the older host's licensing library: base of the features.
 */
package org.sonatype.licensing.feature;

public abstract class AbstractFeature
    implements Feature
{
}
