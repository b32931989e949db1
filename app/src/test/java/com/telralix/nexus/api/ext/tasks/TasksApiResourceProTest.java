/*
 * Drives the task REST endpoints over HTTP against a server started once for the class. Each test
 * checks what was stored by reading the task back through the scheduler bean. Requests go through
 * request and send, which add the JSON content type and basic authentication. create posts a task
 * and returns the stored schedule map. All tasks use one blob store group member-removal type,
 * built by template and frequency, with a client zone of +10:00. That zone lets the tests show
 * start dates and recurring days being moved into the server's time.
 */
package com.telralix.nexus.api.ext.tasks;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.edition.pro.ProfessionalNexusEdition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.bootstrap.BehindLicenceCheck;
import org.sonatype.nexus.bootstrap.NexusServer;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Task templates over HTTP, in the server started with the professional edition put there by this test (the
 * server itself starts as the community edition without a licence), as the admin user.
 */
class TasksApiResourceProTest
{
  /**
   * Shared by all tests, both to read response bodies and to write request bodies.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /**
   * Task type for every created task; template fills its fromGroup and memberToRemove properties.
   */
  private static final String TYPE = "blobstore.group.memberRemoval";

  /**
   * A Sunday 02:00 at UTC+10, Saturday 16:00 in UTC.
   */
  private static final long START = ZonedDateTime.parse("2040-01-01T02:00:00+10:00").toInstant().toEpochMilli();

  @TempDir
  static Path dataDir;

  private static NexusServer server;

  private static BehindLicenceCheck behindLicenceCheck;

  private static TaskScheduler scheduler;

  private static String base;

  @BeforeAll
  static void start() throws Exception {
    // Set before bootstrap so the server reads them at start; both are cleared in stop.
    System.setProperty("nexus.http.port", "0");
    System.setProperty("nexus.data.dir", dataDir.toString());
    AnnotationConfigApplicationContext bootstrap = NexusServer.bootstrapContext();
    server = NexusServer.start(bootstrap, bootstrap.getBean(ProfessionalNexusEdition.class));
    scheduler = server.getContext().getBean(TaskScheduler.class);
    // The wrapper is made from the started server and supplies the port used in base; it is closed
    // before the server in stop.
    behindLicenceCheck = new BehindLicenceCheck(server);
    base = "http://127.0.0.1:" + behindLicenceCheck.getPort() + "/service/rest/v1/tasks";
  }

  @AfterAll
  static void stop() throws Exception {
    behindLicenceCheck.close();
    server.close();
    System.clearProperty("nexus.http.port");
    System.clearProperty("nexus.data.dir");
  }

  @Test
  void templatesAreListedAndReadByType() throws Exception {
    // The list and the single template are both parsed as JSON; the list assertion passes the
    // whole document as the failure message.
    JsonNode templates = MAPPER.readTree(send(request("/templates").GET()).body());
    JsonNode template = MAPPER.readTree(send(request("/templates/" + TYPE).GET()).body());

    assertTrue(templates.findValuesAsText("type").contains(TYPE), templates.toString());
    assertEquals("Admin - Remove a member from a blob store group", template.get("name").asText());
    // The template comes with a manual schedule.
    assertEquals("manual", template.at("/frequency/schedule").asText());
    assertTrue(template.get("properties").has("fromGroup") && template.get("properties").has("memberToRemove"));
    // An unknown type answers 404.
    assertEquals(404, send(request("/templates/no.such.type").GET()).statusCode());
  }

  @Test
  void tasksAreCreatedWithEachFrequencyInServerTime() throws Exception {
    // The server runs in this JVM, so its default zone is the server's zone, and the expected
    // values hold in any zone.
    ZoneId server = ZoneId.systemDefault();
    DayOfWeek serverDay = Instant.ofEpochMilli(START).atZone(server).getDayOfWeek();
    int serverDayOfMonth = Instant.ofEpochMilli(START).atZone(server).getDayOfMonth();

    // Manual and cron schedules take no start date; the other frequencies are given START.
    assertEquals("manual", create(frequency("manual", null, null, null)).get("schedule.type"));
    assertEquals("cron", create(frequency("cron", null, null, "0 0 2 * * ?")).get("schedule.type"));
    assertEquals("once", create(frequency("once", START, null, null)).get("schedule.type"));
    assertEquals("hourly", create(frequency("hourly", START, null, null)).get("schedule.type"));
    Map<String, String> daily = create(frequency("daily", START, null, null));
    // The daily start is stored as the same instant, compared through Instant.toString in UTC.
    assertEquals(Instant.ofEpochMilli(START).toString(), daily.get("schedule.startAt"));
    // Sunday (1) in the client's zone, the weekday of the same instant in the server's
    Map<String, String> weekly = create(frequency("weekly", START, new int[]{1}, null));
    // Stored days are the first three letters of the weekday name; in a UTC JVM, Sunday at +10:00
    // becomes SAT.
    assertEquals(serverDay.name().substring(0, 3), weekly.get("schedule.daysToRun"));
    Map<String, String> monthly = create(frequency("monthly", START, new int[]{1}, null));
    // Day 1 of the month at +10:00 becomes the server's day for the same instant, 31 in a UTC JVM.
    assertEquals(String.valueOf(serverDayOfMonth), monthly.get("schedule.daysToRun"));
  }

  @Test
  void aTaskIsUpdatedAndDeleted() throws Exception {
    // Created as a manual task with group grp, then replaced through PUT by a daily task named
    // second with group grp2.
    JsonNode created = MAPPER.readTree(send(request("").POST(json(template("first", frequency("manual", null,
        null, null), "grp")))).body());
    String id = created.get("id").asText();

    assertEquals(204, send(request("/" + id).PUT(json(template("second", frequency("daily", START, null, null),
        "grp2")))).statusCode());
    // The update is checked in the scheduler itself rather than through the API.
    TaskInfo task = scheduler.getTaskById(id);
    assertEquals("second", task.getName());
    assertEquals("grp2", task.getConfiguration().getString("fromGroup"));
    assertEquals("daily", task.getSchedule().asMap().get("schedule.type"));

    assertEquals(204, send(request("/" + id).DELETE()).statusCode());
    assertNull(scheduler.getTaskById(id));
    // A second delete of the same id answers 404.
    assertEquals(404, send(request("/" + id).DELETE()).statusCode());
  }

  @Test
  void aTemplateMissingARequiredPropertyIsRefused() throws Exception {
    // An empty group counts as missing, and the error names the fromGroup property.
    HttpResponse<String> response = send(request("").POST(json(template("no group", frequency("manual", null,
        null, null), ""))));

    assertEquals(400, response.statusCode());
    assertTrue(response.body().contains("Property 'fromGroup' not found"), response.body());
  }

  @Test
  void aBadCronExpressionIsRefused() throws Exception {
    // The cron text is checked when the task is created, so the POST itself fails with 400.
    HttpResponse<String> response = send(request("").POST(json(template("bad cron", frequency("cron", null, null,
        "every day at two"), "grp"))));

    assertEquals(400, response.statusCode());
    assertTrue(response.body().contains("Invalid cron expression"), response.body());
  }

  /**
   * Creates a task with the frequency and answers its server-side schedule.
   */
  private static Map<String, String> create(final Map<String, Object> frequency) throws Exception {
    // Fails with the response body as the message when creation does not answer 201, before the id
    // is read.
    HttpResponse<String> response = send(request("").POST(json(template("task", frequency, "grp"))));
    assertEquals(201, response.statusCode(), response.body());
    String id = MAPPER.readTree(response.body()).get("id").asText();
    return scheduler.getTaskById(id).getSchedule().asMap();
  }

  private static Map<String, Object> frequency(
      final String schedule,
      final Long startDate,
      final int[] recurringDays,
      final String cronExpression)
  {
    // A mutable copy so optional fields can be added; a null argument adds no key, so that field
    // is absent from the JSON rather than null.
    Map<String, Object> frequency = new java.util.HashMap<>(Map.of("schedule", schedule, "timeZoneOffset", "+10:00"));
    if (startDate != null) {
      frequency.put("startDate", startDate);
    }
    if (recurringDays != null) {
      // Days are sent as numbers in the client's zone, such as 1 for Sunday in the weekly case and
      // day 1 in the monthly case.
      frequency.put("recurringDays", recurringDays);
    }
    if (cronExpression != null) {
      frequency.put("cronExpression", cronExpression);
    }
    return frequency;
  }

  private static String template(final String name, final Map<String, Object> frequency, final String group)
      throws Exception
  {
    // Each template enables the task and fills both required properties, with memberToRemove
    // always set to member.
    return MAPPER.writeValueAsString(Map.of("type", TYPE, "name", name, "enabled", true, "frequency", frequency,
        "properties", Map.of("fromGroup", group, "memberToRemove", "member")));
  }

  private static HttpRequest.BodyPublisher json(final String body) {
    return BodyPublishers.ofString(body);
  }

  private static HttpRequest.Builder request(final String path) {
    // Each request carries the JSON content type and admin basic credentials, Base64-encoded as
    // the scheme requires.
    return HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
        .header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
  }

  private static HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }
}
