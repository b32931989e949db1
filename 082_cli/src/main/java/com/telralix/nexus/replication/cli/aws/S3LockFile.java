/*
 * Keeps the replicator lock as an S3 object whose text, not its presence, marks the lock. Creating
 * it writes an "acquired" note with the time and JVM name, and releasing it overwrites the same
 * object with a "released" note. isReplicatorRunning reports a run in progress only when the
 * object exists and contains "acquired", or when reading it fails.
 */
package com.telralix.nexus.replication.cli.aws;

import com.telralix.nexus.replication.cli.LockFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of state helper that manage locks on S3.
 */
public class S3LockFile implements LockFile
{
    private static final String REPLICATOR_RUNNING_LOCK = "replicator-running.lock";

    private static final String ACQUIRED = "acquired";

    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    private final String lockPath;

    public S3LockFile(final String sourcePath) {
        this.lockPath = sourcePath + REPLICATOR_RUNNING_LOCK;
    }

    @Override
    public boolean isReplicatorRunning() {
        boolean running = false;
        if (S3Utils.objectExists(lockPath)) {
            try (
                InputStream in = S3Utils.getObject(lockPath)
            ) {
                String lockStatus = IOUtils.toString(in, StandardCharsets.UTF_8);
                if (lockStatus.contains(ACQUIRED)) {
                    log.error("Another replicator is running: {}", lockStatus);
                    running = true;
                }
            } catch (IOException e) {
                log.error("Can't process object lock: " + lockPath, e);
                // A lock object that cannot be read is reported as held rather than free.
                running = true;
            }
        }
        return running;
    }

    @Override
    public void createRunningReplicatorFileLock() {
        log.debug("Creating replicator object lock {}", lockPath);
        StringBuilder sb = new StringBuilder()
                .append("Lock acquired at ").append(new Date())
                .append(" by jvm ").append(ManagementFactory.getRuntimeMXBean().getName())
                .append(System.lineSeparator());
        try {
            S3Utils.putObject(lockPath, new ByteArrayInputStream(sb.toString().getBytes()));
        } catch (IOException e) {
            // Failures are only logged; the caller is not told the lock was not written.
            log.error("Can't create object lock", e);
        }
    }

    @Override
    public void deleteRunningReplicatorFileLock() {
        log.debug("Deleting replicator object lock {}", lockPath);
        StringBuilder sb = new StringBuilder()
                .append("Lock released at ").append(new Date())
                .append(" by jvm ").append(ManagementFactory.getRuntimeMXBean().getName())
                .append(System.lineSeparator());
        try {
            // The object is overwritten, not removed; the released text lacks "acquired", so
            // isReplicatorRunning then returns false.
            S3Utils.putObject(lockPath, new ByteArrayInputStream(sb.toString().getBytes()));
        } catch (IOException e) {
            log.error("Can't delete object lock", e);
        }
    }
}
