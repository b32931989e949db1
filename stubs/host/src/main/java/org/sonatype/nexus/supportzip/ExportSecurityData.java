/*
 * Stand-in for the host's support archive: a part of the security data that a plugin writes into the archive.
 */
package org.sonatype.nexus.supportzip;

import java.io.File;
import java.io.IOException;

public interface ExportSecurityData
{
  void export(File file) throws IOException;
}
