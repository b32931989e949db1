/*
 * Exposes Swift package coordinates as content selector variables. Each of the four entry points
 * (a raw asset map, a search result, a request, a stored asset) extracts a path and passes it to
 * one helper. That helper parses the path with SwiftPathParser and builds a map of the non-blank
 * scope, name and version, the constant packageType "swift", a git provider and owner split from a
 * dotted scope, and the asset kind's enum name. The map then goes to the inherited addCoordinates.
 */
package com.telralix.nexus.repository.swift.internal.security;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.swift.internal.util.SwiftPathParser;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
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
 * Swift variable resolver adapter
 * Extends content asset variable resolver to parse Swift paths
 *
 */
@Component
@Qualifier("swift")
@Scope("prototype")
public class SwiftVariableResolverAdapter extends AssetVariableResolverSupport {

    @Inject
    public SwiftVariableResolverAdapter() {
        // No additional dependencies needed
    }

    @Override
    protected void addFromSourceLookup(final VariableSourceBuilder variableSourceBuilder,
                                     final Map<String, Object> asset) {
        // The path is read from the "name" key; a non-string value there throws
        // ClassCastException, and a null is dropped by the helper's empty check.
        String path = (String) asset.get("name");
        addSwiftCoordinates(variableSourceBuilder, path);
    }

    @Override
    protected void addFromSearchResults(final VariableSourceBuilder variableSourceBuilder,
                                       final ComponentSearchResult component,
                                       final AssetSearchResult asset) {
        String path = asset.getPath();
        addSwiftCoordinates(variableSourceBuilder, path);
    }

    @Override
    protected void addFromRequest(final VariableSourceBuilder variableSourceBuilder,
                                 final Request request) {
        // A null request fails fast with NullPointerException before any path is read.
        Preconditions.checkNotNull(request);
        String path = request.getPath();
        addSwiftCoordinates(variableSourceBuilder, path);
    }

    @Override
    protected void addFromAsset(final VariableSourceBuilder variableSourceBuilder,
                               final FluentAsset asset) {
        Preconditions.checkNotNull(asset);
        String path = asset.path();
        addSwiftCoordinates(variableSourceBuilder, path);
    }

    private void addSwiftCoordinates(final VariableSourceBuilder variableSourceBuilder,
                                     final String path) {
        Preconditions.checkNotNull(variableSourceBuilder);

        // An empty or null path adds no variables at all, not even packageType.
        if (StringUtils.isEmpty(path)) {
            return;
        }

        SwiftPathParser.ParsedPath coordinates = SwiftPathParser.parsePath(path);
        // A null parse result likewise adds nothing.
        if (ObjectUtils.isEmpty(coordinates)) {
            return;
        }

        // Build coordinate map for content selectors
        Map<String, String> coordMap = new HashMap<>();

        if (StringUtils.isNotBlank(coordinates.getScope())) {
            coordMap.put("scope", coordinates.getScope());
        }

        if (StringUtils.isNotBlank(coordinates.getPackageName())) {
            coordMap.put("name", coordinates.getPackageName());
        }

        if (StringUtils.isNotBlank(coordinates.getVersion())) {
            coordMap.put("version", coordinates.getVersion());
        }

        // packageType is added for every path that parses, even when no scope, name or version was
        // found.
        coordMap.put("packageType", "swift");

        String scope = coordinates.getScope();
        if (StringUtils.isNotBlank(scope) && scope.contains(".")) {
            // The split uses limit 2, so only the first dot counts: scope "github.apple" gives
            // provider "github" and owner "apple", and "a.b.c" gives "a" and "b.c". A scope with
            // no dot adds neither key.
            String[] parts = scope.split("\\.", 2);
            coordMap.put("gitProvider", parts[0]);
            coordMap.put("gitOwner", parts[1]);
        }

        // The enum constant's name() is stored, so selectors compare against that exact text.
        if (ObjectUtils.isNotEmpty(coordinates.getAssetKind())) {
            coordMap.put("assetKind", coordinates.getAssetKind().name());
        }

        addCoordinates(variableSourceBuilder, coordMap);
    }
}
