package com.telralix.nexus.repository.terraform.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.terraform.internal.util.TerraformPathParser;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.springframework.stereotype.Component;

/**
 * Extracts attributes from Terraform package paths.
 */
@Component
public class TerraformFormatAttributesExtractor {
  
  private final TerraformPathParser pathParser;
  
  @Inject
  public TerraformFormatAttributesExtractor(final TerraformPathParser pathParser) {
    this.pathParser = Preconditions.checkNotNull(pathParser);
  }
  
  /**
   * Extracts attributes from a Terraform package path.
   *
   * @param path the package path
   * @param name the package name
   * @param version the package version
   * @param assetKind the asset kind
   * @return NestedAttributesMap with extracted attributes
   */
  public NestedAttributesMap extractAttributes(
      final String path,
      final String name,
      final String version,
      final AssetKind assetKind) {
    
    // All four inputs are required. Asset kind, name and version are stored even when the path
    // cannot be parsed.
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(version);
    Preconditions.checkNotNull(assetKind);
    
    NestedAttributesMap attributes = new NestedAttributesMap("attributes", new HashMap<>());
    
    // Store core attributes
    attributes.set(TerraformAttributes.P_ASSET_KIND, assetKind.name());
    attributes.set(TerraformAttributes.P_NAME, name);
    attributes.set(TerraformAttributes.P_VERSION, version);
    
    // Parse path for additional attributes
    Optional<TerraformPathParser.ParsedPath> parsedPath = pathParser.parse(path);
    // An unparsable path adds nothing beyond the core attributes. Blank parsed values are never
    // stored.
    if (parsedPath.isPresent()) {
      TerraformPathParser.ParsedPath parsed = parsedPath.get();
      
      // Add namespace if available
      if (StringUtils.isNotBlank(parsed.getNamespace())) {
        attributes.set(TerraformAttributes.P_NAMESPACE, parsed.getNamespace());
      }
      
      // Add provider if available
      if (StringUtils.isNotBlank(parsed.getProvider())) {
        // A parsed provider wins. Only provider paths fall back to the asset name: name "aws" with
        // no provider segment stores provider "aws".
        attributes.set(TerraformAttributes.P_PROVIDER, parsed.getProvider());
      } else if (parsed.isProvider() && StringUtils.isNotBlank(name)) {
        // For provider assets, the name might be the provider
        attributes.set(TerraformAttributes.P_PROVIDER, name);
      }
      
      // Add OS and architecture if available
      if (StringUtils.isNotBlank(parsed.getOs())) {
        attributes.set(TerraformAttributes.P_SYSTEM, parsed.getOs());
      }
      
      if (StringUtils.isNotBlank(parsed.getArchitecture())) {
        attributes.set(TerraformAttributes.P_ARCHITECTURE, parsed.getArchitecture());
      }
    }
    
    return attributes;
  }
}
