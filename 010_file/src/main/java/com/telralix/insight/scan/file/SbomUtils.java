/*
 * Turns manifest entries into CycloneDX components and serializes them. Callers build one library
 * component per name and version with createLibraryComponent, then pass the list to
 * createSbomJsonString, which puts it in a new Bom and renders that as CycloneDX 1.6 JSON.
 */
package com.telralix.insight.scan.file;

import java.util.List;

import org.cyclonedx.Version;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.generators.BomGeneratorFactory;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;

/**
 * Builds CycloneDX SBOMs of the components a manifest names.
 */
public final class SbomUtils
{
  /**
   * Static helpers only, so the constructor is private and never called.
   */
  private SbomUtils() {
  }

  /**
   * A CycloneDX 1.6 JSON document listing the components.
   */
  public static String createSbomJsonString(final List<Component> components) throws GeneratorException {
    Bom bom = new Bom();
    bom.setComponents(components);
    return BomGeneratorFactory.createJson(Version.VERSION_16, bom).toJsonString();
  }

  public static Component createLibraryComponent(final String name, final String version) {
    Component component = new Component();
    component.setType(Component.Type.LIBRARY);
    component.setName(name);
    component.setVersion(version);
    return component;
  }
}
