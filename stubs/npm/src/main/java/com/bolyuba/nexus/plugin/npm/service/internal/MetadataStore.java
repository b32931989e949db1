/*
 * Stand-in for the older host's npm plugin: where the metadata documents of the packages of npm
 * repositories are kept.
 */
package com.bolyuba.nexus.plugin.npm.service.internal;

import com.bolyuba.nexus.plugin.npm.NpmRepository;
import com.bolyuba.nexus.plugin.npm.service.PackageRoot;

public interface MetadataStore
{
  /**
   * The package's document in the repository; null when it has none.
   */
  PackageRoot getPackageByName(NpmRepository repository, String packageName);
}
