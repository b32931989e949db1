/*
 * Turns blocks into problem-detail JSON responses for maven2 and conda repositories, and for pypi
 * when the client's X-Firewall-User-Agent starts with "uv/". generateResponse builds a 403 whose
 * body holds the status, a fixed title and the message as detail. addHeaders forces the matching
 * Content-Type and Accept values onto outgoing headers.
 */
package com.telralix.nexus.clm.internal.datastore.reporters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ListMultimap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
@Qualifier("RFC9457FirewallReportHandler")
public class RFC9457FirewallReportHandler
    implements FirewallReportHandler
{
  private static final ObjectMapper objectMapper = new ObjectMapper();

  private static final Logger log = LoggerFactory.getLogger(RFC9457FirewallReportHandler.class);

  private static final String APPLICATION_PROBLEM_JSON = "application/problem+json";

  private static final String JSON_APPLICATION_PROBLEM_JSON = "application/json, application/problem+json";

  /**
   * Formats that always match, whatever the client; pypi is decided separately in isUV.
   */
  private final Set<String> applicableFormats = Set.of("maven2", "conda");

  @Override
  public boolean isApplicable(final Request request, final String repositoryFormat, final String message) {
    if (!applicableFormats.contains(repositoryFormat)) {
      if (!isUV(repositoryFormat, request)) {
        return false;
      }
    }
    return true;
  }

  private boolean isUV(final String repositoryFormat, final Request request) {
    // Headers are null-checked before reading. pypi matches only when the user agent starts with
    // "uv/" exactly, case-sensitive, so "UV/0.4" does not match.
    if (request.getHeaders() == null) {
      return false;
    }
    String userAgent = request.getHeaders().get("X-Firewall-User-Agent");
    if ("pypi".equals(repositoryFormat) && userAgent != null && userAgent.startsWith("uv/")) {
      return true;
    }
    return false;
  }

  @Override
  public Response.Builder generateResponse(final Request request, final String repositoryFormat, final String message) {
    // A HEAD request for a blocked item gets a plain 200 success with no body and no problem
    // headers, before any status or payload is built.
    if ("HEAD".equals(request.getAction())) {
      return new Response.Builder().status(Status.success(200));
    }

    int statusCode = 403;
    Response.Builder builder = new Response.Builder()
        .status(Status.failure(statusCode, message));
    // If serialisation fails, the 403 with its reason is still returned, only without the body or
    // the problem content headers; the error is logged.
    try {
      builder.payload(generatePayload(statusCode, message))
          .header("Content-Type", new String[]{APPLICATION_PROBLEM_JSON})
          .header("Accept", new String[]{JSON_APPLICATION_PROBLEM_JSON});
    }
    catch (JsonProcessingException e) {
      log.error("Failed to generate RFC9457 response", e);
    }

    return builder;
  }

  @Override
  public void addHeaders(final HttpResponse httpResponse, final ListMultimap<String, String> headers) {
    // replaceValues drops any existing values for each name, so these headers are set every time,
    // without looking at httpResponse.
    headers.replaceValues("Content-Type", List.of(APPLICATION_PROBLEM_JSON));
    headers.replaceValues("Accept", List.of(JSON_APPLICATION_PROBLEM_JSON));
  }

  StringPayload generatePayload(final int statusCode, final String message)
      throws JsonProcessingException
  {
    // For a 403 with message "blocked", the serialised body is an object with status 403, the
    // fixed title, and detail "blocked".
    RFC9457Message rfc9457Message = new RFC9457Message();
    rfc9457Message.setStatus(statusCode);
    rfc9457Message.setTitle("Sonatype Firewall Report");
    rfc9457Message.setDetail(message);

    return new StringPayload(objectMapper.writeValueAsString(rfc9457Message), APPLICATION_PROBLEM_JSON);
  }

  /**
   * Plain bean for Jackson, which reads the three public getters to emit status, title and detail.
   * The setters serve only generatePayload.
   */
  private static class RFC9457Message
  {
    private int status;

    private String title;

    private String detail;

    public RFC9457Message() {
    }

    public int getStatus() {
      return status;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    public void setDetail(final String detail) {
      this.detail = detail;
    }

    public String getTitle() {
      return title;
    }

    public String getDetail() {
      return detail;
    }

    public void setTitle(String title) {
      this.title = title;
    }
  }
}
