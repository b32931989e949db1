/*
 * Stand-in for the host's support archive: a plugin's data read back from the archive.
 */
package org.sonatype.nexus.supportzip;

import java.io.File;
import java.io.IOException;

public interface ImportData
{
  void restore(File file) throws IOException;
}
