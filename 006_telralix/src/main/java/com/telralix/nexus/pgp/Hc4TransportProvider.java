/*
 * Supplies the verifier with HTTP transports built on the host's HTTP client factory, one new
 * client per request for a transport.
 */
package com.telralix.nexus.pgp;

import com.google.common.base.Preconditions;
import com.telralix.mercury.plexus.pgp.Transport;
import com.telralix.mercury.plexus.pgp.TransportProvider;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named
@Singleton
public class Hc4TransportProvider extends ComponentSupport implements TransportProvider {

  private final Hc4Provider hc4Provider;

  @Inject
  public Hc4TransportProvider(final Hc4Provider hc4Provider) {
    this.hc4Provider = Preconditions.checkNotNull(hc4Provider);
  }

  /**
   * Each call builds a fresh HttpClient and a new Hc4Transport around it; nothing is cached or
   * shared between calls.
   */
  @Override
  public Transport getTransport() {
    return new Hc4Transport(hc4Provider.createHttpClient());
  }

}
