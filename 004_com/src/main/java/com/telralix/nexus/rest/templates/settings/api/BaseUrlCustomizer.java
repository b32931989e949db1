/*
 * Supplies the value for the template key baseUrl from BaseUrlHolder, and @Typed exposes it for
 * injection only as a TemplateInterpolatorCustomizer.
 */
package com.telralix.nexus.rest.templates.settings.api;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.web.BaseUrlHolder;

/**
 * {@code baseUrl} customizer for Nexus base-url.
 */
@Named
@Singleton
@Typed(TemplateInterpolatorCustomizer.class)
public class BaseUrlCustomizer
  extends SimpleTemplateInterpolationCustomizerSupport
{
  public static final String KEY = "baseUrl";

  @Inject
  public BaseUrlCustomizer() {
    super(KEY);
  }

  @Override
  protected String getValue() {
    return BaseUrlHolder.get();
  }
}
