/*
 * Defines the contract each format handler fulfils. isApplicable picks the handler,
 * generateResponse builds the blocked reply, and addHeaders optionally copies upstream headers.
 * Handlers are enabled by default and add no headers unless they override these defaults.
 */
package com.telralix.nexus.clm.internal.datastore.reporters;

import com.google.common.collect.ListMultimap;

import org.apache.http.HttpResponse;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;

/**
 * Generate response for repository
 */
public interface FirewallReportHandler
{
  default boolean isEnabled() {
    return true;
  }

  boolean isApplicable(Request request, String repositoryFormat, String message);

  Response.Builder generateResponse(Request request, String repositoryFormat, String message);

  default void addHeaders(final HttpResponse httpResponse, final ListMultimap<String, String> headers)
  {

  }
}
