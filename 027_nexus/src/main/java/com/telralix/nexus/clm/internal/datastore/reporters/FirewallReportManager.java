/*
 * Routes each blocked request to the first enabled handler that claims it, and falls back to the
 * default handler otherwise. Handlers are collected once at construction into a map keyed by
 * qualifier. The same lookup drives addHeaders, which lets every matching handler copy headers
 * from an upstream response.
 */
package com.telralix.nexus.clm.internal.datastore.reporters;

import com.google.common.collect.ListMultimap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.repository.firewall.FirewallHeaderProvider;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Manage applicable reporter
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallReportManager
    implements FirewallHeaderProvider
{
  private final Map<String, FirewallReportHandler> reportHandlers;
  private final FirewallReportHandler defaultReportHandler;

  @Autowired
  public FirewallReportManager(
      final List<FirewallReportHandler> reportHandlersList,
      final DefaultFirewallReportHandler defaultReportHandler)
  {
    // The default handler is left out here because its isApplicable is always true; kept in the
    // map, it could win the loop for any format. It is held separately in defaultReportHandler
    // instead.
    this.reportHandlers = QualifierUtil.buildQualifierBeanMap(reportHandlersList).entrySet().stream()
        .filter(entrySet -> !entrySet.getKey().equals(DefaultFirewallReportHandler.DEFAULT_FIREWALL_REPORTER))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    this.defaultReportHandler = defaultReportHandler;
  }

  public Response.Builder generateResponse(final Request request, final String repositoryFormat, final String message) {
    // The map built by Collectors.toMap has no defined iteration order, so if two handlers match
    // the same request, which one answers is not predictable. The first match returns at once.
    for (FirewallReportHandler handler : reportHandlers.values()) {
      if (handler.isEnabled() && handler.isApplicable(request, repositoryFormat, message)) {
        return handler.generateResponse(request, repositoryFormat, message);
      }
    }
    return defaultReportHandler.generateResponse(request, repositoryFormat, message);
  }

  @Override
  public void addHeaders(
      final String repositoryFormat,
      final Request request,
      final HttpResponse httpResponse,
      final ListMultimap<String, String> headers)
  {
    for (FirewallReportHandler handler : reportHandlers.values()) {
      // No message exists at this point, so null is passed. Unlike generateResponse, every
      // applicable handler contributes here, not just the first.
      if (handler.isEnabled() && handler.isApplicable(request, repositoryFormat, null)) {
        handler.addHeaders(httpResponse, headers);
      }
    }
  }

  public String originatingUserAgent(final Request request) {
    Headers headers = request.getHeaders();
    if (headers.contains("X-Firewall-User-Agent")) {
      return headers.get("X-Firewall-User-Agent");
    }
    if (headers.contains("User-Agent")) {
      return headers.get("User-Agent");
    }
    return "Unknown";
  }
}
