/*
 * Stand-in for the host's HTTP client API: told of each request a repository sends to its remote.
 */
package org.sonatype.nexus.repository.httpclient;

public interface OutboundRequestMetricRecorder
{
  void record(String format, String repositoryType, String httpMethod);
}
