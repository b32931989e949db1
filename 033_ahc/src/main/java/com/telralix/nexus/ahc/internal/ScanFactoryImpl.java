/*
 * Walks the application path, lists its regular files in sorted order and writes them as a scan to
 * a new temp file with the .xml.gz suffix. The writer is driven in a fixed order: open the scan,
 * one item per file with its relative path, SHA-1 and modified time, then the summary with the
 * file count and times, then the configuration, then close. The caller gets the file; on any
 * IOException or runtime failure it is deleted before the exception is rethrown.
 */
package com.telralix.nexus.ahc.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.hash.Hashing;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.model.io.ScanWriterFactory;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Scans an application (a file, or a folder of files) with the scanner: one item per file, by its path in the
 * application and its SHA-1, with the scan's name, report label and proprietary packages as its settings.
 */
@Named
@Singleton
public class ScanFactoryImpl
    extends ComponentSupport
    implements ScanFactory
{
  private final ScanWriterFactory scanWriterFactory = new ScanWriterFactory();

  @Override
  public File scan(
      final File application,
      final String name,
      final String reportLabel,
      final String reportPassword,
      final Set<String> proprietaryPackages) throws IOException
  {
    File scanFile = File.createTempFile("ahc-scan-", ".xml.gz");
    try {
    Path root = application.toPath();
    List<Path> files;
    // The walk's stream holds directory handles, so it is closed here; a root that is a single
    // file yields just that file.
    try (Stream<Path> paths = Files.walk(root)) {
      files = paths.filter(Files::isRegularFile).sorted().toList();
    }
    Scan scan = new Scan();
    scan.getConfiguration().setProperty("name", name);
    scan.getConfiguration().setProperty("reportLabel", reportLabel);
    // An empty set joins to an empty string.
    scan.getConfiguration().setProperty("proprietaryPackages", String.join(",", proprietaryPackages));
    scan.getSummary().setStartTime();
    try (ScanWriter writer = scanWriterFactory.newWriter(scanFile)) {
      writer.openScan(scan);
      for (Path file : files) {
        DirectoryScanItem item = new DirectoryScanItem();
        // A root that is itself a file relativizes to an empty path, so its own name is used;
        // otherwise root /tmp/app and file /tmp/app/lib/a.jar give lib/a.jar, with the platform
        // separator turned into '/'.
        item.setPath(file.equals(root) ? file.getFileName().toString() : root.relativize(file).toString()
            .replace(File.separatorChar, '/'));
        item.setSha1(com.google.common.io.Files.asByteSource(file.toFile()).hash(Hashing.sha1()).toString());
        item.setLastAccess(Files.getLastModifiedTime(file).toMillis());
        writer.writeScanItem(item);
      }
      // Summary and configuration are written after the items, once the count is known.
      scan.getSummary().setFiles(files.size());
      scan.getSummary().setEndTime();
      writer.writeSummary(scan.getSummary());
      writer.writeConfiguration(scan.getConfiguration());
      writer.closeScan();
    }
    log.debug("Scanned {} files of application {}", files.size(), name);
    return scanFile;
    }
    catch (IOException | RuntimeException e) {
      // A partly written temp file is removed so a failed scan leaves no file behind.
      scanFile.delete();
      throw e;
    }
  }
}
