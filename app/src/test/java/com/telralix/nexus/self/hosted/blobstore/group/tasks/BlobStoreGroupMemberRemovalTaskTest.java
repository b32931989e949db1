package com.telralix.nexus.self.hosted.blobstore.group.tasks;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.edition.pro.ProfessionalNexusEdition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.group.BlobStoreGroup;
import org.sonatype.nexus.blobstore.group.BlobStoreGroupConfigurationHelper;
import org.sonatype.nexus.bootstrap.BehindLicenceCheck;
import org.sonatype.nexus.bootstrap.NexusServer;
import org.sonatype.nexus.repository.internal.blobstore.BlobStoreConfigurationData;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The member removal task in the server started with the professional edition put there by this test: a Swift
 * hosted repository stores its assets in a blob store group; the task, run over HTTP, empties a member into the
 * rest of the group.
 */
class BlobStoreGroupMemberRemovalTaskTest
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  @TempDir
  static Path dataDir;

  private static NexusServer server;

  private static BehindLicenceCheck behindLicenceCheck;

  private static BlobStoreManager blobStores;

  private static String base;

  @BeforeAll
  static void start() throws Exception {
    System.setProperty("nexus.http.port", "0");
    System.setProperty("nexus.data.dir", dataDir.toString());
    AnnotationConfigApplicationContext bootstrap = NexusServer.bootstrapContext();
    server = NexusServer.start(bootstrap, bootstrap.getBean(ProfessionalNexusEdition.class));
    blobStores = server.getContext().getBean(BlobStoreManager.class);
    behindLicenceCheck = new BehindLicenceCheck(server);
    base = "http://127.0.0.1:" + behindLicenceCheck.getPort();
  }

  @AfterAll
  static void stop() throws Exception {
    behindLicenceCheck.close();
    server.close();
    System.clearProperty("nexus.http.port");
    System.clearProperty("nexus.data.dir");
  }

  @Test
  void movesTheMembersBlobsToTheRestOfTheGroupAndDropsIt() throws Exception {
    BlobStore first = fileStore("first");
    BlobStore second = fileStore("second");
    BlobStoreGroup group = group("group", "first", "second");
    createHosted("swift-grouped", "group");
    byte[] archive = zip("Package.swift", "// swift-tools-version:5.7\n");
    assertEquals(201, send(authenticated(base + "/repository/swift-grouped/acme/kit/1.0.0")
        .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(archive))).statusCode());
    long blobs = first.getMetrics().getBlobCount();
    assertTrue(blobs > 0 && second.getMetrics().getBlobCount() == 0);

    assertEquals("OK", run("group", "first"));

    assertEquals(List.of("second"), BlobStoreGroupConfigurationHelper.memberNames(group.getBlobStoreConfiguration()));
    assertEquals(0, first.getMetrics().getBlobCount());
    assertEquals(blobs, second.getMetrics().getBlobCount());
    assertTrue(first.isWritable());
    assertArrayEquals(archive, CLIENT.send(authenticated(base + "/repository/swift-grouped/acme/kit/1.0.0.zip")
        .GET().build(), BodyHandlers.ofByteArray()).body());
  }

  @Test
  void theLastWritableMemberStays() throws Exception {
    fileStore("only");
    BlobStoreGroup group = group("lone", "only");

    assertEquals("FAILED", run("lone", "only"));

    assertEquals(List.of("only"), BlobStoreGroupConfigurationHelper.memberNames(group.getBlobStoreConfiguration()));
  }

  /**
   * Schedules the task to run by hand, runs it over HTTP and answers how its run ended.
   */
  private static String run(final String group, final String member) throws Exception {
    TaskScheduler scheduler = server.getContext().getBean(TaskScheduler.class);
    TaskConfiguration configuration =
        scheduler.createTaskConfigurationInstance(BlobStoreGroupMemberRemovalTaskDescriptor.TYPE_ID);
    configuration.setString(BlobStoreGroupMemberRemovalTaskDescriptor.FROM_GROUP, group);
    configuration.setString(BlobStoreGroupMemberRemovalTaskDescriptor.MEMBER_TO_REMOVE, member);
    String id = scheduler.scheduleTask(configuration, scheduler.getScheduleFactory().manual()).getId();

    String task = base + "/service/rest/v1/tasks/" + id;
    assertEquals(204, send(authenticated(task + "/run").POST(BodyPublishers.noBody())).statusCode());
    for (int i = 0; i < 200; i++) {
      JsonNode state = MAPPER.readTree(send(authenticated(task).GET()).body());
      if (state.hasNonNull("lastRunResult") && "WAITING".equals(state.get("currentState").asText())) {
        return state.get("lastRunResult").asText();
      }
      Thread.sleep(50);
    }
    throw new AssertionError("Task " + id + " did not end");
  }

  private static BlobStore fileStore(final String name) {
    BlobStoreConfigurationData configuration = new BlobStoreConfigurationData();
    configuration.setName(name);
    configuration.setType("File");
    configuration.attributes("file").set("path", name);
    return blobStores.create(configuration);
  }

  private static BlobStoreGroup group(final String name, final String... members) {
    BlobStoreConfigurationData configuration = new BlobStoreConfigurationData();
    configuration.setName(name);
    configuration.setType(BlobStoreGroup.TYPE);
    configuration.getAttributes().put(BlobStoreGroup.CONFIG_KEY, new java.util.HashMap<>(Map.of(
        BlobStoreGroup.MEMBERS_KEY, List.of(members), BlobStoreGroup.FILL_POLICY_KEY, BlobStoreGroup.WRITE_TO_FIRST)));
    return (BlobStoreGroup) blobStores.create(configuration);
  }

  private static void createHosted(final String name, final String blobStore) throws Exception {
    String request = "{\"name\":\"" + name + "\",\"online\":true,\"storage\":{\"blobStoreName\":\"" + blobStore
        + "\",\"strictContentTypeValidation\":true,\"writePolicy\":\"allow\"}}";
    HttpResponse<String> response = send(authenticated(base + "/service/rest/v1/repositories/swift/hosted")
        .header("Content-Type", "application/json").POST(BodyPublishers.ofString(request)));
    assertEquals(201, response.statusCode(), response.body());
  }

  private static byte[] zip(final String entry, final String content) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(entry));
      zip.write(content.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  private static HttpRequest.Builder authenticated(final String uri) {
    return HttpRequest.newBuilder(URI.create(uri)).header("Authorization", "Basic "
        + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
  }

  private static HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }
}
