package com.telralix.nexus.repository.content.store.metrics;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.metrics.RepositoryMetricsFeature;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.kv.NexusKeyValue;
import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Decides whether repository size metrics may be used. The bean exists only when
 * nexus.repository.size is true or unset. isEnabled repeats that flag, so it can still turn the
 * feature off at runtime.
 */
@Component
@Singleton
@ConditionalOnProperty(name = "nexus.repository.size", havingValue = "true", matchIfMissing = true)
public class RepositoryMetricsFeatureCheck
    extends LifecycleSupport
{
  private final LicenseFeatureVerifier licenseVerifier;

  private final RepositoryMetricsFeature repositoryMetricsFeature;

  private final GlobalKeyValueStore globalKeyValueStore;

  private final Map<Format, String> copyTaskKeyByFormat;

  private final DatabaseCheck databaseCheck;

  private final boolean isEnabled;

  private final boolean isLoggingEnabled;

  /**
   * Null until doStart. Once it becomes true it is never re-read; while false, every check queries
   * the key-value store again.
   */
  private Boolean isTaskFinished;

  @Inject
  public RepositoryMetricsFeatureCheck(final LicenseFeatureVerifier licenseVerifier,
                                       final RepositoryMetricsFeature repositoryMetricsFeature,
                                       final DatabaseCheck databaseCheck,
                                       final GlobalKeyValueStore globalKeyValueStore,
                                       final List<Format> formats,
                                       @Value("${nexus.repository.size:true}")
                                       final boolean repositorySizeIsEnabled,
                                       @Value("${nexus.repository.metrics.logging.enabled:false}")
                                       final boolean loggingEnabled)
  {
    this.licenseVerifier = Preconditions.checkNotNull(licenseVerifier);
    this.repositoryMetricsFeature = Preconditions.checkNotNull(repositoryMetricsFeature);
    this.globalKeyValueStore = Preconditions.checkNotNull(globalKeyValueStore);
    this.copyTaskKeyByFormat = buildCopyTaskKeyByFormatMap(formats);
    this.databaseCheck = Preconditions.checkNotNull(databaseCheck);
    this.isEnabled = repositorySizeIsEnabled;
    this.isLoggingEnabled = loggingEnabled;
  }

  @Override
  protected void doStart() {
    // Caches the copy task state at startup so the first checks need not hit the store.
    this.isTaskFinished = hasCopyBlobSizeTaskFinished();
  }

  /**
   * Converts a list of Formats to a map of their task keys.
   *
   * @param formats list of formats
   * @return map of format to its copy blob size task key
   */
  private Map<Format, String> buildCopyTaskKeyByFormatMap(final List<Format> formats) {
    // A format whose getValue() is "maven2" gets the key "maven2.blob.size.copy.completed".
    // Collectors.toMap throws if the same Format appears twice in the list.
    return formats.stream().collect(Collectors.toMap(f -> f, f -> String.format("%s.blob.size.copy.completed", f.getValue())));
  }

  /**
   * Before allowing the updating of repository metrics, ensure that the following conditions
   * are met:
   * <ol>
   *   <li>The repository size feature is enabled</li>
   *   <li>The repository metrics feature is licensed</li>
   *   <li>The database is PostgreSQL</li>
   *   <li>The CopyBlobSizeTask has run</li>
   * </ol>
   *
   * @return boolean
   */
  public final boolean isRepositorySizeSupported() {
    // The cheaper flags come first. Because && short-circuits, the key-value store is read only
    // when the other conditions already hold.
    if (isEnabled && isRepositoryMetricsLicensed() && isPostgres() && hasCopyBlobSizeTaskFinished()) {
      return true;
    }
    return false;
  }

  /**
   * Same as {@link #isRepositorySizeSupported()} but without checking that the CopyBlobSizeTask has run.
   */
  public final boolean isRepositorySizeSupportedNoTaskValidation() {
    if (isEnabled && isRepositoryMetricsLicensed() && isPostgres()) {
      return true;
    }
    return false;
  }

  public final boolean isLoggingEnabled() {
    return this.isLoggingEnabled;
  }

  private boolean isRepositoryMetricsLicensed() {
    return licenseVerifier.verify(repositoryMetricsFeature);
  }

  private boolean isPostgres() {
    return databaseCheck.isPostgresql();
  }

  private boolean hasCopyBlobSizeTaskFinished() {
    // Only a true result is kept, so a copy task that finishes later is picked up without a
    // restart. Every format must have finished, and an empty format list always gives false.
    if (this.isTaskFinished == null || !isTaskFinished) {
      this.isTaskFinished = !this.copyTaskKeyByFormat.isEmpty() &&
          this.copyTaskKeyByFormat.values().stream().allMatch(this::hasTaskFinishedFormat);
    }
    return this.isTaskFinished;
  }

  private boolean hasTaskFinishedFormat(final String formatKey) {
    // A missing key counts as not finished.
    return globalKeyValueStore.getKey(formatKey)
        .map(NexusKeyValue::getAsBoolean)
        .orElse(false);
  }
}
