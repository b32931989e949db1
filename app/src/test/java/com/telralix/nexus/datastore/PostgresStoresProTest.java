/*
 * Runs the professional-edition test server with its nexus data store on PostgreSQL, in a fresh
 * schema for each run. It exercises four plugin stores through the application context:
 * application scan schedules, firewall ignore patterns, health check settings and the SAML
 * configuration. Connection details come from system properties or environment variables, with
 * local defaults. The schema is created before start and dropped with CASCADE afterwards, and the
 * data store properties are cleared so later tests in the JVM do not see them.
 */
package com.telralix.nexus.datastore;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanScheduleStore;
import com.telralix.nexus.clm.internal.FirewallIgnorePatternsStore;
import com.telralix.nexus.plugins.healthcheck.service.impl.RepositoryHealthCheckConfigurationServiceImpl;
import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;
import com.telralix.nexus.saml.persist.internal.SamlConfigurationStore;
import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.entity.DetachedEntityId;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plugins' own stores in the server started with the professional edition, its "nexus" data store on
 * PostgreSQL (a schema of its own in the database .ci/postgres makes): settings are saved, replaced and read back,
 * and old application scan schedules are deleted.
 */
class PostgresStoresProTest
{
  /**
   * The same URL and credentials serve both the helper connection and the server's data store.
   */
  private static final String URL = env("MIGRATOR_PG_URL", "jdbc:postgresql://localhost:5432/migrator");

  private static final String USER = env("MIGRATOR_PG_USER", "migrator");

  private static final String PASSWORD = env("MIGRATOR_PG_PASSWORD", "migrator");

  @TempDir
  Path dataDir;

  @Test
  void storesSaveReplaceAndDeleteOnPostgres() throws Exception {
    // The nanoTime suffix gives each run its own schema name, so repeated runs do not collide.
    String schema = "nexus_stores_" + System.nanoTime();
    sql("CREATE SCHEMA " + schema);
    // currentSchema is joined with & when the URL already has a query and with ? otherwise. For
    // example, a URL ending /migrator becomes /migrator?currentSchema=nexus_stores_123.
    Map<String, String> properties = Map.of(
        "nexus.datastore.nexus.jdbcUrl", URL + (URL.contains("?") ? "&" : "?") + "currentSchema=" + schema,
        "nexus.datastore.nexus.username", USER,
        "nexus.datastore.nexus.password", PASSWORD);
    // These are set before the server starts and removed in the finally block.
    properties.forEach(System::setProperty);
    try (TestServer server = TestServer.start(dataDir, true)) {
      ComponentApplicationScanScheduleStore schedules = server.context()
          .getBean(ComponentApplicationScanScheduleStore.class);
      DetachedEntityId repository = new DetachedEntityId("repo-1");
      // Date(0) is the epoch, far older than the cutoff of 3600, while the second schedule is
      // stamped now. Only the first should be deleted.
      schedules.maybeSaveComponentApplicationScanSchedule(repository, "", "old", "1", new Date(0), null);
      schedules.maybeSaveComponentApplicationScanSchedule(repository, "", "new", "1", new Date(), null);
      schedules.deleteByScanScheduledTimeOlderThan(3600);
      assertTrue(schedules.findByRepositoryIdAndNamespaceAndNameAndVersion(repository, "", "old", "1").isEmpty());
      assertTrue(schedules.findByRepositoryIdAndNamespaceAndNameAndVersion(repository, "", "new", "1").isPresent());

      FirewallIgnorePatternsStore patterns = server.context().getBean(FirewallIgnorePatternsStore.class);
      // The second save replaces the whole map instead of merging, so only the npm entry loads
      // back.
      patterns.save(Map.of("maven2", List.of("^internal/.*")));
      patterns.save(Map.of("npm", List.of("^@acme/.*")));
      assertEquals(Map.of("npm", List.of("^@acme/.*")), patterns.load());

      RepositoryHealthCheckConfigurationServiceImpl healthCheck = server.context()
          .getBean(RepositoryHealthCheckConfigurationServiceImpl.class);
      // The scan rate and the per-repository enabled flag are written and read back through the
      // same service.
      healthCheck.setScanRate(5);
      healthCheck.setEnabled("maven-central", true);
      assertEquals(5, healthCheck.getScanRate());
      assertTrue(healthCheck.isEnabled("maven-central"));

      SamlConfigurationStore saml = server.context().getBean(SamlConfigurationStore.class);
      SamlConfiguration configuration = saml.newEntity();
      configuration.setEntityId("http://sp.example/first");
      configuration.setIdpMetadata("<EntityDescriptor/>");
      configuration.setMapping(new Mapping());
      // create then update on one entity shows the update replaces the stored configuration; load
      // takes no id.
      saml.create(configuration);
      configuration.setEntityId("http://sp.example/second");
      saml.update(configuration);
      assertEquals("http://sp.example/second", saml.load().getEntityId());
    }
    finally {
      properties.keySet().forEach(System::clearProperty);
      // CASCADE also drops the tables the server created in the schema.
      sql("DROP SCHEMA " + schema + " CASCADE");
    }
  }

  /**
   * Opens its own connection for each statement, outside the server, with the same credentials.
   */
  private static void sql(final String statement) throws Exception {
    try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
         Statement sql = connection.createStatement()) {
      sql.execute(statement);
    }
  }

  /**
   * A system property wins over an environment variable, which wins over the fallback.
   */
  private static String env(final String name, final String fallback) {
    return System.getProperty(name, System.getenv().getOrDefault(name, fallback));
  }
}
