/*
 * Stand-in for the older host's capabilities: the validators the host offers descriptors.
 */
package org.sonatype.nexus.plugins.capabilities.support.validator;

public interface Validators
{
  CapabilityValidators capability();

  LogicalValidators logical();

  ValueValidators value();

  RepositoryValidators repository();
}
