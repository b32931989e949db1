/*
 * Stand-in for the policy server client's data model: the names and namespaces of a format that are proprietary to the repository manager.
 */
package com.telralix.clm.dto.model.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProprietaryComponentNames
{
  public String format;

  public List<String> names = new ArrayList<>();

  public List<String> namespaces = new ArrayList<>();

  public ProprietaryComponentNames() {
  }

  public ProprietaryComponentNames(final String format) {
    this.format = format;
  }

  public void addNames(final Collection<String> names) {
    this.names.addAll(names);
  }

  public void addNamespaces(final Collection<String> namespaces) {
    this.namespaces.addAll(namespaces);
  }
}
