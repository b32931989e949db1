/*
 * Feeds NuGet content selectors their id and version variables. Each of the four overridden
 * sources (a request, a stored asset, a search lookup map and a search result) is reduced to a
 * path. addCoordinates then parses that path with the injected NuGet path parser. When the parser
 * returns coordinates, both variables are added through the base class; otherwise that source adds
 * nothing.
 */
package com.telralix.nexus.repository.nuget.internal;

import java.util.Map;

import javax.annotation.Nullable;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackagePathParser;

import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.security.AssetVariableResolverSupport;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.selector.VariableSourceBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Content selector variables of NuGet: the package id and version of a path "/{id}/{version}".
 */
@Component
@Qualifier("nuget")
@Scope("singleton")
public class NugetVariableResolverAdapter
    extends AssetVariableResolverSupport
{
  /**
   * This parser, qualified nuget, is the only thing here that turns paths into coordinates.
   */
  private final NugetPackagePathParser pathParser;

  @Autowired
  public NugetVariableResolverAdapter(@Qualifier("nuget") final NugetPackagePathParser pathParser) {
    this.pathParser = pathParser;
  }

  @Override
  protected void addFromRequest(final VariableSourceBuilder variableSourceBuilder, final Request request) {
    addCoordinates(variableSourceBuilder, request.getPath());
  }

  @Override
  protected void addFromAsset(final VariableSourceBuilder variableSourceBuilder, final FluentAsset asset) {
    addCoordinates(variableSourceBuilder, asset.path());
  }

  @Override
  protected void addFromSourceLookup(final VariableSourceBuilder variableSourceBuilder,
                                     final Map<String, Object> asset)
  {
    // The lookup map holds the asset's path under name. A null value there adds no variables.
    addCoordinates(variableSourceBuilder, (String) asset.get("name"));
  }

  @Override
  protected void addFromSearchResults(final VariableSourceBuilder variableSourceBuilder,
                                      final ComponentSearchResult component,
                                      final AssetSearchResult asset)
  {
    // Only the asset's path is used; the component search result is ignored for the variables.
    addCoordinates(variableSourceBuilder, asset.getPath());
  }

  private void addCoordinates(final VariableSourceBuilder variableSourceBuilder, @Nullable final String path) {
    // A null path, or a path for which the parser returns null, adds no variables.
    NugetPackageCoords coords = path != null ? pathParser.parsePath(path) : null;
    if (coords != null) {
      // Both variables come from the same parse, so a selector sees the id and version of one and
      // the same path.
      addCoordinates(variableSourceBuilder, Map.of("id", coords.getId(), "version", coords.getVersion()));
    }
  }
}
