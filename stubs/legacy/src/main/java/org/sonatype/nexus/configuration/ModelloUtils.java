/*
 * Stand-in for the older host's configuration: loads and saves XML settings models, upgrading an
 * older stored version step by step before it is read.
 */
package org.sonatype.nexus.configuration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.configuration.ModelUtils.CorruptModelException;
import org.sonatype.nexus.configuration.ModelUtils.Versioned;

public final class ModelloUtils
{
  private ModelloUtils() {
  }

  public abstract static class ModelloModelReader<E>
  {
    public E read(final InputStream input) throws IOException {
      try {
        return doRead(new InputStreamReader(input, StandardCharsets.UTF_8));
      }
      catch (XmlPullParserException e) {
        throw new CorruptModelException("Model is corrupt", e);
      }
    }

    public abstract E doRead(Reader reader) throws IOException, XmlPullParserException;
  }

  public abstract static class ModelloModelWriter<E>
  {
    public abstract void write(Writer writer, E model) throws IOException;
  }

  /**
   * Upgrades the XML of a model from one version to the next.
   */
  public abstract static class ModelloModelUpgrader
  {
    private final String fromVersion;

    private final String toVersion;

    protected ModelloModelUpgrader(final String fromVersion, final String toVersion) {
      this.fromVersion = fromVersion;
      this.toVersion = toVersion;
    }

    public String fromVersion() {
      return fromVersion;
    }

    public String toVersion() {
      return toVersion;
    }

    public abstract void doUpgrade(Reader reader, Writer writer) throws IOException, XmlPullParserException;
  }

  /**
   * Reads the version of a model from a top-level element of its XML.
   */
  public static class VersionedInFieldXmlModelloModelHelper
      implements Versioned
  {
    private final String fieldName;

    public VersionedInFieldXmlModelloModelHelper(final String fieldName) {
      this.fieldName = fieldName;
    }

    @Override
    public String readVersion(final InputStream input) throws IOException, CorruptModelException {
      try {
        Xpp3Dom dom = Xpp3DomBuilder.build(new InputStreamReader(input, StandardCharsets.UTF_8));
        Xpp3Dom field = dom.getChild(fieldName);
        if (field == null || field.getValue() == null) {
          throw new CorruptModelException("Model has no '" + fieldName + "' element");
        }
        return field.getValue().trim();
      }
      catch (XmlPullParserException e) {
        throw new CorruptModelException("Model is corrupt", e);
      }
    }
  }

  /**
   * Reads the model from the file, first upgrading it (and writing the upgrade back) when it is of
   * an older version one of the upgraders starts from. A missing file throws FileNotFoundException.
   */
  public static <E, R extends ModelloModelReader<E> & Versioned> E load(final String currentModelVersion,
                                                                        final File file,
                                                                        final R reader,
                                                                        final ModelloModelUpgrader... upgraders)
      throws IOException, CorruptModelException
  {
    if (!file.isFile()) {
      throw new FileNotFoundException(file.getAbsolutePath());
    }
    byte[] content = Files.readAllBytes(file.toPath());
    String version = reader.readVersion(new ByteArrayInputStream(content));
    boolean upgraded = false;
    while (!currentModelVersion.equals(version)) {
      ModelloModelUpgrader upgrader = null;
      for (ModelloModelUpgrader candidate : upgraders) {
        if (candidate.fromVersion().equals(version)) {
          upgrader = candidate;
        }
      }
      if (upgrader == null) {
        throw new CorruptModelException("No upgrade from version " + version + " of " + file);
      }
      StringWriter out = new StringWriter();
      try {
        upgrader.doUpgrade(new StringReader(new String(content, StandardCharsets.UTF_8)), out);
      }
      catch (XmlPullParserException e) {
        throw new CorruptModelException("Model is corrupt: " + file, e);
      }
      content = out.toString().getBytes(StandardCharsets.UTF_8);
      version = upgrader.toVersion();
      upgraded = true;
    }
    if (upgraded) {
      Files.write(file.toPath(), content);
    }
    return reader.read(new ByteArrayInputStream(content));
  }

  /**
   * Writes the model to a temporary file beside the target, then moves it in place.
   */
  public static <E> void save(final E model, final File file, final ModelloModelWriter<E> writer) throws IOException {
    File parent = file.getAbsoluteFile().getParentFile();
    Files.createDirectories(parent.toPath());
    File tmp = File.createTempFile(file.getName(), ".tmp", parent);
    try (Writer out = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
      writer.write(out, model);
    }
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
