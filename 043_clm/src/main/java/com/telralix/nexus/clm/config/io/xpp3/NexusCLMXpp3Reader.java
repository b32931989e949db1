/*
 * Builds a configuration from an XML stream by parsing it into a DOM tree, taking the version and
 * server URL from child elements and the additional settings from each additionalConfiguration
 * child.
 */
package com.telralix.nexus.clm.config.io.xpp3;

import com.telralix.nexus.clm.config.CProperty;
import com.telralix.nexus.clm.config.Configuration;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.plexus.util.ReaderFactory;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Reads the file NexusCLMXpp3Writer writes: version, server URL and the additional settings, each
 * an additionalConfiguration element with its name as attribute and its value as text.
 */
public class NexusCLMXpp3Reader {

  public Configuration read(final InputStream input) throws IOException, XmlPullParserException {
    // ReaderFactory picks the character encoding from the XML declaration of the stream.
    Xpp3Dom root = Xpp3DomBuilder.build(ReaderFactory.newXmlReader(input));
    Configuration configuration = new Configuration();
    configuration.setVersion(text(root, "version"));
    configuration.setClmServerUrl(text(root, "clmServerUrl"));
    // Only direct children are read, in document order; with none, no settings are added.
    for (Xpp3Dom child : root.getChildren("additionalConfiguration")) {
      CProperty property = new CProperty();
      // A missing name attribute gives a setting with a null name.
      property.setName(child.getAttribute("name"));
      property.setValue(child.getValue());
      configuration.addAdditionalConfiguration(property);
    }
    return configuration;
  }

  private static String text(final Xpp3Dom parent, final String name) {
    Xpp3Dom child = parent.getChild(name);
    // Returns null when the element is absent.
    return child == null ? null : child.getValue();
  }
}
