/*
 * Assisted-injection factory that builds a SharedConnection for a given node id.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

public interface SharedConnectionFactory
{
  SharedConnection create(String nodeId);
}
