/*
 * Stand-in for the older host's repository API: applies the stored settings of a proxy repository.
 */
package org.sonatype.nexus.proxy.repository;

public abstract class AbstractProxyRepositoryConfigurator
    extends AbstractRepositoryConfigurator
{
}
