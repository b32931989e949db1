package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * File helpers of the file scanner.
 */
final class FileUtils {
  private FileUtils() {
  }

  /**
   * The lines of a UTF-8 text file, also inside an archive.
   *
   * @throws UncheckedIOException when the file cannot be read
   */
  static List<String> readLines(final TFile file) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8))) {
      return reader.lines().collect(Collectors.toList());
    }
    catch (IOException e) {
      throw new UncheckedIOException("Cannot read " + file, e);
    }
  }
}
