/*
 * Fills a search record with Swift metadata taken from an asset. The scope is read from the
 * component's "swift" attributes when a component exists, and from the asset's own "swift"
 * attributes when that yields null; the asset kind is always read from the asset. Scope goes to
 * format field 1 and asset kind to format field 2, matching the Swift search mappings, and the
 * keywords get "swift" plus the scope.
 */
package com.telralix.nexus.repository.swift.internal.search;

import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.search.sql.SearchCustomFieldContributor;
import org.sonatype.nexus.repository.search.sql.SearchRecord;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Swift search custom field contributor.
 * Populates search table with Swift specific metadata.
 */
@Singleton
@Component
@Qualifier("swift")
public class SwiftSearchCustomFieldContributor
    extends ComponentSupport
    implements SearchCustomFieldContributor
{
  @Override
  public void populateSearchCustomFields(SearchRecord searchTableData, Asset asset) {
    log.debug("Populating search custom fields for Swift asset {}", asset.path());

    // Extract scope from component or asset attributes
    String scope = null;
    if (asset.component().isPresent()) {
      org.sonatype.nexus.repository.content.Component component = asset.component().get();
      // A missing or non-map "swift" value is treated as an empty map, so a malformed entry gives
      // a null scope instead of a cast failure.
      Object attrs = component.attributes().get("swift");
      @SuppressWarnings("unchecked")
      Map<String, String> componentAttributes = attrs instanceof Map
          ? (Map<String, String>) attrs
          : Collections.emptyMap();
      scope = componentAttributes.get("scope");
    }

    // Fallback to asset attributes if scope not found in component
    if (scope == null) {
      // Covers both assets without a component and components whose map has no scope entry.
      Object assetAttrs = asset.attributes().get("swift");
      @SuppressWarnings("unchecked")
      Map<String, String> assetAttributes = assetAttrs instanceof Map
          ? (Map<String, String>) assetAttrs
          : Collections.emptyMap();
      scope = assetAttributes.get("scope");
    }

    // Extract asset kind from attributes
    Object assetAttrsForKind = asset.attributes().get("swift");
    @SuppressWarnings("unchecked")
    Map<String, String> assetAttributesForKind = assetAttrsForKind instanceof Map
        ? (Map<String, String>) assetAttrsForKind
        : Collections.emptyMap();
    String assetKind = assetAttributesForKind.get("asset_kind");

    // Populate format fields with scope and asset kind
    Optional.ofNullable(scope).ifPresent(searchTableData::addFormatFieldValue1);
    // Null values are skipped, so no field is set rather than a null one; for example, scope
    // "apple" with no asset_kind sets only field 1.
    Optional.ofNullable(assetKind).ifPresent(searchTableData::addFormatFieldValue2);

    // Add Swift keyword and scope
    searchTableData.addKeyword("swift");
    // The "swift" keyword is added every time; the scope keyword only when a scope was found.
    Optional.ofNullable(scope).ifPresent(searchTableData::addKeyword);
  }

}
