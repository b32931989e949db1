/*
 * Exercises the community usage limits against a server shared by the whole test class. The class
 * also sets up a NuGet hosted repository and a Composer proxy repository backed by a local stub.
 * The grace period's start is kept in the user Preferences node rather than the temporary data
 * directory, so it is cleared before start and cleared and flushed after stop. The single test
 * runs in order: it records requests over the limit, aggregates them, and checks the grace
 * behaviour. It then shifts the recorded exceeding back 30 days, aggregates again, and checks the
 * refusals.
 */
package com.telralix.analytics;

import java.net.InetSocketAddress;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.prefs.Preferences;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.sun.net.httpserver.HttpServer;
import com.telralix.analytics.internal.community.CommunityAnalytics;
import com.telralix.analytics.internal.contentusage.ContentUsageAggregationTask;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.nexus.repository.nuget.internal.NugetDefaultRepositoriesContributor;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskState;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The community edition's usage limits in the server started as the product starts: requests over the hard limit,
 * aggregated by the program's task (scheduled at the start), are evaluated; the first exceeding is recorded and a grace period begins,
 * during which uploads to a hosted repository and new content of a proxy repository go through; once it is over
 * they are refused with 402, while content cached already is still served.
 */
class ContentUsageLimitsTest
{
  /**
   * Holds the time of the first exceeding as epoch milliseconds, which is the form the test writes
   * when it moves that time back.
   */
  private static final String REQUESTS_EXCEEDED = "peak_requests_per_day_exceeded";

  private static final Preferences PREFERENCES = Preferences.userRoot().node("org/sonatype/nexus/community");

  @TempDir
  static Path dataDir;

  private static HttpServer remote;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    // Cleared first, so a timestamp left by an earlier run cannot start this one with the grace
    // period already over.
    PREFERENCES.clear();
    remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The root index points metadata at /p2/%package%.json, and only acme/lib has such a file.
    serve("/packages.json", "{\"metadata-url\":\"/p2/%package%.json\"}");
    serve("/p2/acme/lib.json", "{\"packages\":{\"acme/lib\":[]}}");
    remote.start();

    server = TestServer.start(dataDir, false);
    // Creates the first NuGet default repository configuration from the contributor; push() sends
    // its uploads to /repository/nuget-hosted/.
    server.context().getBean(RepositoryManager.class).create(server.context()
        .getBean(NugetDefaultRepositoriesContributor.class).getRepositoryConfigurations().get(0));
    // The proxy's remote URL is the stub's address; the negative cache is off and auto-blocking is
    // disabled.
    assertEquals(201, server.send(server.rest("/v1/repositories/composer/proxy").POST(body(
        "{\"name\":\"composer-proxy\",\"online\":true,\"storage\":{\"blobStoreName\":\"default\","
            + "\"strictContentTypeValidation\":true},\"proxy\":{\"remoteUrl\":\"http://127.0.0.1:"
            + remote.getAddress().getPort() + "\",\"contentMaxAge\":1440,\"metadataMaxAge\":1440},"
            + "\"negativeCache\":{\"enabled\":false,\"timeToLive\":1440},\"httpClient\":{\"blocked\":false,"
            + "\"autoBlock\":false}}"))).statusCode());
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    remote.stop(0);
    PREFERENCES.clear();
    // flush writes the cleared node to the backing store so it does not persist beyond this run.
    PREFERENCES.flush();
  }

  @Test
  void overTheHardLimitNewContentIsRefusedOnceTheGracePeriodIsOver() throws Exception {
    assertTrue(server.context().getBean(TaskScheduler.class).listsTasks().stream()
        .anyMatch(task -> ContentUsageAggregationTask.TASK_ID.equals(task.getTypeId())));
    // 100,000 requests stamped one minute ago push the daily peak past the hard limit once the
    // task aggregates them.
    server.context().getBean(MetricStore.class)
        .addMetricData("content_request_count", 100_000, OffsetDateTime.now().minusMinutes(1));
    assertEquals(TaskState.OK, server.runTask(ContentUsageAggregationTask.TASK_ID));

    assertEquals(ContentUtilization.HARD_THRESHOLD, server.context().getBean(ContentUsageEvaluatorManager.class)
        .getEvaluatorResults().stream().filter(result -> result.getMetricName().equals("peak_requests_per_day"))
        .findFirst().orElseThrow().getUtilization());
    assertNotEquals(0, PREFERENCES.getLong(REQUESTS_EXCEEDED, 0));
    assertFalse(server.context().getBean(HealthCheckRegistry.class).runHealthCheck("Recommended Limits for H2")
        .isHealthy());

    CommunityAnalytics analytics = server.context().getBean(CommunityAnalytics.class);
    // During grace the upload reaches the repository, which rejects the invalid body with 400
    // rather than 402. The proxy fetches and caches packages.json. Both requests count toward the
    // grace-throttled total of 2.
    assertEquals(400, push().statusCode());
    assertEquals(200, server.send(server.request("/repository/composer-proxy/packages.json")).statusCode());
    assertEquals(2, analytics.getGraceThrottledRequests());
    assertEquals("STARTED", analytics.getGracePeriodStatus());

    // Moving the exceeding 30 days back and rerunning the task is expected to end the grace
    // period.
    PREFERENCES.putLong(REQUESTS_EXCEEDED, OffsetDateTime.now().minus(30, ChronoUnit.DAYS).toInstant().toEpochMilli());
    assertEquals(TaskState.OK, server.runTask(ContentUsageAggregationTask.TASK_ID));

    // Once grace has ended, the upload and the uncached acme/lib metadata are refused with 402,
    // while the cached packages.json is still served with 200. Only the two refusals are counted
    // as throttled.
    HttpResponse<String> refused = push();
    assertEquals(402, refused.statusCode());
    assertTrue(refused.body().startsWith("PAYMENT REQUIRED:"), refused.body());
    assertEquals(402, server.send(server.request("/repository/composer-proxy/p2/acme/lib.json")).statusCode());
    assertEquals(200, server.send(server.request("/repository/composer-proxy/packages.json")).statusCode());
    assertEquals(2, analytics.getThrottledRequests());
  }

  private static HttpResponse<String> push() throws Exception {
    return server.send(server.request("/repository/nuget-hosted/")
        .PUT(BodyPublishers.ofByteArray("not a package".getBytes(StandardCharsets.UTF_8))));
  }

  /**
   * Unlike the helper in the analytics test, this one neither reads the request nor handles an
   * empty body; every body served here is non-empty.
   */
  private static void serve(final String path, final String body) {
    remote.createContext(path, exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
  }
}
