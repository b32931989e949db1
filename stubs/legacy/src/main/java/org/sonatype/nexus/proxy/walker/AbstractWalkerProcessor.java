/*
 * Stand-in for the older host's repository API: base of the walk processors, doing nothing on any
 * step unless overridden.
 */
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageItem;

public abstract class AbstractWalkerProcessor
    implements WalkerProcessor
{
  @Override
  public void processItem(final WalkerContext context, final StorageItem item) throws Exception {
  }
}
