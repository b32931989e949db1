package com.telralix.nexus.repository.nuget;

import java.io.IOException;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;

/**
 * Operations on Nuget assets/components.
 */
public interface NugetFacet
  extends Facet
{
  /**
   * Returns the asset represented by the specified {@link Context}.
   */
  @Nullable
  Content getItem(Context context) throws IOException;

  /**
   * Stores the given content for the specified {@link Context}.
   */
  Content storeItem(Context context, Content content) throws IOException;
  
  /**
   * Attaches the given cache information to the content held for this context, which can fail with
   * an I/O error.
   */
  void setCacheInfo(Context context, Content content, CacheInfo cacheInfo) throws IOException;
}
