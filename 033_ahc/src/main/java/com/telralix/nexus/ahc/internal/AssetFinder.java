package com.telralix.nexus.ahc.internal;

import com.google.common.io.ByteStreams;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.component.InvalidComponentIdentifierException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.repository.BadRequestException;
import org.sonatype.nexus.repository.Repository;

public interface AssetFinder {
  /**
   * Obtain latest assets of the given kind from a repository into the given folder.
   * 
   * @param repository The repository to query for assets.
   * @param format The format identifier (eg: maven2).
   * @param baseDir The base directory to hold downloaded assets.
   * @param pathFilter Pattern that matches complete paths to assets.
   * 
   * @throws IOException if copying the assets fails.
   */
  void copyLatestAssetsToFolder(Repository repository, String format, File baseDir, Pattern pathFilter)
      throws IOException;

  /**
   * Obtain assets of the given kind from a repository into the given folder.
   * 
   * @param repository The repository to query for assets.
   * @param format The format identifier (eg: maven2).
   * @param baseDir The base directory to hold downloaded assets.
   * @param pathFilter Pattern that matches complete paths to assets.
   * 
   * @throws IOException if copying the assets fails.
   */
  void copyAssetsToFolder(Repository repository, String format, File baseDir, Pattern pathFilter)
      throws IOException;

  /**
   * Returns null instead of throwing when the coordinates are invalid or incomplete for the
   * format.
   */
  static ComponentIdentifier toComponentIdentifier(final String format, final Map<String, String> coordinates) {
    try {
      ComponentIdentifier componentIdentifier = new ComponentIdentifier(format, coordinates);
      componentIdentifier.ensureComplete();
      return componentIdentifier;
    }
    catch (InvalidComponentIdentifierException e) {
      return null;
    }
  }

  /**
   * An empty set becomes a 404. More than one artifact, with versions ignored, becomes a 400.
   */
  static void validate(final Set<ComponentIdentifier> componentIdentifiers) {
    if (componentIdentifiers.isEmpty()) {
      throw new NotFoundException("No versions found.");
    }

    // ensure that the path given maps to one component name in the repository, regardless of version;
    // basically, if the path points to a sub-directory of your maven repository, 
    // and you only specified a groupId and not an artifactId and/or extension/classifier,
    // you can easily end up with multiple artifacts being selected (just not multiple *versions*)
    Set<ComponentIdentifier> versionlessComponentIdentifiers = 
      componentIdentifiers.stream().map(c -> c.createAlternativeVersion("*")).collect(Collectors.toSet());
    if (versionlessComponentIdentifiers.size() > 1) {
      throw new BadRequestException("The path should specify a single artifact.");
    }
  }

  static ComponentIdentifier getLatestVersion(final Set<ComponentIdentifier> componentIdentifiers) {
    // Versions are ordered with VersionComparator, not by string order. If two entries compare
    // equal, which one is returned depends on stream order.
    ComponentIdentifier latestVersionComponentIdentifier = componentIdentifiers.stream()
        .max((c1, c2) -> VersionComparator.INSTANCE.compare(c1.get("version"), c2.get("version"))).orElse(null);

    // Only reachable when the set is empty.
    if (latestVersionComponentIdentifier == null) {
      throw new NotFoundException("Could not determine latest artifact version.");
    }

    return latestVersionComponentIdentifier;
  }

  static void copyInputStreamToFolder(final File baseDir, final String path, final InputStream inputStream)
      throws IOException {
    // The path is resolved under baseDir and any missing parent directories are created. An
    // existing file at that path is overwritten.
    File file = new File(baseDir, path);
    file.getParentFile().mkdirs();

    // The given stream is closed here, even if the copy fails.
    try (InputStream is = inputStream;
        OutputStream os = Files.newOutputStream(file.toPath())) {
      ByteStreams.copy(is, os);
    }
  }
}
