/*
 * Drives the migrator end to end through SpringApplication with command-line arguments, against H2
 * source files built in a temporary folder and, for the PostgreSQL path, a live database. Each
 * source is prepared with the schema scripts on the classpath, plain inserts, and Quartz job rows
 * whose job data is a Java-serialized JobDataMap. The tests check what reaches the target
 * (repositories, realms, jobs, triggers, assets) and which inputs the migrator refuses: an
 * unsupported migration type, an existing H2 database without force, and a folder without a
 * database.
 */
package com.telralix.nexus.db.migrator;

import com.telralix.nexus.db.migrator.exception.MigratorJobParametersInvalidException;
import com.telralix.nexus.db.migrator.validator.ReplaceH2DatabaseValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobDataMap;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Runs the migrator as its command does, from a temporary H2 source file.
 * PostgreSQL is found through MIGRATOR_PG_URL, MIGRATOR_PG_USER and MIGRATOR_PG_PASSWORD.
 */
@ExtendWith(OutputCaptureExtension.class)
class MigratorApplicationTest {

  private static final String PG_URL = setting("MIGRATOR_PG_URL", "jdbc:postgresql://localhost:5432/migrator");

  private static final String PG_USER = setting("MIGRATOR_PG_USER", "migrator");

  private static final String PG_PASSWORD = setting("MIGRATOR_PG_PASSWORD", "migrator");

  /**
   * A fresh folder per test: it serves as orient_folder, where the migrator's H2 database named
   * nexus lives, and also holds the source under old/db.
   */
  @TempDir
  Path folder;

  @Test
  void h2ThenH2ToPostgresCarriesRealmsAndQuartzJobsOfKeptRepositories() throws Exception {
    String sourceUrl = "jdbc:h2:file:" + folder.resolve("old/db");
    JdbcTemplate source = database(sourceUrl, "sa", "");
    schema(source, "scripts/schema/config.sql");
    source.update("INSERT INTO repository VALUES ('maven-central', 'maven2-proxy', '{}')");
    // nuget.org is a NuGet V2 proxy, so it is expected to be left out along with its job;
    // CrowdRealm is expected to vanish from the realm list.
    source.update("INSERT INTO repository VALUES ('nuget.org', 'nuget-proxy', '{\"nugetProxy\":{\"nugetVersion\":\"V2\"}}')");
    source.update("INSERT INTO realm VALUES ('[\"NexusAuthenticatingRealm\",\"CrowdRealm\",\"NuGetApiKey\"]')");
    // Only this job should survive: of-filtered-repository belongs to a left-out repository,
    // content-task is a content task run without --content_migration, and backup is expected to be
    // dropped as well.
    job(source, "kept", Map.of("repositoryName", "maven-central", ".typeId", "repository.cleanup"));
    job(source, "of-filtered-repository", Map.of("repositoryName", "nuget.org", ".typeId", "repository.cleanup"));
    job(source, "content-task", Map.of(".typeId", "repository.docker.gc"));
    job(source, "backup", Map.of(".typeId", "h2.backup.task"));
    // Releases the single connection so the H2 file is no longer held open when the migrator opens
    // it.
    closeH2(source);

    // Two steps: the first copies the source into the H2 database in the orient folder, and the
    // second reads that database into PostgreSQL without naming a source.
    run("--migration_type=h2", "--orient_folder=" + folder, "--source.url=" + sourceUrl, "--source.username=sa");
    run("--migration_type=h2_to_postgres", "--orient_folder=" + folder,
        "--target.url=" + PG_URL, "--target.username=" + PG_USER, "--target.password=" + PG_PASSWORD);

    JdbcTemplate target = database(PG_URL, PG_USER, PG_PASSWORD);
    assertThat(target.queryForList("SELECT realm_names FROM realm", String.class))
        .containsExactly("[\"NexusAuthenticatingRealm\",\"NuGetApiKey\"]");
    assertThat(target.queryForList("SELECT name FROM repository", String.class)).containsExactly("maven-central");
    assertThat(target.queryForList("SELECT job_name FROM qrtz_job_details", String.class)).containsExactly("kept");
    // Triggers follow their jobs: only the trigger of kept remains.
    assertThat(target.queryForList("SELECT trigger_name FROM qrtz_triggers", String.class))
        .containsExactly("kept-trigger");

    // A folder holding no database must fail with not found, and the PostgreSQL contents from the
    // earlier run must stay as they were.
    assertThatThrownBy(() -> run("--migration_type=h2_to_postgres", "--orient_folder=" + folder.resolve("typo"),
        "--target.url=" + PG_URL, "--target.username=" + PG_USER, "--target.password=" + PG_PASSWORD))
        .hasStackTraceContaining("not found");
    assertThat(target.queryForList("SELECT name FROM repository", String.class)).containsExactly("maven-central");
  }

  @Test
  void h2MigrationRefusesExistingDatabaseWithoutForce() {
    // The target H2 database already exists with a table in it.
    JdbcTemplate existing = database("jdbc:h2:file:" + folder.resolve("nexus"), "sa", "");
    existing.execute("CREATE TABLE kept (id INT)");
    closeH2(existing);

    // Without --force, the run must stop on the validator's message; the source under old/db is
    // never created in this test.
    assertThatThrownBy(() -> run("--migration_type=h2", "--orient_folder=" + folder,
        "--source.url=jdbc:h2:file:" + folder.resolve("old/db")))
        .hasRootCauseInstanceOf(MigratorJobParametersInvalidException.class)
        .hasRootCauseMessage(ReplaceH2DatabaseValidator.ERROR_MESSAGE);
    JdbcTemplate after = database("jdbc:h2:file:" + folder.resolve("nexus"), "sa", "");
    // The count query succeeds only if the table still exists, so zero shows the database was left
    // alone.
    assertThat(after.queryForObject("SELECT COUNT(*) FROM kept", Integer.class)).isZero();
    closeH2(after);
  }

  @Test
  void h2MigrationWithForceReplacesDatabaseDropsNugetV2AndNamesAptAssets(CapturedOutput output) throws Exception {
    // The existing database holds a table that must be gone after a forced run.
    JdbcTemplate existing = database("jdbc:h2:file:" + folder.resolve("nexus"), "sa", "");
    existing.execute("CREATE TABLE replaced (id INT)");
    closeH2(existing);
    String sourceUrl = "jdbc:h2:file:" + folder.resolve("old/db");
    JdbcTemplate source = database(sourceUrl, "sa", "");
    schema(source, "scripts/schema/config.sql");
    schema(source, "scripts/schema/component.sql");
    source.update("INSERT INTO repository VALUES ('apt-hosted', 'apt-hosted', '{\"apt\":{\"distribution\":\"bookworm\"}}')");
    source.update("INSERT INTO repository VALUES ('nuget-v2', 'nuget-proxy', '{\"nugetProxy\":{\"nugetVersion\":\"V2\"}}')");
    source.update("INSERT INTO repository VALUES ('nuget-hosted', 'nuget-hosted', '{}')");
    // An asset with an empty name: its expected target name is a slash followed by an integer,
    // possibly negative, such as /-1234, while the named asset keeps its name.
    source.update("INSERT INTO asset VALUES ('apt-hosted', 'apt', '', '{}')");
    source.update("INSERT INTO asset VALUES ('apt-hosted', 'apt', '/dists/bookworm/Release', '{}')");
    closeH2(source);

    // Content is migrated in this run, so assets are expected in the target; --force allows
    // replacing the existing database.
    run("--migration_type=h2", "--orient_folder=" + folder, "--force=true", "--content_migration",
        "--source.url=" + sourceUrl, "--source.username=sa");

    JdbcTemplate target = database("jdbc:h2:file:" + folder.resolve("nexus"), "sa", "");
    assertThat(target.queryForList("SELECT name FROM repository ORDER BY name", String.class))
        .containsExactly("apt-hosted", "nuget-hosted");
    assertThat(target.queryForObject("SELECT attributes FROM repository WHERE name = 'apt-hosted'", String.class))
        .isEqualTo("{\"apt\":{\"distribution\":\"bookworm\"}}");
    assertThat(target.queryForList("SELECT name FROM asset ORDER BY name", String.class))
        .hasSize(2)
        .contains("/dists/bookworm/Release")
        .allMatch(name -> name.matches("/-?\\d+|/dists/bookworm/Release"));
    // H2 stores unquoted names in upper case, hence REPLACED.
    assertThat(target.queryForObject(
        "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'REPLACED'", Integer.class)).isZero();
    closeH2(target);
    // The migrator is expected to log the left-out repositories, nuget-v2 among them.
    assertThat(output).contains("Repositories not migrated: [").contains("nuget-v2");
  }

  @Test
  void unsupportedMigrationTypeIsRefused() {
    // The message names the rejected value and the two accepted types.
    assertThatThrownBy(() -> run("--migration_type=postgres", "--orient_folder=" + folder))
        .hasRootCauseInstanceOf(MigratorJobParametersInvalidException.class)
        .hasRootCauseMessage("Unsupported migration_type 'postgres', expected one of [h2, h2_to_postgres]");
  }

  private static void run(String... args) {
    // Closes the application context after the run, so the beans holding database connections shut
    // down before the next run or assertion.
    SpringApplication.run(MigratorApplication.class, args).close();
  }

  private static JdbcTemplate database(String url, String user, String password) {
    // suppressClose is true: JdbcTemplate reuses one connection across calls, and it stays open
    // until closeH2 destroys the data source.
    return new JdbcTemplate(new SingleConnectionDataSource(url, user, password, true));
  }

  private static void schema(JdbcTemplate database, String script) throws Exception {
    // Runs the script on the data source's single connection, so the tables exist for the later
    // inserts through the same template.
    ScriptUtils.executeSqlScript(database.getDataSource().getConnection(),
        new EncodedResource(new ClassPathResource(script)));
  }

  private static void closeH2(JdbcTemplate database) {
    ((SingleConnectionDataSource) database.getDataSource()).destroy();
  }

  /**
   * Stores a job the way Quartz does, with its job data as a Java-serialized JobDataMap in group
   * nexus, and adds a trigger named after the job plus -trigger that points to it.
   */
  private static void job(JdbcTemplate source, String name, Map<String, String> data) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new JobDataMap(data));
    }
    source.update("INSERT INTO qrtz_job_details VALUES (?, 'nexus', ?, 'TaskJob', ?)", name, name, bytes.toByteArray());
    source.update("INSERT INTO qrtz_triggers VALUES (?, 'nexus', ?, 'nexus', ?)", name + "-trigger", name, name);
  }

  private static String setting(String name, String fallback) {
    return System.getProperty(name, System.getenv().getOrDefault(name, fallback));
  }
}
