/*
 * Stand-in for the older host's security: base of the dynamic security resources: builds their
 * privileges and roles when asked and remembers that they are no longer dirty.
 */
package org.sonatype.security.realms.tools;

import org.sonatype.security.model.Configuration;

public abstract class AbstractDynamicSecurityResource
    implements DynamicSecurityResource
{
  protected boolean dirty = true;

  protected abstract Configuration doGetConfiguration();

  @Override
  public Configuration getConfiguration() {
    Configuration configuration = doGetConfiguration();
    setDirty(false);
    return configuration;
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

  protected void setDirty(final boolean dirty) {
    this.dirty = dirty;
  }
}
