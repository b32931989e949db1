/*
 * Declares, under the "terraform" qualifier, the fixed set of asset attribute keys that
 * listExposedAttributeKeys reports for Terraform assets.
 */
package com.telralix.nexus.repository.terraform.internal;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonatype.nexus.repository.rest.api.AssetXODescriptor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier("terraform")
@Scope("prototype")
public class TerraformAssetXODescriptor
    implements AssetXODescriptor
{
  /**
   * Built once when the class loads, and the same set is returned on every call; version,
   * description and the other stored keys are not exposed.
   */
  private static final Set<String> attributeKeys = Stream.of("name", "namespace", "provider", "os", "architecture", "asset_kind")
      .collect(Collectors.toSet());

  @Override
  public Set<String> listExposedAttributeKeys() {
    return attributeKeys;
  }
}
