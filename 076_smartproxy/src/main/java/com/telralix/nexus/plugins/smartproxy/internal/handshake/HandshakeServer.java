package com.telralix.nexus.plugins.smartproxy.internal.handshake;

import com.google.inject.ImplementedBy;

import java.net.URI;

import org.sonatype.nexus.proxy.RequestContext;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RequestStrategy;

/**
 * Handshake server.
 */
@ImplementedBy(HandshakeServerImpl.class)
public interface HandshakeServer
{
  /**
   * Get handshake base path.
   */
  String getBasePath();

  void addAdvertisedUri(final URI uri);

  void removeAdvertisedUri(final URI uri);

  /**
   * Create request strategy to parse {@link HandshakeRequest}.
   */
  RequestStrategy createInterceptor();

  byte[] generateResponse(final Repository repository, final RequestContext context) throws Exception;

  /**
   * OP to login server; fails unless the password decrypts to a valid token.
   */
  void login(final String userName, final String password) throws Exception;

  /**
   * OP to logout server.
   */
  void logout(final String userName) throws Exception;
}
