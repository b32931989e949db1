/*
 * Stand-in for the policy server client's data model: a component by its format and coordinates (for example
 * maven: groupId, artifactId, version, classifier, extension). Equal when format and coordinates are equal.
 */
package com.telralix.clm.dto.model.component;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ComponentIdentifier
{
  /**
   * Coordinates a format's identifiers must have; a format not named needs a version.
   */
  private static final Map<String, List<String>> REQUIRED = Map.of(
      "maven", List.of("groupId", "artifactId", "version"),
      "npm", List.of("packageId", "version"),
      "nuget", List.of("packageId", "version"),
      "pypi", List.of("name", "version"));

  private final String format;

  private final Map<String, String> coordinates;

  public ComponentIdentifier(final String format, final Map<String, String> coordinates)
      throws InvalidComponentIdentifierException
  {
    if (format == null || format.isBlank() || coordinates == null) {
      throw new InvalidComponentIdentifierException("A component identifier needs a format and coordinates");
    }
    this.format = format;
    this.coordinates = new LinkedHashMap<>(coordinates);
  }

  public static ComponentIdentifier createMavenCoordinates(
      final String groupId,
      final String artifactId,
      final String version)
  {
    Map<String, String> coordinates = new LinkedHashMap<>();
    coordinates.put("groupId", groupId);
    coordinates.put("artifactId", artifactId);
    coordinates.put("version", version);
    return of("maven", coordinates);
  }

  public static ComponentIdentifier createNugetCoordinates(final String packageId, final String version) {
    Map<String, String> coordinates = new LinkedHashMap<>();
    coordinates.put("packageId", packageId);
    coordinates.put("version", version);
    return of("nuget", coordinates);
  }

  private static ComponentIdentifier of(final String format, final Map<String, String> coordinates) {
    try {
      return new ComponentIdentifier(format, coordinates);
    }
    catch (InvalidComponentIdentifierException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public String getFormat() {
    return format;
  }

  public Map<String, String> getCoordinates() {
    return Map.copyOf(coordinates);
  }

  public String get(final String coordinate) {
    return coordinates.get(coordinate);
  }

  /**
   * @throws InvalidComponentIdentifierException when a coordinate the format needs is missing or blank
   */
  public void ensureComplete() throws InvalidComponentIdentifierException {
    for (String name : REQUIRED.getOrDefault(format, List.of("version"))) {
      String value = coordinates.get(name);
      if (value == null || value.isBlank()) {
        throw new InvalidComponentIdentifierException("Coordinate " + name + " is missing for format " + format);
      }
    }
  }

  /**
   * The same component at another version.
   */
  public ComponentIdentifier createAlternativeVersion(final String version) {
    Map<String, String> alternative = new LinkedHashMap<>(coordinates);
    alternative.put("version", version);
    try {
      return new ComponentIdentifier(format, alternative);
    }
    catch (InvalidComponentIdentifierException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof ComponentIdentifier that && format.equals(that.format) && coordinates.equals(that.coordinates);
  }

  @Override
  public int hashCode() {
    return Objects.hash(format, coordinates);
  }

  @Override
  public String toString() {
    return format + coordinates;
  }
}
