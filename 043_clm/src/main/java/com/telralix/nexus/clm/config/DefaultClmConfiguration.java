/*
 * Keeps the CLM configuration model in memory, loading it lazily from clm.xml under the Nexus work
 * directory on first access. After each change it writes the whole model back to that file. A
 * missing, unreadable or unparsable file yields a fresh model stamped with the current model
 * version, so the getters never see a null model. The setters hold the instance lock across both
 * the update and the save.
 */
package com.telralix.nexus.clm.config;

import com.telralix.nexus.clm.config.io.xpp3.NexusCLMXpp3Reader;
import com.telralix.nexus.clm.config.io.xpp3.NexusCLMXpp3Writer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.IOUtil;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and saves the CLM plugin configuration file.
 */
@Named
@Singleton
public class DefaultClmConfiguration {

  private static final Logger log = LoggerFactory.getLogger(DefaultClmConfiguration.class);

  private final File configurationFile;

  private Configuration configuration;

  @Inject
  public DefaultClmConfiguration(@Named("${nexus-work}/conf/clm.xml") final File configurationFile) {
    this.configurationFile = configurationFile;
  }

  /**
   * Synchronized so that concurrent first calls read the file only once. A missing file is silent,
   * while read and parse failures are logged as warnings; in each failure case configuration stays
   * null and the defaults below take over. Once set, the model is never reloaded, so edits made to
   * the file at runtime are not seen.
   */
  private synchronized Configuration getConfiguration() {
    if (configuration == null) {
      try {
        InputStream input = new BufferedInputStream(new FileInputStream(configurationFile));
        try {
          configuration = new NexusCLMXpp3Reader().read(input);
        } finally {
          IOUtil.close(input);
        }
      } catch (FileNotFoundException e) {
        // ignore, use defaults
      } catch (IOException e) {
        log.warn("Could not read CLM configuration file {}", configurationFile, e);
      } catch (XmlPullParserException e) {
        log.warn("Could not parse CLM configuration file {}", configurationFile, e);
      }

      // Use defaults
      if (configuration == null) {
        log.debug("Using default CLM configuration");
        configuration = new Configuration();
        configuration.setVersion(Configuration.MODEL_VERSION);
      }
    }
    return configuration;
  }

  private void save() {
    // Creates missing parent directories first; the result is not checked, so a failure surfaces
    // as an IOException when the stream is opened.
    configurationFile.getParentFile().mkdirs();
    try {
      OutputStream output = new BufferedOutputStream(new FileOutputStream(configurationFile));
      try {
        // Writes the field directly; it is non-null here because both callers reach save only
        // after getConfiguration.
        new NexusCLMXpp3Writer().write(output, configuration);
      } finally {
        IOUtil.close(output);
      }
    } catch (IOException e) {
      // A failed save is only logged, so the in-memory change stays in effect even though the file
      // was not updated.
      log.error("Could not save CLM configuration file {}", configurationFile, e);
    }
  }

  public String getServerUrl() {
    return getConfiguration().getClmServerUrl();
  }

  public synchronized void setServerUrl(final String url) {
    getConfiguration().setClmServerUrl(url);
    save();
  }

  /**
   * Returns the model's live list, created empty if absent; changes made to it reach the file only
   * when a setter next calls save.
   */
  public List<CProperty> getAdditionalConfiguration() {
    return getConfiguration().getAdditionalConfiguration();
  }

  public synchronized void setAdditionalConfiguration(final List<CProperty> additionalConfiguration) {
    getConfiguration().setAdditionalConfiguration(additionalConfiguration);
    save();
  }
}
