package com.telralix.nexus.clm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * The IQ Server (and health data service) of a test, on the loopback address: answers each "METHOD path" (path
 * without query) with the JSON given, 404 otherwise, and keeps the requests it got ("METHOD path?query body").
 */
public class IqServerReplacement
    implements AutoCloseable
{
  private final HttpServer server;

  private final Map<String, String> answers = new ConcurrentHashMap<>();

  private final List<String> requests = new CopyOnWriteArrayList<>();

  public IqServerReplacement() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getRawPath();
      String query = exchange.getRequestURI().getRawQuery();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
      String answer = answers.get(exchange.getRequestMethod() + " " + path);
      byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public IqServerReplacement answer(final String methodAndPath, final String json) {
    answers.put(methodAndPath, json);
    return this;
  }

  public List<String> requests() {
    return requests;
  }

  public boolean got(final String start) {
    return requests.stream().anyMatch(request -> request.startsWith(start));
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
