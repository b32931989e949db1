/*
 * Reads a Module from an XML file and writes one back to a file, with each call building its own
 * XStream from XStreamFactory, so the two operations share only the logger. Any XStream failure,
 * and any XML root that is not a Module, is raised to the caller as an IOException.
 */
package com.telralix.insight.scan.module.model.io;

import com.telralix.insight.scan.module.model.Module;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes {@link Module} to XML.
 */
@Named
public class ModuleIoManager
{
  private final Logger log;

  /**
   * The injected constructor uses this class's own logger, while the other constructor lets a
   * caller supply a different logger.
   */
  @Inject
  public ModuleIoManager() {
    this(LoggerFactory.getLogger(ModuleIoManager.class));
  }

  public ModuleIoManager(final Logger log) {
    this.log = log;
  }

  public Module readModule(final File srcFile) throws IOException {
    log.debug("Reading module descriptor from {}", srcFile);
    try (InputStream is = Files.newInputStream(srcFile.toPath())) {
      XStream xstream = XStreamFactory.newInstance();
      Object root = xstream.fromXML(is);
      // XML that parses cleanly into some other allowed model type is still rejected, so callers
      // get either a Module or an exception.
      if (root instanceof Module) {
        return (Module) root;
      }
      throw new IOException("Unsupported file format in " + srcFile);
    }
    catch (XStreamException e) {
      throw new IOException("Unsupported file format in " + srcFile, e);
    }
  }

  public void writeModule(final File dstFile, final Module module) throws IOException {
    log.debug("Writing module descriptor to {}", dstFile);
    // Creates any missing parent folders first so that opening the stream does not fail. The
    // absolute form gives a relative bare name such as "m.xml" a non-null parent.
    dstFile.getAbsoluteFile().getParentFile().mkdirs();
    // The encoding is fixed to UTF-8 rather than left to the platform default.
    try (Writer writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(dstFile.toPath()),
        StandardCharsets.UTF_8))) {
      XStream xstream = XStreamFactory.newInstance();
      xstream.toXML(module, writer);
    }
    catch (XStreamException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
