/*
 * Stand-in for the older host's Yum plugin: the Yum metadata of a hosted repository, made from its RPMs.
 */
package org.sonatype.nexus.yum;

public interface YumHosted
    extends Yum
{
  /**
   * Makes the repository's metadata anew from the RPMs it holds.
   */
  void regenerate();
}
