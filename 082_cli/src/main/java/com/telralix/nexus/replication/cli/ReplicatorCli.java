/*
 * Command-line entry that loads a YAML replicator configuration and runs replication passes. Each
 * pass walks the configured sources one after another and replicates each source to all its
 * targets in parallel, building a fresh app per pair from the factory. In RUN_ALWAYS mode, passes
 * repeat with a pause of the configured interval; any other mode makes a single pass.
 */
package com.telralix.nexus.replication.cli;

import ch.qos.logback.classic.Level;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telralix.nexus.replication.cli.configuration.Mode;
import com.telralix.nexus.replication.cli.configuration.ReplicatorConfiguration;
import com.telralix.nexus.replication.cli.configuration.SourceBlobStoreConfig;
import com.telralix.nexus.replication.cli.configuration.SystemParameters;
import com.telralix.nexus.replication.cli.exceptions.ReplicationConfigurationException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicatorCli {

  static {
    // Static initialisers run in source order, so this default log directory is set before the
    // logger fields below are created; an existing value is left alone.
    if (System.getProperty("log.dir") == null) {
      System.setProperty("log.dir", "logs");
    }
  }

  private static final long SLEEP_MULTIPLIER = 1000L;
  private static final ReplicatorCli INSTANCE = new ReplicatorCli(new ReplicationAppFactory());
  private static final Logger log = LoggerFactory.getLogger(ReplicatorCli.class);

  private final ReplicationAppFactory replicationAppFactory;
  private static final ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());

  public static void main(String[] args) {
    try {
      SystemParameters systemParameters = SystemParameters.getInstance();

      ReplicatorConfiguration config = readReplicationConfiguration(systemParameters.getConfigurationFilePath());

      // Raising the ROOT logger needs Logback as the SLF4J binding, since the logger is cast to
      // its class.
      if (config.isDebug()) {
        ((ch.qos.logback.classic.Logger)LoggerFactory
            .getLogger("ROOT"))
            .setLevel(Level.DEBUG);
      }

      INSTANCE.replicate(config);
    } catch (Throwable t) {
      log.error("Error running replicator", t);
    }
  }

  /**
   * Reads the replicator configuration file.
   *
   * @param replicationConfigurationPath replication configuration file path
   * @return Configuration object
   */
  public static ReplicatorConfiguration readReplicationConfiguration(String replicationConfigurationPath) {
    try {
      return objectMapper.readValue(new File(replicationConfigurationPath), ReplicatorConfiguration.class);
    } catch (IOException e) {
      throw new ReplicationConfigurationException(
          "Can't process Replication Configuration File on " + replicationConfigurationPath, e);
    }
  }

  public ReplicatorCli(final ReplicationAppFactory replicationAppFactory) {
    this.replicationAppFactory = Objects.requireNonNull(replicationAppFactory);
  }

  public void replicate(final ReplicatorConfiguration config) {
    log.info("Replicator starting up");
    log.info("{}", SystemParameters.getInstance());
    log.info("{}", config);

    do {
      for (SourceBlobStoreConfig sourceBlobConfig : config.getSources()) {
        handleSourceBlobstore(
            config,
            sourceBlobConfig.getSourceBlobstoreInstance(),
            sourceBlobConfig.getTargetBlobstoreInstances());
      }

      // The break ends a non-RUN_ALWAYS run after one pass, before any sleep.
      if (!config.getMode().equals(Mode.RUN_ALWAYS)) {
        break;
      }

      try {
        // interval is in seconds: 60 gives 60000 ms. The sleep runs only between RUN_ALWAYS passes.
        long sleepTime = config.getInterval() * SLEEP_MULTIPLIER;
        log.trace("Sleeping for {}ms before checking for new content to replicate.", sleepTime);
        Thread.sleep(sleepTime);
      } catch (InterruptedException e) {
        log.info("Replication interrupted", e);
        // An interrupt while sleeping stops the loop instead of starting another pass.
        break;
      }
    } while (config.getMode().equals(Mode.RUN_ALWAYS));
  }

  private void handleSourceBlobstore(
      final ReplicatorConfiguration config,
      final ReplicationBlobstore source,
      final List<ReplicationBlobstore> targets) {
    // Targets of one source run concurrently on the parallel stream, but forEach returns only
    // after all of them finish, so sources are handled sequentially.
    targets.parallelStream().forEach(target -> {
      log.info("Replicating {} to {}", source, target);
      final ReplicationApp replicationApp = replicationAppFactory.makeReplicationApp(config, source, target);
      try {
        if (source.replicateTo(replicationApp, target, target.getFileListingPrefix(), target.getRepositoryName())) {
          log.info("Replication to {} has completed successfully.", target);
        }
      } catch (IOException e) {
        log.info("Replication process failed with IOException " + e.getMessage(), e);
      }
    });
  }
}
