/*
 * Stand-in for the older host's form fields: a field choosing one repository from a list.
 */
package org.sonatype.nexus.formfields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RepositoryCombobox
    extends AbstractFormField
{
  public RepositoryCombobox(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required, null);
  }

  private final List<Class<?>> facets = new ArrayList<>();

  /**
   * Offers only the repositories having any of the facets.
   */
  public RepositoryCombobox includingAnyOfFacets(final Class<?>... facets) {
    this.facets.addAll(Arrays.asList(facets));
    return this;
  }
}
