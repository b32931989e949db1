/*
 * Base for walking a repository and writing one health check scan. beforeWalk opens a new Scan on
 * the given ScanWriter, writes the repository record and settings, and hands the scan to the
 * ClientScanner. processAsset runs once per asset and writes each non-null HealthCheckItem as a
 * DirectoryScanItem. afterWalk writes the summary and configuration and closes the scan. Because
 * scan, start, the counters and scanWriter are shared instance state, calls must follow that
 * order, one walk at a time. Nested types adapt any asset type into HealthCheckItem values.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.client.ClientScanRequest;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.model.ArtifactId;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;

import java.util.function.Function;
import java.util.function.Supplier;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.maven.MavenFacet;
import org.sonatype.nexus.repository.maven.MavenPath;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.types.ProxyType;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class HealthCheckProcessorSupport
    extends ComponentSupport
{

  /**
   * Kept false, so the scan configuration always records anonymizeArtifactIds as "false".
   */
  protected static final boolean ANONYMIZE_HEALTH_CHECK_ITEM_IDS = false;

  protected final ProxyType proxyType;

  protected final Format maven2Format;

  protected final Anonymizer scanAnonymizer;

  protected final ClientScanner clientScanner;

  protected final NexusIDService idService;

  /**
   * Scan being written; it is created in beforeWalk and set to null in afterWalk.
   */
  protected Scan scan;

  /**
   * Walk start in milliseconds; it is zero until the first beforeWalk and is the base for every
   * elapsed time logged.
   */
  protected long start;

  /**
   * Counts every processAsset call, including those whose supplier yields null, while artifacts
   * counts only items actually written.
   */
  protected int items;

  protected int artifacts;

  protected int snapshots;

  protected ScanWriter scanWriter;

  protected HealthCheckProcessorSupport(Anonymizer anonymizer, ClientScanner clientScanner,
                                        NexusIDService idService, ProxyType proxyType, Format maven2Format)
  {
    this.scanAnonymizer = checkNotNull(anonymizer);

    this.clientScanner = checkNotNull(clientScanner);

    this.idService = checkNotNull(idService);

    this.proxyType = checkNotNull(proxyType);

    this.maven2Format = checkNotNull(maven2Format);
  }

  /**
   * Nothing in this class sets start back to zero, so once any walk has begun this stays true,
   * even after afterWalk.
   */
  public boolean isStarted() {
    if (start != 0) {
      return true;
    }
    else {
      return false;
    }
  }

  public void afterWalk(Repository repository) throws Exception {
    // The counters go straight into the summary: files includes skipped assets, archives only
    // written ones. For example, 10 calls with 3 null items give 10 files and 7 archives.
    scan.getSummary().setEndTime();
    scan.getSummary().setFiles(items);
    scan.getSummary().setArchives(artifacts);
    scan.getSummary().setSnapshots(snapshots);

    scanWriter.writeSummary(scan.getSummary());

    scanWriter.writeConfiguration(scan.getConfiguration());
    scanWriter.closeScan();

    log.debug(
        "Scan completed for repository {}: {} files, {} artifacts, {} ms",
        repository.getName(),
        items,
        artifacts,
        System.currentTimeMillis() - start
    );

    // Clearing scan means a second afterWalk without a new beforeWalk fails on the null scan
    // instead of rewriting the finished one.
    scan = null;
  }

  public void beforeWalk(Repository repo, Integer scanRate, ScanWriter scanWriter) throws Exception {
    start = System.currentTimeMillis();
    items = 0;
    artifacts = 0;
    snapshots = 0;
    this.scanWriter = scanWriter;

    scan = new Scan();
    scanWriter.openScan(scan);
    String proxyUrl = null;
    // Only proxy repositories supply a remote URL; for any other type proxyUrl stays null.
    if (this.proxyType.equals(repo.getType())) {
      proxyUrl = repo.facet(ProxyFacet.class).getRemoteUrl().toASCIIString();
    }
    com.telralix.insight.scan.model.Repository repository = new com.telralix.insight.scan.model.Repository(
        idService.getNexusID(),
        repo.getName(),
        repo.getName(),
        repo.getFormat().getValue(),
        proxyUrl);
    scanWriter.writeRepository(repository);

    final ScanConfiguration scanConfig = scan.getConfiguration();
    scanConfig.setProperty("procArch", Boolean.TRUE.toString());
    scanConfig.setProperty("operatingSystem", Boolean.TRUE.toString());
    scanConfig.setProperty("jreInfo", Boolean.TRUE.toString());
    scanConfig.setProperty("ipAddresses", Boolean.FALSE.toString());
    scanConfig.setProperty("hashFiles", Boolean.TRUE.toString());
    scanConfig.setProperty("fileSizes", Boolean.FALSE.toString());
    scanConfig.setProperty("lastAccess", Boolean.TRUE.toString());
    scanConfig.setProperty("anonymizeArtifactIds", String.valueOf(ANONYMIZE_HEALTH_CHECK_ITEM_IDS));
    // A null scanRate is written as the string "null".
    scanConfig.setProperty("scanRate", String.valueOf(scanRate));

    scan.getSummary().setStartTime();

    // The request wraps the scan whose configuration was just filled in, so those settings are in
    // place when the scanner receives it.
    this.clientScanner.scan(new ClientScanRequest(scan));

    log.debug("Scanning repository {} with rate of {} files per second", repo.getName(), scanRate);
  }

  public void processAsset(final Repository repository, Supplier<HealthCheckItem> itemSupplier) throws Exception {
    // The check runs before the increment. The 1001st call sees items at 1000 and logs progress
    // for the first 1000 calls, while items > 0 prevents a log on the very first call.
    if (log.isDebugEnabled() && items % 1000 == 0 && items > 0) {
      log.debug(
          "Scan progress for repository {}: {} files, {} artifacts, {} ms",
          repository.getName(),
          items,
          artifacts,
          System.currentTimeMillis() - start
      );
    }

    items = items + 1;
    HealthCheckItem healthCheckItem = itemSupplier.get();
    // A null item still counts in items, but nothing is written and artifacts stays unchanged.
    if (healthCheckItem == null) {
      return;
    }
    String id = healthCheckItem.getId();

    DirectoryScanItem item = new DirectoryScanItem();
    item.setSha1(healthCheckItem.getSha1());
    item.setLastAccess(healthCheckItem.getLastAccess());
    item.setId(id);
    item.setPath(healthCheckItem.getPath());
    scanWriter.writeScanItem(item);

    artifacts = artifacts + 1;

    if (healthCheckItem.isSnapshot()) {
      snapshots = snapshots + 1;
    }
  }

  public static abstract class HealthCheckAsset<T>
  {
    protected final T asset;

    public HealthCheckAsset(T asset) {
      this.asset = asset;
    }

    public abstract String getPath();

    /**
     * Parses this asset's path with the repository's Maven path parser, so it needs a MavenFacet;
     * the item constructor calls it only when mavenRepository is true.
     */
    public MavenPath getMavenPath(Repository repo) {
      return repo.facet(MavenFacet.class).getMavenPathParser().parsePath(getPath());
    }

    public abstract long getLastAccess();

    public abstract String getSha1();
  }

  public static class HealthCheckItemExtractor<T>
  {
    protected final Function<T, HealthCheckAsset<T>> assetCreator;

    public HealthCheckItemExtractor(Function<T, HealthCheckAsset<T>> assetCreator) {
      this.assetCreator = assetCreator;
    }

    /**
     * Returns null for an asset without a path or SHA-1. For a Maven repository it also returns
     * null when no ID can be built, as for a pom, hash or signature file, and processAsset then
     * writes nothing.
     */
    public HealthCheckItem extract(T asset, Repository repo, boolean mavenRepository) {
      HealthCheckProcessorItem<T> healthCheckItem = new HealthCheckProcessorItem<T>(assetCreator.apply(asset), repo, mavenRepository);
      if (healthCheckItem.getPath() == null || healthCheckItem.getSha1() == null) {
        return null;
      }
      if (mavenRepository && healthCheckItem.getId() == null) {
        return null;
      }
      return healthCheckItem;
    }
  }

  /**
   * Path, Maven path, ID and snapshot flag are computed once in the constructor, while SHA-1 and
   * last access are read from the wrapped asset on each call.
   */
  private static class HealthCheckProcessorItem<T>
      implements HealthCheckItem
  {
    protected final HealthCheckAsset<T> asset;

    protected final Repository repo;

    protected final MavenPath mavenPath;

    protected final String path;

    protected final String id;

    protected final boolean snapshot;

    public HealthCheckProcessorItem(HealthCheckAsset<T> asset, Repository repo, boolean mavenRepository) {
      this.asset = asset;
      this.repo = repo;
      // lookup the MavenPath here to avoid looking it up twice
      this.mavenPath = mavenRepository ? asset.getMavenPath(repo) : null;
      this.path = this.asset.getPath();
      this.id = createGavId(mavenPath);
      this.snapshot = checkSnapshot();
    }

    @Override
    public String getId() {
      return this.id;
    }

    @Override
    public String getSha1() {
      return asset.getSha1();
    }

    @Override
    public long getLastAccess() {
      return asset.getLastAccess();
    }

    @Override
    public boolean isSnapshot() {
      return snapshot;
    }

    @Override
    public String getPath() {
      return path;
    }

    private String createGavId(MavenPath mavenPath) {
      // Each of these cases yields no ID; for a non-Maven repository mavenPath is null, so id is
      // always null there.
      if (mavenPath == null || mavenPath.getCoordinates() == null || mavenPath.isHash() || mavenPath.isSignature()
          || "pom".equals(mavenPath.getCoordinates().getExtension()))
      {
        return null;
      }
      MavenPath.Coordinates gav = mavenPath.getCoordinates();
      return ArtifactId.maven(
          gav.getGroupId(),
          gav.getArtifactId(),
          gav.getExtension(),
          gav.getClassifier(),
          gav.getVersion()
      ).getId();
    }

    private boolean checkSnapshot() {
      // Without parsed coordinates, which includes every non-Maven asset, the item is never a
      // snapshot.
      if (mavenPath != null && mavenPath.getCoordinates() != null) {
        return mavenPath.getCoordinates().isSnapshot();
      }
      return false;
    }
  }
}
