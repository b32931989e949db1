/*
 * Reads a version 1.0.0 PGP configuration from XML into a Configuration: the text of the version
 * element, if any, and the text of each serverUrl element under serverUrls, added in document
 * order.
 */
package com.telralix.nexus.pgp.model.v1_0_0.io.xpp3;

import com.telralix.nexus.pgp.model.v1_0_0.Configuration;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Reads a PGP configuration file of version 1.0.0: its version and the list of key server URLs.
 */
public class NexusPGPConfigurationXpp3Reader
{
  public Configuration read(final Reader reader) throws IOException, XmlPullParserException {
    Xpp3Dom root = Xpp3DomBuilder.build(reader);
    Configuration configuration = new Configuration();
    Xpp3Dom version = root.getChild("version");
    if (version != null) {
      configuration.setVersion(version.getValue());
    }
    // A missing version or serverUrls element is skipped rather than treated as an error, so a
    // file without them still yields a configuration.
    Xpp3Dom serverUrls = root.getChild("serverUrls");
    if (serverUrls != null) {
      for (Xpp3Dom serverUrl : serverUrls.getChildren("serverUrl")) {
        configuration.addServerUrl(serverUrl.getValue());
      }
    }
    return configuration;
  }
}
