/*
 * Fills the NuGet columns of a search record from an asset, its component and its nuget attribute
 * map. The component name goes to format field 1, and a keyword built from the name and version is
 * added. Tags, title, authors, description and summary go to fields 2 to 6, which matches
 * NugetSearchMappings.
 */
package com.telralix.nexus.repository.nuget.internal.search.sql;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.search.sql.SearchCustomFieldContributor;
import org.sonatype.nexus.repository.search.sql.SearchRecord;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Populates the NuGet search custom fields.
 */
@Component
@Qualifier("nuget")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetSearchCustomFieldContributor
    extends ComponentSupport
    implements SearchCustomFieldContributor
{
  @Override
  @SuppressWarnings("unchecked")
  public void populateSearchCustomFields(final SearchRecord searchTableData, final Asset asset) {
    log.debug("Populating search fields for {}", asset.path());

    Object formatAttributes = asset.attributes().get("nuget");
    // Anything under nuget that is not a Map, including a missing entry, is treated as empty, so
    // the unchecked cast cannot fail.
    Map<String, Object> attributes = formatAttributes instanceof Map ? (Map<String, Object>) formatAttributes : Collections.emptyMap();

    Optional<org.sonatype.nexus.repository.content.Component> componentOpt = asset.component();
    // Assets without a component get neither the id field nor the coordinates keyword.
    if (componentOpt.isPresent()) {
      org.sonatype.nexus.repository.content.Component component = componentOpt.get();
      searchTableData.addFormatFieldValue1(component.name());

      NugetPackageCoords nugetPackageCoords = new NugetPackageCoords(component.name(), component.version());
      searchTableData.addKeyword(nugetPackageCoords.toString());
    }

    // With no attributes, fields 2 to 6 are not touched at all.
    if (!attributes.isEmpty()) {
      searchTableData.addFormatFieldValue2(stringValueOf(attributes, "tags"));
      searchTableData.addFormatFieldValue3(stringValueOf(attributes, "title"));
      searchTableData.addFormatFieldValue4(stringValueOf(attributes, "authors"));
      searchTableData.addFormatFieldValue5(stringValueOf(attributes, "description"));
      searchTableData.addFormatFieldValue6(stringValueOf(attributes, "summary"));
    }
  }

  private static String stringValueOf(final Map<String, Object> attributes, final String key) {
    Object value = attributes.get(key);

    // Missing keys give null; other values are converted with toString, so a list value would be
    // written as its list text.
    return value != null ? value.toString() : null;
  }
}
