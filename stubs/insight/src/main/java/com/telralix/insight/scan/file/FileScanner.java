// Stand-in for the outside scanner library: hashes the files of a scan target.
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.internal.DefaultDigester;

public class FileScanner
{
  private final DefaultDigester digester;

  private final Anonymizer anonymizer;

  public FileScanner(final DefaultDigester digester, final Anonymizer anonymizer) {
    this.digester = digester;
    this.anonymizer = anonymizer;
  }

  public DefaultDigester getDigester() {
    return digester;
  }

  public Anonymizer getAnonymizer() {
    return anonymizer;
  }
}
