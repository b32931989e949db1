/*
 * Describes the professional licence feature by a fixed id, name, description and short name, and
 * keeps a list of sub-features registered at runtime; as a singleton bean it shares one list with
 * every caller.
 */
package com.telralix.nexus.bootstrap.entrypoint.licensing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.licensing.feature.Feature;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The professional edition's licence feature; the features of the professional plugins register under it.
 */
@Component
@Scope("singleton")
public class NexusProfessionalFeature
    extends AbstractNexusFeature
{
  /**
   * Also drives equality: AbstractNexusFeature compares features by id, so any feature whose id is
   * "NexusProfessional" equals this one.
   */
  public static final String ID = "NexusProfessional";

  /**
   * Copy-on-write, so registrations and reads may come from different threads without locking.
   */
  private final List<Feature> subFeatures = new CopyOnWriteArrayList<>();

  /**
   * A feature already present by equals, which for AbstractNexusFeature subclasses means the same
   * id, is not added again.
   */
  public void registerSubFeature(final Feature feature) {
    if (!subFeatures.contains(feature)) {
      subFeatures.add(feature);
    }
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return "Nexus Professional";
  }

  @Override
  public String getDescription() {
    return "Professional edition";
  }

  @Override
  public String getShortName() {
    return "PRO";
  }
}
