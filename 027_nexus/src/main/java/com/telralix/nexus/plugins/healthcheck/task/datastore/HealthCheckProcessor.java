/*
 * Adapts content-store assets for the health-check scan. Each asset given to processAsset is
 * wrapped through the current extractor into a HealthCheckAssetImpl, which reports the asset's
 * path, last download time and SHA-1. The wrapped asset goes to the inherited processAsset,
 * together with a flag telling whether the repository uses the injected maven2 format. The
 * extractor field is per instance and can be replaced by the setter, and each call uses whichever
 * extractor is set at that moment.
 */
package com.telralix.nexus.plugins.healthcheck.task.datastore;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckProcessorSupport;

import java.time.Instant;
import java.time.OffsetDateTime;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.types.ProxyType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a new instance, so every repository walk in
 * HealthCheckScannerImpl gets its own processor.
 */
@Component
@Scope("prototype")
@ConditionalOnEdition(cloud = true, pro = true, community = true)
public class HealthCheckProcessor
    extends HealthCheckProcessorSupport
{
  private HealthCheckItemExtractor<FluentAsset> extractor;

  @Autowired
  HealthCheckProcessor(final Anonymizer anonymizer,
                       final ClientScanner clientScanner,
                       final NexusIDService nexusIDService,
                       final ProxyType proxyType,
                       @Qualifier("maven2") final Format maven2Format)
  {
    super(anonymizer, clientScanner, nexusIDService, proxyType, maven2Format);
    // The default extractor creates a HealthCheckAssetImpl through the constructor reference for
    // each FluentAsset it extracts.
    this.extractor = new HealthCheckItemExtractor<>(HealthCheckAssetImpl::new);
  }

  public void processAsset(final Repository repository, final FluentAsset asset) throws Exception {
    // Extraction is wrapped in a supplier, so it runs only when the inherited processAsset calls
    // that supplier. The maven2 flag is true only when the repository format equals the injected
    // maven2 Format.
    processAsset(repository, () -> extractor.extract(asset, repository, maven2Format.equals(repository.getFormat())));
  }

  public void setHealthCheckItemExtractor(final HealthCheckItemExtractor<FluentAsset> extractor) {
    this.extractor = extractor;
  }

  static class HealthCheckAssetImpl
      extends HealthCheckAsset<FluentAsset>
  {

    public HealthCheckAssetImpl(final FluentAsset asset) {
      super(asset);
    }

    @Override
    public String getPath() {
      return asset.path();
    }

    @Override
    public long getLastAccess() {
      // An asset that has never been downloaded reports 0. A download at 1970-01-01T00:00:01Z
      // reports 1000 milliseconds.
      return asset.lastDownloaded()
          .map(OffsetDateTime::toInstant)
          .map(Instant::toEpochMilli)
          .orElse(0L);
    }

    @Override
    public String getSha1() {
      // Returns null when the asset has no blob or when its checksum map has no entry under
      // HashAlgorithm.SHA1.name().
      return asset.blob().map(AssetBlob::checksums).map(c -> c.get(HashAlgorithm.SHA1.name())).orElse(null);
    }
  }
}
