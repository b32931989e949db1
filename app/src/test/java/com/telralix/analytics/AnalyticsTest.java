/*
 * Starts one server for the whole class, together with a local HTTP stub that stands in for every
 * outside endpoint it calls. The stub records the request bodies it receives, so tests can check
 * both what the server sent and what it returned from the stub's canned answers. System properties
 * route the outside host names and the analytics URL to the stub before the server starts, and
 * they are removed again after both servers stop. The tests share the server's state, so values
 * such as stored metrics and recorded bodies can carry over from one test to the next.
 */
package com.telralix.analytics;

import java.net.InetSocketAddress;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.telralix.analytics.internal.capability.AnalyticsCapability;
import com.telralix.analytics.internal.contentusage.ContentUsageAggregationTask;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.analytics.internal.metrics.upgrade.AggregatedMetricsNodeIdMigrationStep_2_34;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.capability.CapabilityContext;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.scheduling.TaskState;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;

/**
 * Usage analytics in the server started as the product starts, with the outside servers it calls (phone home,
 * user telemetry, cloud metadata) answered by a small server on this machine the settings point at: the hidden
 * analytics capability and the scheduled report, the user telemetry REST API, the usage metrics REST API and the
 * upgrade step of the aggregated metrics.
 */
class AnalyticsTest
{
  @TempDir
  static Path dataDir;

  private static HttpServer remote;

  /**
   * Handlers fill this on the stub's dispatcher thread while tests read it on their own thread, so
   * a copy-on-write list is used. It grows across all tests and is never cleared.
   */
  private static final List<String> received = new CopyOnWriteArrayList<>();

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default; the
    // real port is read back after the stub starts.
    remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    answer("/analytics", Map.of(), "");
    answer("/metadata/instance/compute", Map.of(), "{}");
    answer("/user-telemetry-rm.js", Map.of(), "window.telemetry = true;");
    answer("/rest/environment/stats", Map.of(), "{\"segmentAttributes\":{\"iq_accountId\":\"account-1\"}}");
    // HttpServer contexts match on path prefix, so this one answers every path below
    // /user-telemetry/v1/.
    answer("/user-telemetry/v1/", Map.of(), "{\"accepted\":true}");
    remote.start();
    String address = "127.0.0.1:" + remote.getAddress().getPort();
    // Both properties are set before TestServer.start so they are in place when the server starts.
    // The host map sends each listed host name to the stub's host:port.
    System.setProperty("nexus.httpclient.hosts",
        "telemetry.example=" + address + ",169.254.169.254=" + address + ",metadata.google.internal=" + address);
    System.setProperty("nexus.analytics.url", "http://" + address + "/analytics");
    server = TestServer.start(dataDir, false);
  }

  @AfterAll
  static void stop() throws Exception {
    // The server is closed before the stub, so it has no live target it could still call. The
    // properties are cleared so later classes in the same JVM start without them.
    server.close();
    remote.stop(0);
    System.clearProperty("nexus.httpclient.hosts");
    System.clearProperty("nexus.analytics.url");
  }

  @Test
  void analyticsAreReportedToThePhoneHomeServer() throws Exception {
    // The capability is looked up with includeNotExposed. If none matches, next() throws
    // NoSuchElementException and the test fails there.
    CapabilityContext capability = server.context().getBean(CapabilityRegistry.class)
        .get(capabilities().withType(AnalyticsCapability.TYPE).includeNotExposed()).iterator().next().context();
    assertTrue(capability.isActive());
    assertEquals("true", capability.properties().get("submitAnalytics"));
    AnalyticsScheduledReporter reporter = server.context().getBean(AnalyticsScheduledReporter.class);
    assertTrue(reporter.isStarted());
    // A request to a repository that does not exist still counts as a content request, so the
    // peak-rate check below can expect at least 1.
    server.send(server.request("/repository/nothing-here/"));

    // The assertions that follow expect the report to have reached the stub by the time this call
    // returns.
    reporter.reportNow();

    assertTrue(reporter.hasReported());
    // The stub's recorded bodies can include bodies from other tests, such as telemetry events, so
    // the report is picked out by its "metrics" key; if none is found, orElseThrow fails the test.
    JsonNode report = TestServer.MAPPER.readTree(received.stream().filter(body -> body.contains("\"metrics\""))
        .findFirst().orElseThrow());
    JsonNode metrics = report.get("metrics");
    assertEquals("COMMUNITY", metrics.get("edition").asText());
    assertTrue(metrics.get("azure_environment").asBoolean());
    assertTrue(metrics.at("/content_request_rates/peak_requests_per_minute_1d").asLong() >= 1);
    assertEquals("FREE TIER", metrics.get("content_utilization").asText());
  }

  @Test
  void userTelemetryIsServedFromTheTelemetryServer() throws Exception {
    assertEquals("window.telemetry = true;",
        server.send(server.rest("/v1/user-telemetry/javascript")).body());

    JsonNode config = server.json(server.rest("/v1/user-telemetry/config"));
    // The stub's stats answer carries segmentAttributes.iq_accountId "account-1", and the config
    // is expected to show that value as account.id.
    assertEquals("account-1", config.at("/account/id").asText());
    assertEquals("COMMUNITY", config.at("/account/rm_edition").asText());
    assertFalse(config.at("/visitor/id").asText().isEmpty());

    // The POST body should be passed to the stub unchanged, and the stub's {"accepted":true}
    // returned as the response body.
    assertEquals("{\"accepted\":true}", server.send(server.rest("/v1/user-telemetry/events/page")
        .POST(BodyPublishers.ofString("{\"event\":\"view\"}"))).body());
    assertTrue(received.contains("{\"event\":\"view\"}"));
  }

  @Test
  void usageMetricsAreServedOverRest() throws Exception {
    // A value of 12 stamped one minute ago is aggregated by the task. The usage summary, the daily
    // view and the minute view are then each expected to report 12.
    server.context().getBean(MetricStore.class)
        .addMetricData("component_total_count", 12, OffsetDateTime.now().minusMinutes(1));
    assertEquals(TaskState.OK, server.runTask(ContentUsageAggregationTask.TASK_ID));

    JsonNode usage = server.json(server.rest("/internal/ui/usage-metrics")).at("/usage/0");
    assertEquals(12, usage.get("aggregated_components_count").asLong());
    JsonNode daily = server.json(server.rest("/internal/ui/metric/component_total_count/daily"));
    assertEquals(12, daily.at("/0/metricValue").asLong());
    assertEquals("day", daily.at("/0/periodType").asText());
    assertEquals(12, server.json(server.rest("/internal/ui/metric/component_total_count/minute"))
        .at("/0/metricValue").asLong());
  }

  @Test
  void theLastHoursRequestsStayInThatHoursRecord() throws Exception {
    // If it is 14:20 UTC now, hour is 14:00 and the data point lands at 13:30. Browsing 13:00 to
    // 13:00 with period "hour" must then return exactly one record, 7.
    OffsetDateTime hour = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
    server.context().getBean(MetricStore.class).addMetricData("content_request_count", 7, hour.minusMinutes(30));
    assertEquals(TaskState.OK, server.runTask(ContentUsageAggregationTask.TASK_ID));

    assertEquals(List.of(7L), server.context().getBean(AggregatedMetricsStore.class)
        .browse("content_request_count", hour.minusHours(1), hour.minusHours(1), "hour").stream()
        .map(AggregatedMetric::getMetricValue).toList());
  }

  @Test
  void theUpgradeStepAddsTheNodeIdColumn() throws Exception {
    // The named in-memory H2 database lasts only while this connection is open, so the table is
    // gone once the try block ends.
    try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:aggregated-2-34")) {
      connection.createStatement().execute(
          "CREATE TABLE aggregated_metrics (metric_name VARCHAR, metric_value BIGINT, metric_date TIMESTAMP)");
      AggregatedMetricsNodeIdMigrationStep_2_34 step =
          server.context().getBean(AggregatedMetricsNodeIdMigrationStep_2_34.class);

      // The second call checks that running the step again on a table that already has the column
      // does not fail.
      step.migrate(connection);
      step.migrate(connection);

      assertTrue(step.columnExists(connection, "aggregated_metrics", "node_id"));
    }
  }

  /**
   * Records each non-empty request body, then answers 200 with the given headers and body. Every
   * caller passes an empty header map.
   */
  private static void answer(final String path, final Map<String, String> headers, final String body) {
    remote.createContext(path, exchange -> {
      byte[] request = exchange.getRequestBody().readAllBytes();
      if (request.length > 0) {
        received.add(new String(request, StandardCharsets.UTF_8));
      }
      headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // Per HttpExchange, -1 means no response body, whereas 0 would select chunked encoding, so
      // an empty body is sent as -1.
      exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
      if (bytes.length > 0) {
        exchange.getResponseBody().write(bytes);
      }
      exchange.close();
    });
  }
}
