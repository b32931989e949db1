package com.telralix.nexus.db.migrator;

import com.telralix.nexus.db.migrator.condition.InvalidMigrationTypeCondition;
import com.telralix.nexus.db.migrator.config.Constants;
import com.telralix.nexus.db.migrator.config.MigrationJobConfiguration;
import com.telralix.nexus.db.migrator.exception.MigratorJobParametersInvalidException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * Database migrator: copies the repository manager's database into another database, as migration_type says.
 */
@Slf4j
@SpringBootApplication
public class MigratorApplication {

  public static void main(String[] args) {
    System.exit(SpringApplication.exit(SpringApplication.run(MigratorApplication.class, args)));
  }

  /**
   * Runs the migration job once with the command line's settings as job parameters.
   */
  @Bean
  public ApplicationRunner migrationRunner(JobLauncher jobLauncher, Job migrationJob, Environment environment) {
    return args -> {
      String migrationType = environment.getProperty(Constants.MIGRATION_TYPE, "");
      if (!InvalidMigrationTypeCondition.MIGRATION_TYPES.contains(migrationType)) {
        throw new MigratorJobParametersInvalidException("Unsupported migration_type '" + migrationType +
            "', expected one of " + InvalidMigrationTypeCondition.MIGRATION_TYPES);
      }
      // The content-migration flag goes in under the key Batch 4's converter leaves for a "--" option
      // (non-identifying, one '-' kept), which is the key the Quartz job processor reads.
      JobParameters parameters = new JobParametersBuilder()
          .addString(Constants.MIGRATION_TYPE, migrationType)
          .addString(Constants.JOB_PARAMETER_FORCE, environment.getProperty(Constants.JOB_PARAMETER_FORCE, "false"))
          .addString("-" + Constants.JOB_PARAMETER_CONTENT_MIGRATION,
              String.valueOf(MigrationJobConfiguration.isContentMigration(environment)), false)
          .toJobParameters();
      JobExecution execution = jobLauncher.run(migrationJob, parameters);
      if (execution.getStatus() != BatchStatus.COMPLETED) {
        throw new IllegalStateException("Migration " + migrationType + " ended " + execution.getStatus() + ": " +
            execution.getAllFailureExceptions());
      }
      log.info("Migration {} completed", migrationType);
    };
  }
}
