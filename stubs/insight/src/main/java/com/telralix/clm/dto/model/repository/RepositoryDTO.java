// Stand-in for the policy server client's data model: a repository of the repository manager with its firewall settings.
package com.telralix.clm.dto.model.repository;

public class RepositoryDTO
{
  public String name;

  public String format;

  public RepositoryType type;

  public boolean auditEnabled;

  public boolean quarantineEnabled;

  public boolean policyCompliantComponentSelectionEnabled;

  public boolean namespaceConfusionProtectionEnabled;
}
