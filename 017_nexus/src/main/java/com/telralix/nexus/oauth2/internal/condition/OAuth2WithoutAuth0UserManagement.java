package com.telralix.nexus.oauth2.internal.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * OAuth2 users are managed here unless the Auth0 user management ("nexus.security.auth0.enabled") manages them.
 */
public class OAuth2WithoutAuth0UserManagement
    implements Condition
{
  @Override
  public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
    return !context.getEnvironment().getProperty("nexus.security.auth0.enabled", Boolean.class, false);
  }
}
