/*
 * Tells the REST asset API which attribute keys to expose for Composer assets: vendor, package and
 * version. The key set is static and built once, so every prototype instance returns the same set,
 * and a change to it would reach all of them.
 */
package com.telralix.nexus.repository.composer.internal;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonatype.nexus.repository.rest.api.AssetXODescriptor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier(ComposerFormat.NAME)
@Scope("prototype")
public class ComposerAssetXODescriptor
    implements AssetXODescriptor
{
  private static final Set<String> attributeKeys =
      Stream.of("vendor", "package", ComposerAttributes.P_VERSION)
          .collect(Collectors.toSet());

  @Override
  public Set<String> listExposedAttributeKeys() {
    return attributeKeys;
  }
}
