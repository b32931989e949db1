/*
 * Stand-in for the host's form fields: a choice of repository by name, the listed repositories filtered by
 * facet, format and type; "*" (all repositories) and "*<format>" (all of a format) may be offered as entries.
 */
package org.sonatype.nexus.formfields;

import java.util.Arrays;

import static java.util.stream.Collectors.toList;

public class RepositoryCombobox
    extends ComboboxFormField<String>
{
  public RepositoryCombobox(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
    withStoreApi("coreui_Repository.readReferences").withIdMapping("name");
  }

  public RepositoryCombobox includingAnyOfFacets(final Class<?>... facets) {
    getAttributes().put("facets", Arrays.stream(facets).map(Class::getName).collect(toList()));
    return this;
  }

  public RepositoryCombobox includingAnyOfFormats(final String... formats) {
    getAttributes().put("formats", Arrays.asList(formats));
    return this;
  }

  public RepositoryCombobox includingAnyOfTypes(final String... types) {
    getAttributes().put("types", Arrays.asList(types));
    return this;
  }

  public RepositoryCombobox includeAnEntryForAllRepositories() {
    getAttributes().put("allRepositoriesEntry", true);
    return this;
  }

  public RepositoryCombobox includeEntriesForAllFormats() {
    getAttributes().put("allFormatsEntries", true);
    return this;
  }
}
