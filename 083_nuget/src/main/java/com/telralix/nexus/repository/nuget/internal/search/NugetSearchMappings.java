/*
 * Supplies the fixed list of NuGet search mappings, linking each public search alias to its stored
 * attribute path, a display label and the search table column that holds it. The columns line up
 * with the format fields filled by NugetSearchCustomFieldContributor: id in field 1, then tags,
 * title, authors, description and summary in fields 2 to 6.
 */
package com.telralix.nexus.repository.nuget.internal.search;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.rest.SearchMapping;
import org.sonatype.nexus.repository.rest.SearchMappings;
import org.sonatype.nexus.repository.rest.sql.SearchField;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Nuget search mappings.
 */
@Component
@Qualifier("nuget")
@Scope(value = "singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetSearchMappings
    extends ComponentSupport
    implements SearchMappings
{
  /**
   * The id entry uses the four-argument constructor while the others pass an explicit Boolean, and
   * the prerelease entry points at the dedicated PRERELEASE column rather than a numbered field.
   */
  private static final List<SearchMapping> MAPPINGS = ImmutableList.of(
      new SearchMapping("nuget.id", "attributes.nuget.id", "NuGet id", SearchField.FORMAT_FIELD_1),
      new SearchMapping("nuget.tags", "assets.attributes.nuget.tags", "NuGet tags", SearchField.FORMAT_FIELD_2, false),
      new SearchMapping("nuget.title", "assets.attributes.nuget.title", "NuGet title", SearchField.FORMAT_FIELD_3, false),
      new SearchMapping("nuget.authors", "assets.attributes.nuget.authors", "NuGet authors", SearchField.FORMAT_FIELD_4, false),
      new SearchMapping("nuget.description", "assets.attributes.nuget.description", "NuGet description", SearchField.FORMAT_FIELD_5, false),
      new SearchMapping("nuget.summary", "assets.attributes.nuget.summary", "NuGet summary", SearchField.FORMAT_FIELD_6, false),
      new SearchMapping("nuget.is_prerelease", "prerelease", "NuGet prerelease", SearchField.PRERELEASE, true)
  );

  @Override
  public Iterable<SearchMapping> get() {
    return MAPPINGS;
  }
}
