/*
 * Stand-in for the host's firewall API: adds a format's headers to a response that the firewall answers.
 */
package org.sonatype.nexus.repository.firewall;

import com.google.common.collect.ListMultimap;
import org.apache.http.HttpResponse;
import org.sonatype.nexus.repository.view.Request;

public interface FirewallHeaderProvider
{
  void addHeaders(String repositoryFormat, Request request, HttpResponse httpResponse,
                  ListMultimap<String, String> headers);
}
