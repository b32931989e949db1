/*
 * Starts a server for a test on a free port over a given data folder and gives the test helpers
 * that send HTTP requests as the admin user. start hands the port and data folder to the server
 * through system properties, and close clears them again. Those properties are JVM-wide, so they
 * also apply to any server started before close runs. With the professional flag, a
 * BehindLicenceCheck front is started over the server's context and its port becomes the base of
 * every request. serverUrl still names the server's own port. request, rest and multipart build
 * requests against that base, send and json run them on one shared client, and runTask drives the
 * task scheduler taken from the server's application context.
 */
package com.telralix.nexus.tags;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.edition.pro.ProfessionalNexusEdition;
import org.sonatype.nexus.bootstrap.BehindLicenceCheck;
import org.sonatype.nexus.bootstrap.NexusServer;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskState;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The server of a test, started on a free port over a data folder, as the product starts it or with the
 * professional edition put there by the test; requests go to it as the admin user.
 */
public class TestServer
    implements AutoCloseable
{
  /**
   * Public so that tests can parse bodies that json() does not return, such as those of 201
   * responses or of answers whose status they check themselves.
   */
  public static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * One client serves every instance; it keeps no credentials, since each request carries its own
   * Authorization header.
   */
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  private final NexusServer server;

  /**
   * Null unless the server was started with the professional edition; it decides the base port and
   * whether close has a front to stop.
   */
  private final BehindLicenceCheck behindLicenceCheck;

  /**
   * Scheme, host and port with no trailing slash, so every path handed to request must start with
   * "/".
   */
  private final String base;

  private TestServer(final NexusServer server, final BehindLicenceCheck behindLicenceCheck) {
    this.server = server;
    this.behindLicenceCheck = behindLicenceCheck;
    // In professional mode the front's port is used, so requests pass through the servlet filters
    // it installs rather than reaching the server's own connector.
    this.base = "http://127.0.0.1:" + (behindLicenceCheck != null ? behindLicenceCheck.getPort() : server.getPort());
  }

  public static TestServer start(final Path dataDir, final boolean professional) throws Exception {
    // Port "0" lets the server take any free port; the real port is read back through getPort.
    System.setProperty("nexus.http.port", "0");
    System.setProperty("nexus.data.dir", dataDir.toString());
    if (!professional) {
      return new TestServer(NexusServer.start(), null);
    }
    // The bootstrap context is built first so that the professional edition bean can be taken from
    // it and passed to start.
    AnnotationConfigApplicationContext bootstrap = NexusServer.bootstrapContext();
    NexusServer server = NexusServer.start(bootstrap, bootstrap.getBean(ProfessionalNexusEdition.class));
    // The front is created after the server because it builds its servlets from the started
    // server's context.
    return new TestServer(server, new BehindLicenceCheck(server));
  }

  /**
   * The address of the server's own HTTP port, in front of the licence check.
   */
  public String serverUrl() {
    // Always the server's own connector, bypassing the front even in professional mode.
    return "http://127.0.0.1:" + server.getPort();
  }

  public ApplicationContext context() {
    return server.getContext();
  }

  /**
   * Every builder carries Basic credentials of the admin user; tests that log in as someone else
   * must use setHeader, because header() would add a second Authorization value.
   */
  public HttpRequest.Builder request(final String path) {
    return HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Basic "
        + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
  }

  public HttpRequest.Builder rest(final String path) {
    // For example, rest("/v1/repositories") targets base + "/service/rest/v1/repositories" with a
    // JSON content type.
    return request("/service/rest" + path).header("Content-Type", "application/json");
  }

  public HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
    // The status is not checked here, so callers can assert on 201, 204, 401 or 404 themselves.
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }

  public JsonNode json(final HttpRequest.Builder request) throws Exception {
    HttpResponse<String> response = send(request);
    // Only 200 passes, with the body as the failure message; a 201 or 204 answer fails here, which
    // is why those cases go through send.
    assertEquals(200, response.statusCode(), response.body());
    return MAPPER.readTree(response.body());
  }

  public static HttpRequest.BodyPublisher body(final String json) {
    return BodyPublishers.ofString(json);
  }

  /**
   * A multipart form request of the parts (a byte array part is a file).
   */
  public HttpRequest.Builder multipart(final String path, final java.util.Map<String, Object> parts) {
    // The boundary only has to differ from every byte sequence inside the parts, or the server
    // would split a part early.
    String boundary = "part-" + System.nanoTime();
    java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
    // Parts are written in the map's iteration order, each as a head, its content and a closing
    // CRLF.
    parts.forEach((name, value) -> {
      // A byte array part gets a filename equal to its name and an octet-stream type; for name
      // "file" the head reads form-data; name="file"; filename="file". Any other value is written
      // as its toString text.
      String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
          + (value instanceof byte[] ? "; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream" : "")
          + "\r\n\r\n";
      body.writeBytes(head.getBytes(StandardCharsets.UTF_8));
      body.writeBytes(value instanceof byte[] bytes ? bytes : value.toString().getBytes(StandardCharsets.UTF_8));
      body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    });
    // The final delimiter ends with "--", which tells the server that no part follows.
    body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    // The POST is set here, so callers only add headers and must not choose another method.
    return request("/service/rest" + path).header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(BodyPublishers.ofByteArray(body.toByteArray()));
  }

  public void createHosted(final String format, final String name) throws Exception {
    // The repository uses the "default" blob store and allows writes; the name is inserted into
    // the JSON exactly as given.
    String request = "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"default\","
        + "\"strictContentTypeValidation\":true,\"writePolicy\":\"allow\"}}";
    // Creation answers 201, not 200, which is why send is used rather than json.
    assertEquals(201, send(rest("/v1/repositories/" + format + "/hosted").POST(body(request))).statusCode());
  }

  /**
   * Runs a task of the type with the settings once and waits for the end of its run.
   */
  public TaskState runTask(final String typeId, final String... settings) throws Exception {
    TaskScheduler scheduler = context().getBean(TaskScheduler.class);
    TaskConfiguration configuration = scheduler.createTaskConfigurationInstance(typeId);
    // Settings come as key and value pairs: ("a", "1", "b", "2") sets a to 1 and b to 2. An odd
    // count makes the last key's value index run past the array.
    for (int i = 0; i < settings.length; i += 2) {
      configuration.setString(settings[i], settings[i + 1]);
    }
    TaskInfo task = scheduler.submit(configuration);
    // Polls at most 600 times at 50 ms, about 30 seconds, until the task records a last run state.
    for (int i = 0; i < 600 && task.getLastRunState() == null; i++) {
      Thread.sleep(50);
    }
    // A task that has not finished within the wait still has a null last run state, and this call
    // then ends with a NullPointerException.
    return task.getLastRunState().getEndState();
  }

  @Override
  public void close() throws Exception {
    // The front is stopped before the server, the reverse of the order in which start builds them.
    if (behindLicenceCheck != null) {
      behindLicenceCheck.close();
    }
    server.close();
    // Clearing both properties keeps a later start from silently reusing this port setting and
    // data folder.
    System.clearProperty("nexus.http.port");
    System.clearProperty("nexus.data.dir");
  }
}
