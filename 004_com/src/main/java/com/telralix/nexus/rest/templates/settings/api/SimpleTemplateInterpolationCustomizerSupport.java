package com.telralix.nexus.rest.templates.settings.api;

import com.google.common.base.Preconditions;

import org.codehaus.plexus.interpolation.Interpolator;
import org.codehaus.plexus.interpolation.SingleResponseValueSource;

/**
 * A {@link TemplateInterpolatorCustomizer} support class that manages keys & standard binding where key is also used in lowercase form.
 */
public abstract class SimpleTemplateInterpolationCustomizerSupport
  implements TemplateInterpolatorCustomizer
{
  private final String key;

  protected SimpleTemplateInterpolationCustomizerSupport(final String key) {
    // The key is required because customize lowercases it.
    this.key = Preconditions.checkNotNull(key);
  }

  @Override
  public void customize(final Interpolator interpolator) {
    // The value is read once, so both bindings get the same value.
    String value = getValue();

    interpolator.addValueSource(new SingleResponseValueSource(key, value));

    // also bind the lowercase form of the key
    String lowercaseKey = key.toLowerCase();
    // A lowercase copy is added only when it differs, e.g. "userId" is also bound as "userid".
    if (!lowercaseKey.equals(key)) {
      interpolator.addValueSource(new SingleResponseValueSource(lowercaseKey, value));
    }
  }

  protected abstract String getValue();
}
