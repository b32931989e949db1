package com.telralix.nexus.repository.swift.internal.util;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * Metadata of a published Swift package version: its coordinates, as given by the request, and the attributes
 * found for it (such as the package name).
 */
@Getter
@Builder
public class SwiftPackageMetadata
{
  private final String scope;

  private final String name;

  private final String version;

  private final Map<String, Object> attributes;
}
