/*
 * Stand-in for the older host's REST layer: builds the security filter expression guarding a resource's path,
 * e.g. "authcBasic,perms[nexus:foo:read]". A path taken from a resource has its "{name}" segments widened to
 * "*".
 */
package org.sonatype.nexus.rest;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

import static com.google.common.base.Preconditions.checkState;

public class PathProtectionDescriptorBuilder
{
  private String path;

  private final List<String> filters = new ArrayList<>();

  public PathProtectionDescriptorBuilder path(final String path) {
    this.path = path;
    return this;
  }

  public PathProtectionDescriptorBuilder path(final PlexusResource resource) {
    return path(resource.getResourceUri().replaceAll("\\{[^/}]*}", "*"));
  }

  public PathProtectionDescriptorBuilder authcBasic() {
    filters.add("authcBasic");
    return this;
  }

  public PathProtectionDescriptorBuilder perms(final String... permissions) {
    filters.add("perms[" + String.join(",", permissions) + "]");
    return this;
  }

  public PathProtectionDescriptor build() {
    checkState(path != null, "Path not set");
    return new PathProtectionDescriptor(path, String.join(",", filters));
  }
}
