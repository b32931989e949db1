/*
 * Stand-in for the older host's REST model: the answer of a content listing.
 */
package org.sonatype.nexus.rest.model;

import java.util.ArrayList;
import java.util.List;

public class ContentListResourceResponse
    extends NexusResponse
{
  private final List<ContentListResource> data = new ArrayList<>();

  public List<ContentListResource> getData() {
    return data;
  }

  public void addData(final ContentListResource resource) {
    data.add(resource);
  }
}
