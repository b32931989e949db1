/*
 * Stand-in for the host's application API: the licence the server runs under.
 */
package org.sonatype.nexus.common.app;

import java.util.Map;

public interface ApplicationLicense
{
  boolean isRequired();

  boolean isValid();

  boolean isInstalled();

  boolean isExpired();

  boolean isEvaluation();

  Map<String, Object> getAttributes();

  String getFingerprint();

  void refresh();
}
