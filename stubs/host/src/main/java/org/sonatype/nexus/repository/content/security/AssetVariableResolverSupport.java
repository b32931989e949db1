/*
 * Stand-in for the host's asset variable resolver base: path and format, and what the format adds from the
 * request, an asset, a source lookup or a search result.
 */
package org.sonatype.nexus.repository.content.security;

import java.util.Map;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.selector.VariableSource;
import org.sonatype.nexus.selector.VariableSourceBuilder;

public abstract class AssetVariableResolverSupport
    implements VariableResolverAdapter
{
  @Override
  public VariableSource fromRequest(final Request request, final Repository repository) {
    VariableSourceBuilder builder = new VariableSourceBuilder()
        .addVariable("path", request.getPath())
        .addVariable("format", repository.getFormat().getValue());
    addFromRequest(builder, request);
    return builder.build();
  }

  public VariableSource fromAsset(final FluentAsset asset, final String format) {
    VariableSourceBuilder builder = new VariableSourceBuilder()
        .addVariable("path", asset.path())
        .addVariable("format", format);
    addFromAsset(builder, asset);
    return builder.build();
  }

  protected abstract void addFromRequest(VariableSourceBuilder variableSourceBuilder, Request request);

  protected abstract void addFromAsset(VariableSourceBuilder variableSourceBuilder, FluentAsset asset);

  protected abstract void addFromSourceLookup(VariableSourceBuilder variableSourceBuilder, Map<String, Object> asset);

  protected abstract void addFromSearchResults(VariableSourceBuilder variableSourceBuilder,
                                               ComponentSearchResult component,
                                               AssetSearchResult asset);

  protected void addCoordinates(final VariableSourceBuilder variableSourceBuilder,
                                final Map<String, String> coordinates)
  {
    coordinates.forEach((key, value) -> variableSourceBuilder.addVariable("coordinate." + key, value));
  }
}
