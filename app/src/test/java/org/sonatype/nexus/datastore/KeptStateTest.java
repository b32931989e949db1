/*
 * Applies a configuration of six parts through PUT /v1/configuration on a community-edition
 * server, uploads a package, changes the data store setting and creates secrets. It then restarts
 * on the same data folder and checks that everything is still there. The second server checks the
 * export, the data store setting, the task schedule, and a download by the configured user with
 * the right and a wrong password. It also checks the secret store: a kept secret decrypts, a
 * removed one is gone, and new ids keep rising past the removed one. The system property set by
 * the test lasts for both starts and is cleared after it.
 */
package org.sonatype.nexus.datastore;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.scheduling.TaskScheduler;

import static com.telralix.nexus.tags.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the server holds (applied through /v1/configuration and made over REST) is there again after a restart
 * on the same data folder, as the product starts (community edition).
 */
class KeptStateTest
{
  /**
   * Six parts in one payload: a file blob store, a hosted repository on it, a read privilege for
   * that repository, a role holding the privilege, a user with that role, and a weekly task. The
   * count of six is asserted when the payload is applied.
   */
  private static final String CONFIGURATION = """
      {"configurationXOs":[
       {"configurationTypeId":"blobstore_list","blobStoreConfigurationXOs":[
        {"name":"swift-blobs","type":"File","attributes":{"file":{"path":"swift-blobs"}}}]},
       {"configurationTypeId":"repository_list","repositoryConfigurationXOs":[
        {"repositoryName":"swift-kept","recipeName":"swift-hosted","online":true,"attributes":{"storage":
         {"blobStoreName":"swift-blobs","strictContentTypeValidation":true,"writePolicy":"ALLOW"}}}]},
       {"configurationTypeId":"privilege_list","privilegeConfigurationXOs":[
        {"id":"swift-kept-read","name":"swift-kept-read","description":"read","type":"repository-view",
         "properties":{"format":"swift","repository":"swift-kept","actions":"browse,read"}}]},
       {"configurationTypeId":"role_list","roleConfigurationXOs":[
        {"id":"swift-reader","name":"swift-reader","privileges":["swift-kept-read"],"roles":[]}]},
       {"configurationTypeId":"user_list","userConfigurationXOs":[
        {"id":"dev","firstName":"Dev","lastName":"Eloper","email":"dev@example.org","status":"active",
         "encryptedPassword":"devpass1","sourceRoleMap":{"default":["swift-reader"]}}]},
       {"configurationTypeId":"task_list","taskConfigurationXOs":[
        {"taskAttributes":{".id":"kept-task",".typeId":"repository.metrics.blob.size.copy",".name":"Blob sizes"},
         "scheduleAttributes":{"schedule.type":"weekly","schedule.startAt":"2030-01-06T03:00:00Z",
          "schedule.daysToRun":"SUN,WED"}}]}]}""";

  @TempDir
  Path dataDir;

  @AfterEach
  void clear() {
    // Cleared after each test so that the property does not reach other server starts in the JVM.
    System.clearProperty("nexus.user.configuration.source.enabled");
  }

  @Test
  void whatTheServerHoldsIsThereAfterARestart() throws Exception {
    System.setProperty("nexus.user.configuration.source.enabled", "true");
    // Built once so the download after the restart can be compared byte for byte with the upload.
    byte[] archive = zip();
    // Secret ids are taken from the first server and checked on the second.
    String keptSecret;
    String removedSecret;
    try (TestServer server = TestServer.start(dataDir, false)) {
      JsonNode applied = server.json(server.rest("/v1/configuration").header("X-Nexus-Migration-Protocol-Version", "1")
          .PUT(body(CONFIGURATION)));
      // Every one of the six parts must be applied, or the checks after the restart would test
      // nothing.
      assertEquals(6, applied.get("appliedConfigurations").size(), applied.toString());
      // The upload path names scope, name and version, and the upload answers 201.
      assertEquals(201, server.send(server.request("/repository/swift-kept/acme/kit/1.0.0")
          .header("Content-Type", "application/zip").PUT(BodyPublishers.ofByteArray(archive))).statusCode());
      // The data store endpoint answers 204 with no body, so send is used instead of json.
      assertEquals(204, server.send(server.rest("/beta/data-store/").header("Content-Type", "application/json")
          .PUT(body("{\"name\":\"nexus\",\"type\":\"jdbc\",\"source\":\"local\",\"advanced\":\"maxLifetime=90000\"}")))
          .statusCode());
      SecretsService secrets = server.context().getBean(SecretsService.class);
      // Only the id is kept; the secret's value is checked by decrypting it after the restart.
      keptSecret = secrets.encrypt("test", "kept".toCharArray(), null).getId();
      Secret removed = secrets.encrypt("test", "removed".toCharArray(), null);
      removedSecret = removed.getId();
      // Removed at once, so the second server should no longer find this id.
      secrets.remove(removed);
    }

    try (TestServer server = TestServer.start(dataDir, false)) {
      // Without a body or method the builder sends a GET, which exports the current configuration.
      JsonNode exported = server.json(server.rest("/v1/configuration").header("X-Nexus-Migration-Protocol-Version", "1"));
      // The checks search the exported text rather than walking its structure.
      assertTrue(exported.toString().contains("\"name\":\"swift-blobs\""), exported.toString());
      assertTrue(exported.toString().contains("\"id\":\"swift-reader\""), exported.toString());
      assertEquals("maxLifetime=90000", server.json(server.rest("/beta/data-store/")).get("advanced").asText());
      // The schedule's days survive in the scheduler after the restart, not only in the export.
      assertEquals("SUN,WED", server.context().getBean(TaskScheduler.class).getTaskById("kept-task").getSchedule()
          .asMap().get("schedule.daysToRun"));
      // A separate client reads the body as bytes, because send reads it as a string. The download
      // path adds ".zip" to the upload path, and setHeader replaces the admin credentials with the
      // configured user's.
      assertArrayEquals(archive, HttpClient.newHttpClient().send(server.request(
          "/repository/swift-kept/acme/kit/1.0.0.zip").setHeader("Authorization", basic("dev:devpass1")).build(),
          BodyHandlers.ofByteArray()).body());
      // A wrong password for the configured user gets 401.
      assertEquals(401, server.send(server.request("/repository/swift-kept/acme/kit")
          .setHeader("Authorization", basic("dev:wrong"))).statusCode());

      SecretsService secrets = server.context().getBean(SecretsService.class);
      assertEquals("kept", new String(secrets.from(keptSecret).decrypt()));
      // from returns null for the removed id.
      assertNull(secrets.from(removedSecret));
      String next = secrets.encrypt("test", "next".toCharArray(), null).getId();
      // Ids are one leading character followed by a number, and a new id's number is higher than
      // the removed one's. For example, if the removed id's number was 7, the next id's number
      // must be 8 or more, so removed ids are not handed out again after the restart.
      assertTrue(Long.parseLong(next.substring(1)) > Long.parseLong(removedSecret.substring(1)), next);
    }
  }

  private static String basic(final String credentials) {
    // Encodes "user:password" as the value of a Basic Authorization header.
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Builds in memory a zip with a single manifest entry, enough for the hosted repository to
   * accept the upload.
   */
  private static byte[] zip() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the zip stream writes the archive's central directory, so the bytes are read only
    // after the try block ends.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("kit/Package.swift"));
      zip.write("// swift-tools-version:5.7\n".getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }
}
