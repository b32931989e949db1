package com.telralix.nexus.repository.terraform.internal.security;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.security.AssetVariableResolverSupport;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.selector.VariableSourceBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Variable resolver adapter for Terraform registry requests.
 *
 * This adapter extracts namespace, name, provider, and version from Terraform Registry API URLs
 * and makes them available as variables in Content Selector expressions.
 *
 * Supported URL patterns:
 * - /v1/modules/[namespace]/[name]/[provider]
 * - /v1/modules/[namespace]/[name]/[provider]/[version]/download
 * - /v1/modules/[namespace]/[name]/[provider]/[version]/source.zip
 * - /v1/providers/[namespace]/[type]
 * - /v1/providers/[namespace]/[type]/[version]
 * - /v1/providers/[namespace]/[type]/[version]/download/[os]/[arch]
 */
@Component
@Qualifier("terraform")
@Scope("prototype")
public class TerraformVariableResolverAdapter
    extends AssetVariableResolverSupport
{
  private static final Pattern MODULE_PATTERN = 
      Pattern.compile("^/v1/modules/(?<namespace>[^/]+)/(?<name>[^/]+)/(?<provider>[^/]+)(/(?<version>(?!versions(?:/|$))[^/]+))?.*");
  private static final Pattern PROVIDER_PATTERN = 
      Pattern.compile("^/v1/providers/(?<namespace>[^/]+)/(?<type>[^/]+)(/(?<version>(?!versions(?:/|$))[^/]+))?.*");

  @Override
  protected void addFromSourceLookup(
      final VariableSourceBuilder builder,
      final Map<String, Object> asset) {
    addTerraformCoordinates(builder, (String) asset.get("name"));
  }

  @Override
  protected void addFromSearchResults(
      final VariableSourceBuilder builder,
      final ComponentSearchResult component,
      final AssetSearchResult asset) {
    addTerraformCoordinates(builder, asset.getPath());
  }

  @Override
  protected void addFromRequest(final VariableSourceBuilder builder, final Request request) {
    Preconditions.checkNotNull(request);
    addTerraformCoordinates(builder, request.getPath());
  }

  @Override
  protected void addFromAsset(final VariableSourceBuilder builder, final FluentAsset asset) {
    Preconditions.checkNotNull(asset);
    addTerraformCoordinates(builder, asset.path());
  }

  /**
   * Extract Terraform coordinates from URL path and add to variable source.
   * 
   * @param builder VariableSource builder to add coordinates to
   * @param path The URL path to parse
   */
  private void addTerraformCoordinates(final VariableSourceBuilder builder, final String path) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(path);

    Map<String, String> coordMap = new HashMap<>();

    // Try to match module pattern first
    Matcher moduleMatcher = MODULE_PATTERN.matcher(path);
    if (moduleMatcher.matches()) {
      coordMap.put("namespace", moduleMatcher.group("namespace"));
      coordMap.put("name", moduleMatcher.group("name"));
      coordMap.put("provider", moduleMatcher.group("provider"));
      coordMap.put("type", "module");

      if (moduleMatcher.group("version") != null) {
        coordMap.put("version", moduleMatcher.group("version"));
      }

      addCoordinates(builder, coordMap);
      return;
    }

    // Try to match provider pattern
    Matcher providerMatcher = PROVIDER_PATTERN.matcher(path);
    if (providerMatcher.matches()) {
      coordMap.put("namespace", providerMatcher.group("namespace"));
      coordMap.put("provider_type", providerMatcher.group("type"));
      coordMap.put("type", "provider");

      if (providerMatcher.group("version") != null) {
        coordMap.put("version", providerMatcher.group("version"));
      }

      addCoordinates(builder, coordMap);
    }
  }
}
