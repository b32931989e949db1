/*
 * Converts a version 1.0.0 PGP configuration into the current model at version 1.0.1.
 * loadConfiguration parses the file with the 1.0.0 XML reader. upgrade then takes that object from
 * the message and copies its server URLs into a new current-model configuration. While copying it
 * drops one retired key server and appends the other default server if it is absent. It is
 * registered under the name "1.0.0", the version it reads.
 */
package com.telralix.nexus.pgp.persist.upgrade;

import com.telralix.nexus.pgp.model.v1_0_0.Configuration;
import com.telralix.nexus.pgp.model.v1_0_0.io.xpp3.NexusPGPConfigurationXpp3Reader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.enterprise.inject.Typed;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UpgradeMessage;

/**
 * An upgrader from Version 1.0.0 to Version 1.0.1 of PGP configuration.
 */
@Singleton
@Typed( PGPUpgrader.class )
@Named( "1.0.0" )
public class Upgrade100To101
    extends AbstractLogEnabled
    implements PGPUpgrader {
  /** KFWebs static key server URL. */
  private static final String SERVER_URL_KFWEBS = "http://keys.kfwebs.net:11371";

  /** MIT static key server URL. */
  private static final String SERVER_URL_MIT = "http://pgp.mit.edu:11371";

  @Override
  public Object loadConfiguration(File file) throws IOException, ConfigurationIsCorruptedException {
    FileReader fr = null;

    try {
      // The finally block closes this reader even when parsing throws.
      fr = new FileReader(file);

      NexusPGPConfigurationXpp3Reader reader = new NexusPGPConfigurationXpp3Reader();

      return reader.read(fr);
    } catch (XmlPullParserException e) {
      // XML parse errors become corruption errors that carry the file's absolute path.
      throw new ConfigurationIsCorruptedException(file.getAbsolutePath(), e);
    } finally {
      if (fr != null) {
        fr.close();
      }
    }
  }

  @Override
  public void upgrade(UpgradeMessage msg) throws ConfigurationIsCorruptedException {
    // The cast requires the message to hold the 1.0.0 object produced by loadConfiguration.
    Configuration oldConfig = (Configuration) msg.getConfiguration();

    com.telralix.nexus.pgp.model.Configuration newConfig =
        new com.telralix.nexus.pgp.model.Configuration();

    newConfig.setVersion("1.0.1");

    boolean containMitServer = false;

    for (String serverUrl : oldConfig.getServerUrls()) {
      // Matching is by prefix, so any URL under the retired server is dropped, not only an exact
      // match.
      if (serverUrl.startsWith(SERVER_URL_KFWEBS)) {
        getLogger().info("PGP Key Server '" + SERVER_URL_KFWEBS + "' is no longer valid, removing it.");
        continue;
      }

      newConfig.addServerUrl(serverUrl);

      // Only kept URLs count. For example, [retired, other, MIT] becomes [other, MIT] with nothing
      // appended, while [retired] becomes just the MIT server.
      if (serverUrl.startsWith(SERVER_URL_MIT)) {
        containMitServer = true;
      }
    }

    if (!containMitServer) {
      getLogger().info("PGP Key Server '" + SERVER_URL_MIT + "' does not exist, adding it.");
      newConfig.addServerUrl("http://pgp.mit.edu:11371");
    }

    // Setting 1.0.1 here is what ends the upgrade loop in the default upgrader.
    msg.setModelVersion("1.0.1");

    msg.setConfiguration(newConfig);
  }
}
