/*
 * Makes sure the broker configuration script exists on disk and exposes where it is. The owner
 * configuration names the file. If that file does not exist, the bundled resource of the same name
 * is copied there during construction. Later calls to getFile and getUrl therefore point at a file
 * that was either already present or has just been written.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging.broker;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.telralix.nexus.plugins.smartproxy.SmartProxyConfiguration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.IOUtil;
import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.io.Closer;
import org.sonatype.sisu.goodies.common.io.Flusher;

@Named
@Singleton
public class BrokerServiceConfigurationLoader
    extends ComponentSupport
{
  @NonNls
  public static final String FILE_NAME = "broker.groovy";

  /**
   * Resolved once in the constructor and never reassigned. A default copied here is not written
   * again if the file is removed later.
   */
  private final File file;

  @Inject
  public BrokerServiceConfigurationLoader(final SmartProxyConfiguration config) {
    Preconditions.checkNotNull(config);

    final File file = config.getConfigurationFile(FILE_NAME);
    this.file = resolveConfigurationFile(file);
  }

  private File resolveConfigurationFile(final File file) {
    if (!file.exists()) {
      final URL res = getClass().getResource(FILE_NAME);
      Preconditions.checkState(res != null, "Unable to find default broker configuration resource: %s", FILE_NAME);

      InputStream input = null;
      OutputStream output = null;

      try {
        input = res.openStream();
        output = new BufferedOutputStream(new FileOutputStream(file));
        IOUtil.copy(input, output);
        Flusher.flush(output);
        log.debug("Wrote default broker configuration: {}", file);
      }
      catch (IOException e) {
        Closer.close(input, output);
        // Deletes the partly written file once its stream is closed, so a later start does not
        // find the file present and skip the copy.
        file.delete();
        throw Throwables.propagate(e);
      }
      finally {
        Closer.close(input, output);
      }
    }
    return file;
  }

  public File getFile() {
    return file;
  }

  /**
   * Converts the path to a file: URL for callers that load the script by URL, such as
   * ExtBrokerServiceFactory.
   */
  public URL getUrl() {
    try {
      return getFile().toURI().toURL();
    }
    catch (MalformedURLException e) {
      throw Throwables.propagate(e);
    }
  }
}
