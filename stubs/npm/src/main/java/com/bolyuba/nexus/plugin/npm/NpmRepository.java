/*
 * Stand-in for the older host's npm plugin: an npm repository.
 */
package com.bolyuba.nexus.plugin.npm;

import org.sonatype.nexus.proxy.repository.Repository;

public interface NpmRepository
    extends Repository
{
}
