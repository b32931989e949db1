/*
 * Stand-in for the policy server client's data model: the paths of a repository released from quarantine since a time.
 */
package com.telralix.clm.dto.model.component;

import java.util.HashSet;
import java.util.Set;

public class UnquarantinedComponentList
{
  public Set<String> pathnames = new HashSet<>();
}
