/*
 * Reports a license state in which no license is required, installed, valid, expired or in
 * evaluation, with no attributes and no fingerprint, and refresh does nothing. Each answer is a
 * fixed constant, so the bean holds no state and returns the same result on every call.
 */
package com.telralix.nexus.bootstrap.community;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.app.ApplicationLicense;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Community Edition has no license.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(community = true)
public class ApplicationLicenseImpl
    implements ApplicationLicense
{
  @Override
  public boolean isRequired() {
    return false;
  }

  @Override
  public boolean isValid() {
    return false;
  }

  @Override
  public boolean isInstalled() {
    return false;
  }

  @Override
  public boolean isExpired() {
    return false;
  }

  @Override
  public Map<String, Object> getAttributes() {
    return Collections.emptyMap();
  }

  @Override
  @Nullable
  public String getFingerprint() {
    // Callers get null here, not an empty string, so they must check for null before using the
    // fingerprint.
    return null;
  }

  @Override
  public void refresh() {
    // no-op in Community Edition
  }

  @Override
  public boolean isEvaluation() { return false; }

}
