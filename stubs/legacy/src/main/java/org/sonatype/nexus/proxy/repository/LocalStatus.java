/*
 * Stand-in for the older host's repository API: whether a repository is put in service.
 */
package org.sonatype.nexus.proxy.repository;

public enum LocalStatus
{
  IN_SERVICE, OUT_OF_SERVICE;

  public boolean shouldServiceRequest() {
    return this == IN_SERVICE;
  }
}
