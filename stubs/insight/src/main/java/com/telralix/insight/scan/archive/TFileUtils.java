// Stand-in for the scanner's TFileUtils (outside scanner library): opens files, also inside archives.
package com.telralix.insight.scan.archive;

import java.io.IOException;
import java.io.InputStream;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

public final class TFileUtils
{
  private TFileUtils() {
  }

  public static InputStream openInputStream(final TFile file) throws IOException {
    return new TFileInputStream(file);
  }
}
