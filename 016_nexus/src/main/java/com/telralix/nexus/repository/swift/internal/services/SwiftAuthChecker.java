/*
 * Decides whether a Swift repository request must authenticate by combining two Spring properties
 * with the repository's "swift" configuration attributes. When the override property is true,
 * every call returns true whatever the repository says. Otherwise the repository's
 * requireAuthentication attribute decides, and the default property applies only when that
 * attribute or the whole attribute map is absent.
 */
package com.telralix.nexus.repository.swift.internal.services;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.view.Context;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class SwiftAuthChecker {

  private final boolean requireAuthenticationDefault;

  /**
   * When true, this replaces every per-repository setting.
   */
  private final boolean requireAuthenticationOverride;

  @Inject
  public SwiftAuthChecker(@Value("${nexus.swift.requireAuthentication.defaultValue:false}") final boolean requireAuthenticationDefault,
                          @Value("${nexus.swift.requireAuthentication.override:false}") final boolean requireAuthenticationOverride) {
    this.requireAuthenticationDefault = requireAuthenticationDefault;
    this.requireAuthenticationOverride  = requireAuthenticationOverride;
  }

  public boolean getRequireAuthenticationDefault() {
    return requireAuthenticationDefault;
  }

  public boolean isRequireAuthentication(Context context) {
    if (isRequireAuthenticationOverride()) {
      return true;
    }

    final NestedAttributesMap swiftAttributes = context.getRepository().getConfiguration().attributes("swift");
    if (swiftAttributes == null) {
      return requireAuthenticationDefault;
    }

    // A stored false is kept even when the default is true; only a missing value falls back to the
    // default.
    Boolean requireAuth = swiftAttributes.get("requireAuthentication", Boolean.class);
    return requireAuth == null ? requireAuthenticationDefault : requireAuth;
  }

  public boolean isRequireAuthenticationOverride() {
    return requireAuthenticationOverride;
  }
}
