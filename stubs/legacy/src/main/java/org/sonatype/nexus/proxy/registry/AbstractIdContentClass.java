/*
 * Stand-in for the older host's repository API: base of the content classes known by their id;
 * compatible with those of the same id.
 */
package org.sonatype.nexus.proxy.registry;

public abstract class AbstractIdContentClass
    implements ContentClass
{
  @Override
  public boolean isCompatible(final ContentClass contentClass) {
    return contentClass != null && getId().equals(contentClass.getId());
  }
}
