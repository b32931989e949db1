/*
 * Stand-in for the Crowd SOAP client (no registry serves it): signs the application in at the
 * security service of the Crowd server (<base URL>/services/SecurityServer) with a SOAP call.
 */
package com.atlassian.crowd.integration.service.soap.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityServerClientImpl
    implements SecurityServerClient
{
  private static final Pattern TOKEN = Pattern.compile("<(?:\\w+:)?token>([^<]*)</(?:\\w+:)?token>");

  private static final Pattern FAULT = Pattern.compile("<(?:\\w+:)?faultstring>([^<]*)</");

  private final ClientProperties properties;

  public SecurityServerClientImpl(final ClientProperties properties) {
    this.properties = properties;
  }

  @Override
  public String authenticate() throws IOException {
    if (properties.getBaseURL() == null || properties.getApplicationName() == null) {
      throw new IOException("The Crowd server URL and application name are required");
    }
    String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
        + "<authenticateApplication xmlns=\"urn:SecurityServer\"><in0>"
        + "<credential><credential>" + escape(properties.getApplicationPassword()) + "</credential></credential>"
        + "<name>" + escape(properties.getApplicationName()) + "</name>"
        + "</in0></authenticateApplication></soap:Body></soap:Envelope>";
    HttpClient.Builder client = HttpClient.newBuilder();
    if (properties.getHttpProxyHost() != null && !properties.getHttpProxyHost().isEmpty()) {
      client.proxy(ProxySelector.of(new InetSocketAddress(properties.getHttpProxyHost(),
          properties.getHttpProxyPort())));
    }
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(properties.getBaseURL() + "/services/SecurityServer"))
        .header("Content-Type", "text/xml; charset=UTF-8")
        .header("SOAPAction", "")
        .POST(HttpRequest.BodyPublishers.ofString(body));
    if (properties.getHttpTimeout() > 0) {
      request.timeout(Duration.ofMillis(properties.getHttpTimeout()));
    }
    HttpResponse<String> response;
    try {
      response = client.build().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    Matcher fault = FAULT.matcher(response.body());
    if (fault.find()) {
      throw new IOException(fault.group(1));
    }
    Matcher token = TOKEN.matcher(response.body());
    if (response.statusCode() != 200 || !token.find()) {
      throw new IOException("Crowd server answered " + response.statusCode());
    }
    return token.group(1);
  }

  private static String escape(final String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
