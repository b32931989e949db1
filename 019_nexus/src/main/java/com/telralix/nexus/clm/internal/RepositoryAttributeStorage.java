/*
 * Keeps per-repository audit and quarantine settings in one properties file under the work
 * directory, loaded once at construction and rewritten in full after each change. Keys are the
 * repository id plus a fixed suffix; e.g. repository "releases" gives "releases.audit.enabled" and
 * "releases.quarantine.enabled.timestamp". Timestamps are stored as strings of
 * System.currentTimeMillis values. Turning audit off also clears the quarantine keys, and turning
 * quarantine off clears the last-update key, so quarantine state does not outlive the setting it
 * depends on.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Throwables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.ApplicationDirectories;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Provides persistent storage for repository attributes across restarts
 *
 */
@Named @Singleton
public class RepositoryAttributeStorage
    extends ComponentSupport
{

  private final File propFile;

  /**
   * This is the in-memory copy of the file. Getters read only this, so changes made to the file by
   * other means are not seen by this instance.
   */
  private Properties properties = new Properties();

  private static final String FILE_NAME = "repository-audit.properties";

  private static final String REPOSITORY_AUDIT_TIMESTAMP_KEY_SUFFIX = ".audit.timestamp";

  private static final String REPOSITORY_AUDIT_ENABLED_KEY_SUFFIX = ".audit.enabled";

  private static final String REPOSITORY_QUARANTINE_ENABLED_TIMESTAMP_KEY_SUFFIX = ".quarantine.enabled.timestamp";

  private static final String REPOSITORY_QUARANTINE_LASTUPDATE_TIMESTAMP_KEY_SUFFIX = ".quarantine.lastupdate.timestamp";

  @Inject
  RepositoryAttributeStorage(final ApplicationDirectories applicationDirectories)
  {
    // The file lives in the "iq" work subdirectory. Loading here means the data is in memory
    // before any getter is called.
    File workingDirectory = applicationDirectories.getWorkDirectory("iq");
    this.propFile = new File(workingDirectory, FILE_NAME);
    loadProperties();
  }

  private String getAuditTimestampKey(final String repositoryId) {
    return repositoryId + REPOSITORY_AUDIT_TIMESTAMP_KEY_SUFFIX;
  }

  private String getAuditEnabledKey(final String repositoryId) {
    return repositoryId + REPOSITORY_AUDIT_ENABLED_KEY_SUFFIX;
  }

  private String getQuarantineEnabledTimestampKey(final String repositoryId) {
    return repositoryId + REPOSITORY_QUARANTINE_ENABLED_TIMESTAMP_KEY_SUFFIX;
  }

  private String getQuarantineLastUpdateTimestampKey(final String repositoryId) {
    return repositoryId + REPOSITORY_QUARANTINE_LASTUPDATE_TIMESTAMP_KEY_SUFFIX;
  }

  public boolean getAuditEnabled(final String repoId) {
    String enabled = properties.getProperty(getAuditEnabledKey(repoId));
    // A missing key gives Boolean.valueOf(null), which is false, so a repository that was never
    // configured counts as not audited.
    return Boolean.valueOf(enabled);
  }

  public void setAuditEnabled(final String repoId, final boolean enable) {
    boolean wasEnabled = getAuditEnabled(repoId);
    // Only a real change writes anything. Enabling stamps the current time, while disabling
    // removes the audit timestamp and both quarantine keys; either way the file is saved once.
    if (wasEnabled != enable) {
      if (enable) {
        properties.setProperty(getAuditTimestampKey(repoId), Long.toString(System.currentTimeMillis()));
      } else {
        properties.remove(getAuditTimestampKey(repoId));

        // disabling the audit will also disable the quarantine enabled timestamp
        properties.remove(getQuarantineEnabledTimestampKey(repoId));

        // and the last update
        properties.remove(getQuarantineLastUpdateTimestampKey(repoId));
      }
      properties.setProperty(getAuditEnabledKey(repoId), Boolean.toString(enable));
      saveProperties();
    }
  }

  public Long getQuarantineEnabledTime(final String repoId) {
    String timestamp = properties.getProperty(getQuarantineEnabledTimestampKey(repoId));

    if (timestamp == null) {
      return null;
    }

    // Throws NumberFormatException if the stored text is not a decimal long.
    return Long.valueOf(timestamp);
  }

  public void setQuarantineEnabled(final String repoId, final boolean enable) {
    // Quarantine counts as on exactly when its enable timestamp exists. Enabling an already
    // enabled repository keeps the original timestamp, so the cutoff used by QuarantineStatusUtil
    // does not move.
    boolean wasEnabled = getQuarantineEnabledTime(repoId) != null;
    if (wasEnabled != enable) {
      if (enable) {
        properties.setProperty(getQuarantineEnabledTimestampKey(repoId), Long.toString(System.currentTimeMillis()));
      } else {
        properties.remove(getQuarantineEnabledTimestampKey(repoId));

        // when the quarantine disabled, then the quarantine last updated is also reset
        properties.remove(getQuarantineLastUpdateTimestampKey(repoId));
      }
      saveProperties();
    }
  }

  public Long getQuarantineLastUpdateTimestamp(final String repoId) {
    String timestamp = properties.getProperty(getQuarantineLastUpdateTimestampKey(repoId));

    // The result is null only when neither the last-update key nor the enable timestamp is set.
    if (timestamp == null) {
      // if no last update timestamp set it to the same as when quarantine was enabled
      return getQuarantineEnabledTime(repoId);
    }

    return Long.valueOf(timestamp);
  }

  public void setQuarantineLastUpdateTimestamp(final String repoId, final long timestamp) {
    // only set when quarantining repository
    if (getQuarantineEnabledTime(repoId) != null) {
      properties.setProperty(getQuarantineLastUpdateTimestampKey(repoId), Long.toString(timestamp));
      saveProperties();
    }
  }

  /**
   * Removes all four keys for the repository and saves once.
   */
  public void clearAttributes(final String repoId) {
    properties.remove(getAuditEnabledKey(repoId));
    properties.remove(getAuditTimestampKey(repoId));
    properties.remove(getQuarantineEnabledTimestampKey(repoId));
    properties.remove(getQuarantineLastUpdateTimestampKey(repoId));

    saveProperties();
  }

  public String getAuditTimestamp(final String repoId) {
    return properties.getProperty(getAuditTimestampKey(repoId));
  }

  public void clearAuditTimestamp(final String repoId) {
    properties.remove(getAuditTimestampKey(repoId));
    saveProperties();
  }

  private synchronized void loadProperties() {
    if (log.isDebugEnabled()) {
      log.debug("Loading repository audit configuration from {}", propFile);
    }
    // A missing file leaves the properties empty. A path that exists but is not a regular file,
    // such as a directory, is only logged.
    if (propFile.isFile()) {
      try {
        try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(propFile))) {
          properties.load(is);
        }
      }
      catch (IOException e) {
        // I/O failures are rethrown unchecked, so a read error makes construction fail.
        throw Throwables.propagate(e);
      }
    }
    else if (propFile.exists()) {
      log.warn("Cannot open {} as it is not a file", propFile);
    }
  }

  /**
   * Rewrites the whole file from memory each time, so every key of every repository is written,
   * not just the changed ones.
   */
  private synchronized void saveProperties() {
    if (log.isDebugEnabled()) {
      log.debug("Saving repository audit configuration to {}", propFile);
    }
    try {
      try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(propFile))) {
        this.properties.store(os, "Configuration for Repository Audit");
      }
    }
    catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

}
