/*
 * Supplies Composer's search mappings. Three fixed entries link the composer.vendor,
 * composer.package and composer.version aliases to their asset attribute paths and to the generic
 * namespace, name and version search fields.
 */
package com.telralix.nexus.repository.composer.internal.services;

import com.google.common.collect.ImmutableList;

import jakarta.inject.Singleton;

import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.rest.SearchMapping;
import org.sonatype.nexus.repository.rest.SearchMappings;
import org.sonatype.nexus.repository.rest.sql.SearchField;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("composer")
@Singleton
public class ComposerSearchMappings
    extends ComponentSupport
    implements SearchMappings
{
  /**
   * Built once as an immutable list, so get returns the same unmodifiable instance to every
   * caller.
   */
  private static final List<SearchMapping> MAPPINGS = ImmutableList.of(
      new SearchMapping("composer.vendor", "assets.attributes.composer.vendor", "Vendor", SearchField.NAMESPACE),
      new SearchMapping("composer.package", "assets.attributes.composer.package", "Package", SearchField.NAME),
      new SearchMapping("composer.version", "assets.attributes.composer.version", "Version", SearchField.VERSION)
  );

  @Override
  public Iterable<SearchMapping> get() {
    return MAPPINGS;
  }
}
