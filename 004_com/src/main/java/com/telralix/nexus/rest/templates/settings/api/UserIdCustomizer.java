/*
 * Supplies the current user's id to settings-template interpolation. The parent binds the value
 * under both "userId" and "userid". getValue returns the current subject's principal as text. It
 * falls back to the configured anonymous username when there is no subject or the subject has no
 * principal.
 */
package com.telralix.nexus.rest.templates.settings.api;

import com.google.common.base.Preconditions;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.security.SecuritySystem;

/**
 * {@link TemplateInterpolatorCustomizer} which contributes {@code userId} binding.
 */
@Named
@Singleton
@Typed(TemplateInterpolatorCustomizer.class)
public class UserIdCustomizer
  extends SimpleTemplateInterpolationCustomizerSupport
{
  /**
   * Because this key has capitals, the parent also binds its lowercase form "userid".
   */
  public static final String KEY = "userId";

  private final NexusConfiguration nexusConfiguration;

  private final SecuritySystem securitySystem;

  @Inject
  public UserIdCustomizer(final NexusConfiguration nexusConfiguration,
                          final SecuritySystem securitySystem)
  {
    super(KEY);
    this.nexusConfiguration = Preconditions.checkNotNull(nexusConfiguration);
    this.securitySystem = Preconditions.checkNotNull(securitySystem);
  }

  @Override
  protected String getValue() {
    String userId;
    // Each branch that lacks a principal gives the anonymous username, so the result never comes
    // from a null principal.
    Subject subject = securitySystem.getSubject();
    if (subject != null) {
      Object principal = subject.getPrincipal();
      if (principal != null) {
        userId = principal.toString();
      }
      else {
        userId = nexusConfiguration.getAnonymousUsername();
      }
    }
    else {
      userId = nexusConfiguration.getAnonymousUsername();
    }
    return userId;
  }
}
