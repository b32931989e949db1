/*
 * Supplies shared helpers for handlers that react to repository asset events, working from Maven
 * metadata files and their paths. Subclasses can parse a metadata stream with readMetadata, take
 * its latest version with getLatestMetadataVersion, compare versions, skip checksum files and test
 * regexes against asset names. When a scan is warranted, maybeSaveComponentApplicationScanSchedule
 * passes the coordinates to the schedule store and then asks the scheduler manager to schedule.
 * One metadata reader is shared by every instance, while the two collaborators are injected per
 * handler.
 */
package com.telralix.nexus.ahc.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanScheduleStore;
import com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanSchedulerManager;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.maven.artifact.repository.metadata.Metadata;
import org.apache.maven.artifact.repository.metadata.io.xpp3.MetadataXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.Repository;

/**
 * Base for asset event handlers: compares component versions against the latest version from maven metadata
 * and schedules component application scans.
 */
public abstract class AssetEventHandler extends ComponentSupport implements EventAware {

  private static final MetadataXpp3Reader METADATA_READER = new MetadataXpp3Reader();

  // TODO: pom handling will work for maven repositories. Will probably have to insert a delegate and customize for other repositories like npm.
  protected static final String METADATA_FILENAME = "maven-metadata.xml";

  /**
   * Matching is by suffix only, so a.jar.sha1 counts as a hash file, while a.jar and a.jar.asc do
   * not.
   */
  private final static Set<String> HASH_FILE_EXTENSIONS = new HashSet<>(Arrays.asList(".md5", ".sha1", ".sha256", ".sha512"));

  private final ComponentApplicationScanScheduleStore componentApplicationScanScheduleStore;

  private final RepositoryApplicationScanSchedulerManager repositoryApplicationScanSchedulerManager;

  public AssetEventHandler(final ComponentApplicationScanScheduleStore componentApplicationScanScheduleStore,
                           final RepositoryApplicationScanSchedulerManager repositoryApplicationScanSchedulerManager)
  {
    // Null collaborators fail at construction with NullPointerException rather than later when an
    // event arrives.
    this.componentApplicationScanScheduleStore = Preconditions.checkNotNull(componentApplicationScanScheduleStore);
    this.repositoryApplicationScanSchedulerManager = Preconditions.checkNotNull(repositoryApplicationScanSchedulerManager);
  }

  /**
   * Pairs regexes with assets greedily in list order, and each asset can satisfy only one regex.
   * For regexes [.*\.jar, .*\.jar] and assets [a.jar, b.pom], the first regex takes a.jar and the
   * second finds nothing, so the result is false.
   */
  protected static boolean doesEachRegexMatchAUniqueAsset(final List<String> regexes, final List<String> assets) {
    List<String> assetsCopy = new ArrayList<>(assets);
    int matched = 0;
    for (String regex : regexes) {
      // Compiled on every call. An invalid regex throws PatternSyntaxException, and matches()
      // requires the entire asset name to match.
      Pattern pattern = Pattern.compile(regex);
      for(int i=0; i < assetsCopy.size(); i++) {
        String assetName = assetsCopy.get(i);
        if (pattern.matcher(assetName).matches()) {
          matched = matched + 1;
          // The inner loop breaks right after the removal, so the shifted indices are never read.
          assetsCopy.remove(i);
          break;
        }
      }
    }
    // An empty regex list gives 0 == 0 and returns true, even when there are no assets.
    if (matched == regexes.size()) {
      return true;
    }
    return false;
  }

  /**
   * Compares two version strings, returning true if version is less than or equal to comparisonVersion.
   *
   * @param version the version to check
   * @param comparisonVersion the version to compare against
   * @return version <= comparisonVersion, or null if either version is null
   */
  public static Boolean isVersionLessThanOrEqualTo(final String version, final String comparisonVersion) {
    // Returns a null Boolean, not false, and unboxing that result in a condition throws
    // NullPointerException.
    if (version == null || comparisonVersion == null) {
      return null;
    }

    // Equal versions count as less than or equal, so comparing 1.0 with 1.0 returns true.
    if (VersionComparator.INSTANCE.compare(version, comparisonVersion) <= 0) {
      return true;
    }

    return false;
  }

  protected static boolean isHashFile(final String path) {
    if (path != null && HASH_FILE_EXTENSIONS.stream().anyMatch(path::endsWith)) {
      return true;
    }
    return false;
  }

  protected static String getLatestMetadataVersion(final Metadata metadata) {
    // A missing versioning block or latest element yields null instead of throwing.
    if (metadata == null || metadata.getVersioning() == null || metadata.getVersioning().getLatest() == null) {
      return null;
    }
    return metadata.getVersioning().getLatest();
  }

  @Nullable protected Metadata readMetadata(final InputStream inputStream) throws IOException {
    // Closes the caller's stream in every case, so the caller must not use it afterwards.
    try(final InputStream is = inputStream) {
      // The false argument turns off strict parsing.
      return METADATA_READER.read(is, false);
    }
    catch (XmlPullParserException | EOFException e) {
      log.debug("EventHandler: could not parse XML into Metadata", e);
      return null;
    }
  }

  protected void maybeSaveComponentApplicationScanSchedule(final Repository repository,
                                                           final String namespace,
                                                           final String name,
                                                           final String version)
  {
    // Records the current time and a null final argument. Whether a schedule is actually saved is
    // decided inside the store.
    componentApplicationScanScheduleStore.maybeSaveComponentApplicationScanSchedule(
        repository.getConfiguration().getRepositoryId(),
        namespace,
        name,
        version,
        new Date(),
        null);
    log.info("Scan scheduled for {} {}:{}:{}", repository.getName(), namespace, name, version);

    // Runs only after the store call returns, so the schedule has been recorded before the manager
    // is asked to schedule.
    repositoryApplicationScanSchedulerManager.maybeSchedule();
  }
}
