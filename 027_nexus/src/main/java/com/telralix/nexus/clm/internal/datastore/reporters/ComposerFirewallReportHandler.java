/*
 * Answers blocked Composer downloads with a 409 whose reason and body are a short quarantine
 * notice instead of the full report message. The message is scanned for the first text starting
 * with "http". That token is appended to a fixed prefix only when the result stays within 200
 * characters.
 */
package com.telralix.nexus.clm.internal.datastore.reporters;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@Qualifier("ComposerFirewallReportHandler")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ComposerFirewallReportHandler
    implements FirewallReportHandler
{
  @Override
  public boolean isApplicable(final Request request, final String repositoryFormat, final String message) {
    return "composer".equals(repositoryFormat);
  }

  @Override
  public Response.Builder generateResponse(final Request request, final String repositoryFormat, final String message) {
    String shortMsg = generateShortMsg(message);
    return new Response.Builder()
        .status(Status.failure(409, shortMsg))
        .header("Content-Type", new String[]{"application/json"})
        .payload(new StringPayload(shortMsg, "application/json"));
  }

  private String generateShortMsg(final String message) {
    String reportUrl = extractUrlFromMessage(message);
    String itemQuarantinedMsgPrefix = "Item is quarantined";
    String shortMsg = reportUrl != null ? itemQuarantinedMsgPrefix + ": " + reportUrl : itemQuarantinedMsgPrefix;

    // The prefix plus ": " is 21 characters, so a link of up to 179 characters is kept (21 + 179 =
    // 200). A 180-character link makes 201, so the bare prefix is sent.
    return shortMsg.length() > 200 ? itemQuarantinedMsgPrefix : shortMsg;
  }

  private String extractUrlFromMessage(final String message) {
    if (message == null || message.isEmpty()) {
      return null;
    }

    int httpIndex = message.indexOf("http");
    if (httpIndex == -1) {
      return null;
    }

    // The token runs from "http" to the first space after it, or to the end of the message when no
    // space follows. A null or empty message, or one without "http", gives null and so the bare
    // prefix.
    int spaceIndex = message.indexOf(' ', httpIndex);
    String url = spaceIndex == -1 ? message.substring(httpIndex) : message.substring(httpIndex, spaceIndex);

    url = url.trim();
    return !url.isEmpty() ? url : null;
  }
}
