package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

/**
 * Reads an npm lock or manifest file into the JSON form of its dependency tree.
 */
interface NpmManifestFileReader {
  String read(TFile file);
}
