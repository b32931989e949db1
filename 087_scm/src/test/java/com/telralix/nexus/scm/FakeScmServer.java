/*
 * Stands in for an SCM server in tests. A test queues canned answers per method and path, points a
 * client at url, then inspects the recorded requests through last and count. Every request is
 * recorded before an answer is chosen, so unmatched calls show up too. The server's thread and the
 * test thread share answers under its own lock, and share requests as a synchronized list that is
 * locked again while iterated.
 */
package com.telralix.nexus.scm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on the loopback interface playing an SCM server's REST API: it answers each
 * "METHOD /path" with the responses given (the last one again once the others are used) and records the requests.
 */
public final class FakeScmServer
    implements AutoCloseable
{
  /**
   * One recorded request. Headers is the map the exchange reported, and body is the request body
   * decoded as UTF-8.
   */
  public static final class Request
  {
    public final String method;

    public final String path;

    public final String query;

    public final Map<String, List<String>> headers;

    public final String body;

    Request(final String method, final String path, final String query, final Map<String, List<String>> headers,
            final String body)
    {
      this.method = method;
      this.path = path;
      this.query = query;
      this.headers = headers;
      this.body = body;
    }

    /**
     * Matches the name regardless of case and joins several values with a comma and a space. Two
     * Accept values therefore come back as one string; the result is null when the header is
     * absent.
     */
    public String header(final String name) {
      return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
          .map(e -> String.join(", ", e.getValue())).findFirst().orElse(null);
    }
  }

  private final HttpServer server;

  /**
   * Key is the method, a space and the path, as in GET /user. Each entry holds the status, the
   * body, then header name and value pairs.
   */
  private final Map<String, Deque<String[]>> answers = new HashMap<>();

  public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

  public FakeScmServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String path = exchange.getRequestURI().getPath();
      requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(),
          exchange.getRequestHeaders(), body));
      String[] answer;
      synchronized (answers) {
        Deque<String[]> queue = answers.get(exchange.getRequestMethod() + " " + path);
        // An unregistered route gets a 404 with a JSON message. A queue holding several answers is
        // consumed, but the last one is only peeked so it repeats: answers 403 then 201 give 403,
        // 201, 201.
        answer = queue == null ? new String[] {"404", "{\"message\":\"Not Found\"}"}
            : queue.size() > 1 ? queue.poll() : queue.peek();
      }
      // Headers start at index 2 and come in pairs. A trailing name without a value is skipped,
      // because i + 1 must stay in range.
      for (int i = 2; i + 1 < answer.length; i += 2) {
        exchange.getResponseHeaders().add(answer[i], answer[i + 1]);
      }
      byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
      // A length of -1 tells HttpServer that no body follows, which an empty answer such as a 204
      // needs; 0 would mean chunked.
      exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
  }

  /**
   * @param headers response header names and values
   */
  public FakeScmServer answer(final String methodAndPath, final int status, final String body, final String... headers) {
    String[] answer = new String[2 + headers.length];
    answer[0] = String.valueOf(status);
    answer[1] = body;
    System.arraycopy(headers, 0, answer, 2, headers.length);
    synchronized (answers) {
      answers.computeIfAbsent(methodAndPath, k -> new ArrayDeque<>()).add(answer);
    }
    return this;
  }

  public String url(final String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public Request last(final String method, final String path) {
    synchronized (requests) {
      for (int i = requests.size() - 1; i >= 0; i--) {
        if (requests.get(i).method.equals(method) && requests.get(i).path.equals(path)) {
          return requests.get(i);
        }
      }
    }
    return null;
  }

  public long count(final String method, final String path) {
    synchronized (requests) {
      return requests.stream().filter(r -> r.method.equals(method) && r.path.equals(path)).count();
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
