/*
 * Checks the usage registry's component counter in a running server that has a hosted NuGet
 * repository. The first test restarts the hydration service after an upload and waits until the
 * counter takes in the stored component. The second uploads and then deletes a package, reading
 * the counter after each request. Both build the same one-entry package with nupkg. Both look the
 * counter up by bean name and metric name, so renaming either breaks them.
 */
package com.telralix.analytics;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.telralix.analytics.internal.service.ContentUsageMetricHydration;
import com.telralix.nexus.repository.nuget.internal.NugetDefaultRepositoriesContributor;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The component count the usage limits rest on, taken from the stored components when the hydration starts (as it
 * does with the server), and moved by each component created or deleted.
 */
class ContentUsageMetricHydrationTest
{
  @TempDir
  Path dataDir;

  @Test
  void theComponentCountIsTakenFromTheStoredComponents() throws Exception {
    try (TestServer server = TestServer.start(dataDir, false)) {
      // Creates the first default NuGet configuration; the uploads rely on that entry being the
      // repository served at /repository/nuget-hosted/.
      server.context().getBean(RepositoryManager.class).create(server.context()
          .getBean(NugetDefaultRepositoriesContributor.class).getRepositoryConfigurations().get(0));
      assertEquals(201, server.send(server.request("/repository/nuget-hosted/")
          .PUT(BodyPublishers.ofByteArray(nupkg()))).statusCode());
      Counter components = server.context().getBean("usageMetricRegistry", MetricRegistry.class)
          .counter("component_total_count");
      // This value already includes the uploaded component, and the restart adds the stored count
      // (one) on top of it, so the expected result is before + 1.
      long before = components.getCount();

      ContentUsageMetricHydration hydration = server.context().getBean(ContentUsageMetricHydration.class);
      // Stopping first lets start run its initial counting again, as it does when the server
      // starts.
      hydration.stop();
      hydration.start();

      // Polls at most 100 times at 50 ms, about five seconds, because the count arrives
      // asynchronously; the loop ends at the first change of the counter.
      for (int i = 0; i < 100 && components.getCount() == before; i++) {
        Thread.sleep(50);
      }
      assertEquals(before + 1, components.getCount());
    }
  }

  @Test
  void creatingAndDeletingAComponentMovesTheCount() throws Exception {
    try (TestServer server = TestServer.start(dataDir, false)) {
      server.context().getBean(RepositoryManager.class).create(server.context()
          .getBean(NugetDefaultRepositoriesContributor.class).getRepositoryConfigurations().get(0));
      Counter components = server.context().getBean("usageMetricRegistry", MetricRegistry.class)
          .counter("component_total_count");
      Thread.sleep(1500); // the count of the stored components (none) is added a second after the start
      assertEquals(201, server.send(server.request("/repository/nuget-hosted/")
          .PUT(BodyPublishers.ofByteArray(nupkg()))).statusCode());
      // No wait follows the 201, so the counter must already have moved when the create request
      // answers.
      assertEquals(1, components.getCount());
      assertEquals(204, server.send(server.request("/repository/nuget-hosted/Acme.Lib/1.0.0").DELETE()).statusCode());
      assertEquals(0, components.getCount());
    }
  }

  /**
   * Builds an in-memory package archive holding only a nuspec for Acme.Lib 1.0.0, the id and
   * version that the DELETE path in the second test names.
   */
  private static byte[] nupkg() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("Acme.Lib.nuspec"));
      zip.write(("<?xml version=\"1.0\"?><package xmlns=\"http://schemas.microsoft.com/packaging/2013/05/nuspec.xsd\">"
          + "<metadata><id>Acme.Lib</id><version>1.0.0</version><authors>me</authors><description>lib"
          + "</description></metadata></package>").getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }
}
