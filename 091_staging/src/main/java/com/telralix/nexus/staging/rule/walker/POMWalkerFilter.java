/*
 * Limits a repository walk to POM files. Only file items whose path ends in .pom are processed,
 * and collections whose path starts with "/." are not descended into.
 */
package com.telralix.nexus.staging.rule.walker;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

public class POMWalkerFilter
    implements WalkerFilter
{
  public boolean shouldProcess(WalkerContext context, StorageItem item) {
    if (!(item instanceof StorageFileItem)) {
      return false;
    }

    if (item.getPath().endsWith(".pom")) {
      return true;
    }

    return false;
  }

  public boolean shouldProcessRecursively(WalkerContext context, StorageCollectionItem coll) {
    // For example, a collection at /.nexus is skipped while /com/example is walked.
    if (coll.getPath().startsWith("/.")) {
      return false;
    }

    return true;
  }

}
