/*
 * Declares how Swift search parameters map to stored data: "swift.scope" to the scope attribute in
 * format field 1 and "swift.asset_kind" to the asset kind in format field 2. These slots must
 * match where the search custom field contributor writes the values. get returns the same fixed
 * list on every call.
 */
package com.telralix.nexus.repository.swift.internal.search;

import com.google.common.collect.ImmutableList;

import jakarta.inject.Singleton;

import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.rest.SearchMapping;
import org.sonatype.nexus.repository.rest.SearchMappings;
import org.sonatype.nexus.repository.rest.sql.SearchField;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Swift search mappings.
 * Defines the search mappings for Swift packages.
 */
@Component
@Qualifier("swift")
@Singleton
public class SwiftSearchMappings extends ComponentSupport implements SearchMappings {

  /**
   * The list is immutable, so it can be handed to every caller without copying.
   */
  private static final List<SearchMapping> MAPPINGS = ImmutableList.of(
      new SearchMapping("swift.scope", "attributes.swift.scope", "swift scope", SearchField.FORMAT_FIELD_1),
      new SearchMapping("swift.asset_kind", "attributes.swift.asset_kind", "swift asset kind",
          SearchField.FORMAT_FIELD_2)
  );

  @Override
  public Iterable<SearchMapping> get() {
    return MAPPINGS;
  }
}
