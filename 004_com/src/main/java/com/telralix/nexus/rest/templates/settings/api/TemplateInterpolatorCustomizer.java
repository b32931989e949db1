package com.telralix.nexus.rest.templates.settings.api;

import org.codehaus.plexus.interpolation.Interpolator;

/**
 * Component to allow customization of an M2 Settings templates interpolator instance.
 */
public interface TemplateInterpolatorCustomizer
{
  /**
   * Customize an interpolator.
   */
  void customize(final Interpolator interpolator);
}
