package com.telralix.nexus.exportimport;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import com.telralix.nexus.bootstrap.entrypoint.exportimport.ExportImportFeature;
import com.telralix.nexus.exportimport.RepositoryImportHelper.ValidationError;
import com.telralix.nexus.exportimport.datastore.internal.importtask.RepositoryImportServiceImpl;
import com.telralix.nexus.exportimport.internal.importtask.ImportTagsService;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportSource;
import com.telralix.nexus.tags.TestServer;
import com.telralix.nexus.tags.service.TagService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.AssetBlobData;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskState;
import org.sonatype.nexus.scheduling.TaskSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Repository import in the server started with the professional edition put there by this test (the server
 * itself starts as the community edition without a licence), into Cargo hosted repositories (a format that
 * imports files). The licence feature check of the import stays in force and the licensing stand-in refuses it;
 * the import itself is tried from behind the check, from the code the check guards.
 */
class RepositoryImportProTest
{
  private static final String ASSET = "/crates/demo/demo-1.0.0.crate";

  private static final OffsetDateTime CREATED = OffsetDateTime.parse("2020-01-02T03:04:05Z");

  private static final OffsetDateTime UPDATED = OffsetDateTime.parse("2021-02-03T04:05:06Z");

  private static final OffsetDateTime DOWNLOADED = OffsetDateTime.parse("2022-03-04T05:06:07Z");

  @TempDir
  static Path dataDir;

  @TempDir
  Path export;

  private static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, true);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void theImportTaskIsRefusedWithoutALicence() throws Exception {
    server.createHosted("cargo", "refused");
    exportLayout();

    assertEquals(TaskState.OK, server.runTask("repository.import", "repositoryName", "refused",
        "sourceDir", export.toString()));

    assertTrue(asset("refused").isEmpty());
    assertFalse(server.context().getBean(LicenseFeatureVerifier.class)
        .verify(server.context().getBean(ExportImportFeature.class)));
  }

  @Test
  void aDirectoryInExportLayoutIsImportedWithItsTimesAndTagsAndOnceOnly() throws Exception {
    server.createHosted("cargo", "imported");
    exportLayout();
    RepositoryImportServiceImpl service = server.context().getBean(RepositoryImportServiceImpl.class);
    Repository repository = server.context().getBean(RepositoryManager.class).get("imported");

    importBehindTheLicenceCheck(service, repository);

    FluentAsset asset = asset("imported").orElseThrow();
    assertEquals(CREATED.toInstant(), asset.created().toInstant());
    assertEquals(UPDATED.toInstant(), asset.blob().orElseThrow().blobCreated().toInstant());
    assertEquals(DOWNLOADED.toInstant(), asset.lastDownloaded().orElseThrow().toInstant());
    assertEquals("dev", ((AssetBlobData) asset.blob().orElseThrow()).getCreatedBy());
    assertEquals("build", server.context().getBean(TagService.class).require("imported").attributes().get("team"));
    assertEquals(ASSET, server.json(server.rest("/v1/search?tag=imported").GET()).at("/items/0/name").asText());

    asset.delete();
    importBehindTheLicenceCheck(service, repository);
    assertTrue(asset("imported").isEmpty());
    Files.setLastModifiedTime(export.resolve(ASSET.substring(1)), FileTime.fromMillis(System.currentTimeMillis()));
    importBehindTheLicenceCheck(service, repository);
    assertTrue(asset("imported").isPresent());
  }

  @Test
  void aMissingSourceDirectoryIsRefused() throws Exception {
    server.createHosted("cargo", "missing");
    Path file = Files.writeString(export.resolve("file"), "not a directory");

    assertEquals(TaskState.FAILED, server.runTask("repository.import", "repositoryName", "missing",
        "sourceDir", export.resolve("none").toString()));
    for (Path path : new Path[]{export.resolve("none"), file}) {
      assertEquals("Specified path does not exist or is not a directory",
          assertThrows(ValidationError.class, () -> RepositoryImportHelper.validateSourceDirectory(path.toString()))
              .getMessage());
    }
  }

  /**
   * What the import service does once the licence check passed, run as a task is run.
   */
  private void importBehindTheLicenceCheck(final RepositoryImportServiceImpl service, final Repository repository)
      throws Exception
  {
    RepositoryImportSource source = new RepositoryImportSource(export.toString());
    Method prerequisitesMet = RepositoryImportServiceImpl.class.getDeclaredMethod("prerequisitesMet",
        RepositoryImportSource.class, Repository.class, boolean.class);
    Method walk = RepositoryImportServiceImpl.class.getDeclaredMethod("walkImportDirectory",
        RepositoryImportSource.class, Repository.class, int.class, boolean.class, BooleanSupplier.class);
    prerequisitesMet.setAccessible(true);
    walk.setAccessible(true);
    TaskSupport task = new TaskSupport()
    {
      @Override
      protected Object execute() throws Exception {
        assertTrue((Boolean) prerequisitesMet.invoke(service, source, repository, false));
        server.context().getBean(ImportTagsService.class).importTags(new File(export.toFile(), ".nexus"));
        walk.invoke(service, source, repository, 1000, false, (BooleanSupplier) () -> false);
        return null;
      }

      @Override
      public String getMessage() {
        return "import behind the licence check";
      }
    };
    task.configure(server.context().getBean(TaskScheduler.class).createTaskConfigurationInstance("repository.import"));
    task.call();
  }

  /**
   * An exported asset with its attributes file (times, uploader, component tag) and the export's tags.
   */
  private void exportLayout() throws Exception {
    Files.createDirectories(export.resolve("crates/demo"));
    Files.writeString(export.resolve(ASSET.substring(1)), "crate bytes");
    Files.createDirectories(export.resolve(".nexus/crates/demo"));
    Files.writeString(export.resolve(".nexus" + ASSET), "{\"assetName\":\"" + ASSET + "\","
        + "\"createdTimestamp\":\"nxrm-date-2020-01-02T03:04:05.000+0000\","
        + "\"lastUpdatedTimestamp\":\"nxrm-date-2021-02-03T04:05:06.000+0000\","
        + "\"lastDownloadedTimestamp\":\"nxrm-date-2022-03-04T05:06:07.000+0000\","
        + "\"createdBy\":\"dev\",\"createdByIP\":\"10.0.0.1\",\"componentTags\":[\"imported\"]}");
    Files.writeString(export.resolve(".nexus/exported_tags.txt"),
        "[{\"name\":\"imported\",\"attributes\":{\"team\":\"build\"}}]");
  }

  private static Optional<FluentAsset> asset(final String repository) {
    return server.context().getBean(RepositoryManager.class).get(repository).facet(ContentFacet.class).assets()
        .path(ASSET).find();
  }
}
