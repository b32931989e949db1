/*
 * Builds the single Spring Batch job that copies configuration from a source database into a
 * target database, choosing both connections and some scripts from migration_type. A validator
 * checks the job parameters first. A listener then checks the source and prepares the target
 * schema, and after the run it logs the repositories that were skipped. Steps run in a fixed
 * order: repository, realm, Quartz job detail, Quartz trigger, then asset when content migration
 * is on. Each step streams source rows in chunks through a processor into an insert script. Batch
 * bookkeeping lives in a separate in-memory database, so the steps touch only the source and
 * target DataSources.
 */
package com.telralix.nexus.db.migrator.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.db.migrator.entity.AssetEntity;
import com.telralix.nexus.db.migrator.entity.QuartzJobDetailEntity;
import com.telralix.nexus.db.migrator.entity.QuartzTriggerEntity;
import com.telralix.nexus.db.migrator.entity.RealmEntity;
import com.telralix.nexus.db.migrator.entity.RepositoryEntity;
import com.telralix.nexus.db.migrator.item.record.RepositoryRecord;
import com.telralix.nexus.db.migrator.item.record.content.AssetRecord;
import com.telralix.nexus.db.migrator.processor.NugetRepositoryProcessor;
import com.telralix.nexus.db.migrator.processor.RepositoryProcessor;
import com.telralix.nexus.db.migrator.processor.content.AptAssetProcessor;
import com.telralix.nexus.db.migrator.processor.content.AssetProcessor;
import com.telralix.nexus.db.migrator.processor.h2topostgres.QuartzJobDetailH2ToPostgresProcessor;
import com.telralix.nexus.db.migrator.processor.h2topostgres.QuartzTriggerH2ToPostgresProcessor;
import com.telralix.nexus.db.migrator.processor.h2topostgres.RealmH2ToPostgresProcessor;
import com.telralix.nexus.db.migrator.property.AbstractScriptProperties;
import com.telralix.nexus.db.migrator.property.ComponentScriptProperties;
import com.telralix.nexus.db.migrator.property.SelectScriptProperties;
import com.telralix.nexus.db.migrator.utils.PathQualifier;
import com.telralix.nexus.db.migrator.utils.RepositoryUtils;
import com.telralix.nexus.db.migrator.validator.ReplaceH2DatabaseValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.SimpleJobBuilder;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.batch.item.database.JdbcBatchItemWriter;
import org.springframework.batch.item.database.builder.JdbcBatchItemWriterBuilder;
import org.springframework.batch.item.database.builder.JdbcCursorItemReaderBuilder;
import org.springframework.batch.item.support.ClassifierCompositeItemProcessor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.util.StreamUtils;

/**
 * The migration job: reads the source database with JDBC, passes the rows through the processors and writes them
 * into the target with the insert scripts of the migration type.
 */
@Slf4j
@Configuration
@EnableBatchProcessing
public class MigrationJobConfiguration {

  /**
   * Number of rows each step reads and processes before handing them to the writer as one JDBC
   * batch.
   */
  private static final int CHUNK_SIZE = 100;

  /**
   * Run on the target before every migration, ahead of any content scripts.
   */
  private static final String SCHEMA_SCRIPT = "classpath:scripts/schema/config.sql";

  /**
   * Name of the H2 database file inside the database folder; it is deleted before an H2-target run
   * so the run creates it afresh.
   */
  private static final String H2_FILE = "nexus.mv.db";

  /**
   * Type token that lets Jackson read attribute JSON into a name-to-value map; it is immutable, so
   * one instance is shared.
   */
  private static final TypeReference<Map<String, Object>> ATTRIBUTES = new TypeReference<Map<String, Object>>() {};

  private final Environment environment;

  private final ResourceLoader resourceLoader;

  /**
   * Used both here, to parse source attribute JSON, and by the processors it is passed to, to
   * write JSON back out.
   */
  private final ObjectMapper mapper;

  public MigrationJobConfiguration(Environment environment, ResourceLoader resourceLoader, ObjectMapper mapper) {
    this.environment = environment;
    this.resourceLoader = resourceLoader;
    this.mapper = mapper;
  }

  /**
   * A flag given without a value (--content_migration) is on, as H2ComponentCondition reads it.
   */
  public static boolean isContentMigration(Environment environment) {
    // Only the word false, in any case, turns the flag off. An absent property gives false.
    // "--content_migration" with no value gives an empty string and so true.
    // "--content_migration=FALSE" gives false, and "--content_migration=no" gives true.
    String value = environment.getProperty(Constants.JOB_PARAMETER_CONTENT_MIGRATION);
    return value != null && !"false".equalsIgnoreCase(value);
  }

  /**
   * Spring Batch keeps its job records in memory: a run leaves nothing of its own in the databases it copies.
   */
  @Bean
  @Primary
  public DataSource batchDataSource() {
    // @Primary makes this the DataSource chosen wherever one is injected without a name, which
    // keeps the batch infrastructure off the source and target.
    return DataSourceBuilder.create().url("jdbc:h2:mem:batch").build();
  }

  /**
   * A migration into H2 reads source.url; h2_to_postgres reads the H2 file of the database folder.
   */
  @Bean
  public DataSource sourceDataSource() {
    // Reads source.url, source.username and source.password for h2. Any other type, h2_to_postgres
    // included, reads the same keys under h2-source.
    return dataSource(isH2Target() ? "source" : "h2-source");
  }

  /**
   * A migration into H2 writes the H2 file of the database folder; h2_to_postgres writes target.url.
   */
  @Bean
  public DataSource targetDataSource() {
    // Reads keys under h2 for an h2 migration, and under target for every other type.
    return dataSource(isH2Target() ? "h2" : "target");
  }

  @Bean
  @StepScope
  public QuartzJobDetailH2ToPostgresProcessor quartzJobDetailProcessor() {
    return new QuartzJobDetailH2ToPostgresProcessor();
  }

  /**
   * The step list is fixed here at startup from the environment, not from the job parameters. For
   * h2_to_postgres, the trigger SELECT comes from the select-script bean, resolved through the
   * ObjectProvider only in that case. Otherwise it comes from the
   * file.script.select.quartz-trigger location, which must be set.
   */
  @Bean
  public Job migrationJob(JobBuilderFactory jobs,
                          StepBuilderFactory steps,
                          PathQualifier pathQualifier,
                          AbstractScriptProperties insertScripts,
                          ObjectProvider<SelectScriptProperties> selectScripts,
                          ComponentScriptProperties componentScripts,
                          QuartzJobDetailH2ToPostgresProcessor quartzJobDetailProcessor)
  {
    boolean h2ToPostgres = Constants.MIGRATION_TYPE_H2_TO_POSTGRES.equals(
        environment.getProperty(Constants.MIGRATION_TYPE));
    boolean contentMigration = isContentMigration(environment);

    ClassifierCompositeItemProcessor<RepositoryRecord, RepositoryEntity> repositoryProcessor =
        new ClassifierCompositeItemProcessor<>();
    RepositoryProcessor defaultRepositoryProcessor = new RepositoryProcessor(mapper);
    NugetRepositoryProcessor nugetRepositoryProcessor = new NugetRepositoryProcessor(mapper);
    // Picks a processor per record by recipe name: "nuget-hosted" goes to the NuGet processor,
    // while "maven2-hosted" goes to the default one. recipe_name must be non-null here, since
    // startsWith is called on it.
    repositoryProcessor.setClassifier(
        item -> item.getRecipeName().startsWith("nuget") ? nugetRepositoryProcessor : defaultRepositoryProcessor);

    // The validator checks the parameters before the listener or any step runs, and the listener
    // wraps all steps. The repository step runs its SELECT as literal SQL and parses the
    // attributes column into a map.
    SimpleJobBuilder job = jobs.get("migration")
        .validator(new ReplaceH2DatabaseValidator(pathQualifier))
        .listener(new SchemaListener(pathQualifier, componentScripts))
        .start(step(steps, "repository", "SELECT * FROM repository", (rs, row) -> RepositoryRecord.builder()
            .name(rs.getString("name"))
            .recipeName(rs.getString("recipe_name"))
            .attributes(readAttributes(rs.getString("attributes")))
            .build(), repositoryProcessor, insertScripts.getRepository()));

    // Job details go before their triggers: the trigger processor drops the triggers of the jobs dropped here.
    job.next(step(steps, "realm", "SELECT * FROM realm", new BeanPropertyRowMapper<>(RealmEntity.class),
            new RealmH2ToPostgresProcessor(mapper), insertScripts.getRealm()))
        .next(step(steps, "quartzJobDetail", "SELECT * FROM qrtz_job_details",
            new BeanPropertyRowMapper<>(QuartzJobDetailEntity.class), quartzJobDetailProcessor,
            insertScripts.getQuartzJobDetail()))
        .next(step(steps, "quartzTrigger", script(h2ToPostgres ? selectScripts.getObject().getQuartzTrigger()
                : environment.getRequiredProperty("file.script.select.quartz-trigger")),
            new BeanPropertyRowMapper<>(QuartzTriggerEntity.class), new QuartzTriggerH2ToPostgresProcessor(),
            insertScripts.getQuartzTrigger()));

    // Assets are copied only with the content flag. Without it, the job ends after the Quartz
    // triggers and the listener adds no content scripts.
    if (contentMigration) {
      ClassifierCompositeItemProcessor<AssetRecord, AssetEntity> assetProcessor =
          new ClassifierCompositeItemProcessor<>();
      AssetProcessor defaultAssetProcessor = new AssetProcessor(mapper);
      AptAssetProcessor aptAssetProcessor = new AptAssetProcessor(mapper);
      // The check is null-safe on format: an "apt" asset goes to the APT processor, and any other
      // format, null included, goes to the default one.
      assetProcessor.setClassifier(item -> "apt".equals(item.getFormat()) ? aptAssetProcessor : defaultAssetProcessor);
      // Like the repository step, this step turns a null attributes column into an empty map
      // instead of failing.
      job.next(step(steps, "asset", "SELECT * FROM asset", (rs, row) -> AssetRecord.builder()
          .repositoryName(rs.getString("repository_name"))
          .format(rs.getString("format"))
          .name(rs.getString("name"))
          .attributes(readAttributes(rs.getString("attributes")))
          .build(), assetProcessor, insertScripts.getAsset()));
    }
    return job.build();
  }

  /**
   * Builds one chunk step. selectSql is run as given by a cursor reader over the source, while
   * insertScript is a resource location whose text becomes the writer's SQL. A null returned by
   * the processor leaves that row out of the write.
   */
  private <I, O> Step step(StepBuilderFactory steps, String name, String selectSql, RowMapper<I> rowMapper,
                           ItemProcessor<? super I, ? extends O> processor, String insertScript)
  {
    // beanMapped fills the script's named parameters from the output object's properties, so
    // :recipeName takes getRecipeName(); a parameter with no matching property fails the write.
    // Calling targetDataSource() through this @Configuration class returns the container's shared
    // bean, not a new DataSource per step.
    JdbcBatchItemWriter<O> writer = new JdbcBatchItemWriterBuilder<O>()
        .dataSource(targetDataSource())
        .sql(script(insertScript))
        .beanMapped()
        .build();
    // The writer is not registered as a bean, so the container never runs this check; calling it
    // here fails job construction on a missing DataSource or SQL.
    writer.afterPropertiesSet();
    // The reader's name is the key under which its position is saved in the step's execution
    // context.
    return steps.get(name)
        .<I, O>chunk(CHUNK_SIZE)
        .reader(new JdbcCursorItemReaderBuilder<I>()
            .name(name)
            .dataSource(sourceDataSource())
            .sql(selectSql)
            .rowMapper(rowMapper)
            .build())
        .processor(processor)
        .writer(writer)
        .build();
  }

  /**
   * True only for exactly "h2"; a missing type is null and gives false.
   */
  private boolean isH2Target() {
    return Constants.MIGRATION_TYPE_H2.equals(environment.getProperty(Constants.MIGRATION_TYPE));
  }

  /**
   * Only the url is required, and getRequiredProperty throws IllegalStateException when it is
   * absent. A missing username or password is passed on as null.
   */
  private DataSource dataSource(String prefix) {
    return DataSourceBuilder.create()
        .url(environment.getRequiredProperty(prefix + ".url"))
        .username(environment.getProperty(prefix + ".username"))
        .password(environment.getProperty(prefix + ".password"))
        .build();
  }

  /**
   * A null column becomes an empty, unmodifiable map. Malformed JSON is rethrown unchecked so it
   * can leave the lambda row mappers, whose mapRow may throw only SQLException, and fail the step.
   */
  private Map<String, Object> readAttributes(String json) {
    try {
      return json == null ? Map.of() : mapper.readValue(json, ATTRIBUTES);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Loads the whole resource as UTF-8 and trims surrounding whitespace, such as a trailing
   * newline. An unreadable location is rethrown unchecked, which fails job construction.
   */
  private String script(String location) {
    try (InputStream in = resourceLoader.getResource(location).getInputStream()) {
      return StreamUtils.copyToString(in, StandardCharsets.UTF_8)
          .trim();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Before the steps: replaces an H2 target file (the validator let it through only with force) and creates the
   * target tables. After them: names the repositories that were left out.
   */
  private class SchemaListener implements JobExecutionListener {

    private final PathQualifier pathQualifier;

    private final ComponentScriptProperties componentScripts;

    SchemaListener(PathQualifier pathQualifier, ComponentScriptProperties componentScripts) {
      this.pathQualifier = pathQualifier;
      this.componentScripts = componentScripts;
    }

    /**
     * Order matters: source check, then H2 file removal, then schema scripts, all before the first
     * step reads.
     */
    @Override
    public void beforeJob(JobExecution jobExecution) {
      // The source is read once before the target is touched: a mistyped source leaves the target as it was.
      new JdbcTemplate(sourceDataSource()).queryForObject("SELECT COUNT(*) FROM repository", Integer.class);
      // Only an H2 target has a file to remove; a PostgreSQL target keeps its database and has the
      // schema script run against it.
      if (isH2Target()) {
        try {
          Files.deleteIfExists(Paths.get(pathQualifier.getOrientFolderPath(), H2_FILE));
        }
        catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
      // Scripts run in the order they are added: config.sql, then the drop script matching the
      // target, then the content init script.
      ResourceDatabasePopulator populator =
          new ResourceDatabasePopulator(resourceLoader.getResource(SCHEMA_SCRIPT));
      // Content tables are dropped and recreated only with the content flag; without it they are
      // left untouched.
      if (isContentMigration(environment)) {
        populator.addScript(resourceLoader.getResource(
            isH2Target() ? componentScripts.getDropH2Script() : componentScripts.getDropPostgresScript()));
        populator.addScript(resourceLoader.getResource(componentScripts.getInitScript()));
      }
      // By default the populator stops at the first failing statement, which ends the job as
      // failed before any step runs.
      populator.execute(targetDataSource());
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
      // Logs only when RepositoryUtils holds at least one name. It runs after the steps whether
      // they completed or failed.
      if (!RepositoryUtils.getFilteredRepositoryNames().isEmpty()) {
        log.info("Repositories not migrated: {}", RepositoryUtils.getFilteredRepositoryNames());
      }
    }
  }
}
