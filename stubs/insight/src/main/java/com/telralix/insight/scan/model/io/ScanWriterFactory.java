// Stand-in for the outside scanner library: scan writers that write gzipped XML.
package com.telralix.insight.scan.model.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.Repository;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;

public class ScanWriterFactory
{
  public ScanWriter newWriter(final File file) throws IOException {
    return new XmlScanWriter(new GZIPOutputStream(Files.newOutputStream(file.toPath())));
  }

  private static class XmlScanWriter
      implements ScanWriter
  {
    private final Writer out;

    XmlScanWriter(final OutputStream out) {
      this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    @Override
    public void openScan(final Scan scan) throws IOException {
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<scan id=\"" + escape(scan.getId()) + "\">\n");
    }

    @Override
    public void writeRepository(final Repository repository) throws IOException {
      out.write("<repository managerId=\"" + escape(repository.managerId()) + "\" id=\"" + escape(repository.id())
          + "\" name=\"" + escape(repository.name()) + "\" format=\"" + escape(repository.format()) + "\""
          + (repository.proxyUrl() == null ? "" : " proxyUrl=\"" + escape(repository.proxyUrl()) + "\"") + "/>\n");
    }

    @Override
    public void writeScanItem(final DirectoryScanItem item) throws IOException {
      out.write("<item path=\"" + escape(item.getPath()) + "\" sha1=\"" + escape(item.getSha1()) + "\""
          + (item.getId() == null ? "" : " id=\"" + escape(item.getId()) + "\"") + " lastAccess=\""
          + item.getLastAccess() + "\"/>\n");
    }

    @Override
    public void writeSummary(final ScanSummary summary) throws IOException {
      out.write("<summary startTime=\"" + summary.getStartTime() + "\" endTime=\"" + summary.getEndTime()
          + "\" files=\"" + summary.getFiles() + "\" archives=\"" + summary.getArchives() + "\" snapshots=\""
          + summary.getSnapshots() + "\"/>\n");
    }

    @Override
    public void writeConfiguration(final ScanConfiguration configuration) throws IOException {
      out.write("<configuration>\n");
      for (Map.Entry<String, String> property : configuration.getProperties().entrySet()) {
        out.write("<property name=\"" + escape(property.getKey()) + "\" value=\"" + escape(property.getValue())
            + "\"/>\n");
      }
      out.write("</configuration>\n");
    }

    @Override
    public void closeScan() throws IOException {
      out.write("</scan>\n");
    }

    @Override
    public void close() throws IOException {
      out.close();
    }

    private static String escape(final String value) {
      return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
  }
}
