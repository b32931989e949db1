/*
 * Serves the handshake endpoint of a repository. An interceptor recognises paths under the base
 * path, stores the decoded HandshakeRequest in the request context and rewrites the path;
 * generateResponse then reads that attribute and marshals one of four replies. A CONNECT reply
 * carries a fresh token kept in tokenCache. login later decrypts the caller's password with the
 * node's trusted public key and succeeds only if the cache accepts that token. addAdvertisedUri
 * must be called before any CONNECT reply, since the reply includes advertiseUri.
 */
package com.telralix.nexus.plugins.smartproxy.internal.handshake;

import com.telralix.nexus.plugins.smartproxy.event.EventPublisher;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1.BasicXO;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1.ConnectXO;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1.HelloXO;

import java.net.URI;
import java.security.cert.Certificate;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.RequestContext;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.repository.AbstractRequestStrategy;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RequestStrategy;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.sonatype.nexus.util.Tokens.mask;

/**
 * {@link HandshakeServer} implementation.
 */
@Named
@Singleton
public class HandshakeServerImpl
    extends ComponentSupport
    implements HandshakeServer
{
  private final HandshakeHelper helper;

  private final EventPublisher eventPublisher;

  /**
   * Shared between generateResponse, which adds each issued token, and login, which removes the
   * token while validating it.
   */
  private final TokenCache tokenCache;

  private URI advertiseUri;

  @Inject
  public HandshakeServerImpl(final HandshakeHelper helper,
                             final EventPublisher eventPublisher,
                             final TokenCache tokenCache)
      throws Exception
  {
    this.helper = checkNotNull(helper);
    this.eventPublisher = checkNotNull(eventPublisher);

    this.tokenCache = checkNotNull(tokenCache);
  }

  @Override
  public String getBasePath() {
    return helper.getBasePath();
  }

  @Override
  public void addAdvertisedUri(final URI uri) {
    checkNotNull(uri);
    // At most one advertised URI is held; a second add without a remove in between fails with
    // IllegalStateException.
    checkState(advertiseUri == null, "Only one advertised URI is supported currently");
    advertiseUri = uri;
  }

  @Override
  public void removeAdvertisedUri(final URI uri) {
    checkNotNull(uri);
    checkState(advertiseUri != null);
    advertiseUri = null;
  }

  @Override
  public RequestStrategy createInterceptor() {
    return new AbstractRequestStrategy()
    {
      private final String basePath = helper.getBasePath();

      // Matching on the base path plus a slash means a request for the bare base path passes
      // through untouched and produces no HandshakeRequest.
      private final String prefix = basePath + '/';

      @Override
      public void onHandle(final Repository repository, final ResourceStoreRequest request, final Action action) {
        String path = request.getRequestPath();

        if (path.startsWith(prefix)) {
          RequestContext context = request.getRequestContext();
          log.trace("Request context: {}", context);

          // extract extra path and push request path
          String extraPath = path.substring(prefix.length(), path.length());
          // For example, with base path /hs, a request for /hs/abc yields extra path abc, stores a
          // HandshakeRequest and pushes /hs as the request path. A request for /hs/ leaves both
          // the path and the context unchanged.
          if (extraPath.length() > 0) {
            HandshakeRequest hr = new HandshakeRequest(extraPath);
            log.trace("Setting handshake-request: {}", hr);
            request.getRequestContext().put(HandshakeRequest.KEY, hr);
            request.pushRequestPath(basePath);
          }
        }
      }
    };
  }

  /**
   * Each issued token is recorded so that login can check it later.
   */
  private String generateToken() {
    String token = helper.generateToken();
    tokenCache.add(token);
    return token;
  }

  /**
   * Validation calls remove on the cache and returns its result, so checking the token and taking
   * it out of the cache happen in one step.
   */
  private boolean isTokenValid(final String token) {
    return tokenCache.remove(token);
  }

  @Override
  public byte[] generateResponse(final Repository repository, final RequestContext context) throws Exception {
    checkNotNull(repository);
    checkNotNull(context);

    HandshakeRequest request = (HandshakeRequest) context.get(HandshakeRequest.KEY);
    String repoId = repository.getId();
    boolean enabled = eventPublisher.isEnabled(repoId);

    BasicXO response;

    // The reply is chosen as follows: a disabled repository gives BASIC with enabled false; a
    // missing or invalid request gives HELLO with the local identity; an untrusted requesting node
    // gives BASIC with trusted false; any other request gives CONNECT.
    if (!enabled) {
      log.debug("Generating BASIC response; context={}", context);
      BasicXO basic = new BasicXO();
      basic.setEnabled(false);
      response = basic;
    }
    else if (request == null || !request.isValid()) {
      if (request != null) {
        log.warn("Handshake request is not valid: {}", request);
      }

      log.debug("Generating HELLO response; context={}", context);
      HelloXO hello = new HelloXO();
      hello.setEnabled(enabled);
      hello.setRepository(repoId);
      hello.setNode(helper.getLocalNodeId());
      hello.setCertificate(helper.getIdentityCertificateAsPem());
      response = hello;
    }
    else {
      // validate trust
      if (!helper.isNodeTrusted(request.getNode())) {
        log.debug("Generating BASIC+untrusted response; context={}", context);
        BasicXO basic = new BasicXO();
        basic.setEnabled(true);
        basic.setTrusted(false);
        response = basic;
      }
      else {
        log.debug("Generating CONNECT response; context={}", context);
        ConnectXO connect = new ConnectXO();
        connect.setEnabled(enabled);
        connect.setRepository(repoId);
        connect.setNode(helper.getLocalNodeId());
        connect.setCertificate(helper.getIdentityCertificateAsPem());
        connect.setToken(generateToken());
        connect.setUri(advertiseUri.toASCIIString());

        // sign connect
        String sig = helper.sign(connect, request.getToken());
        connect.setSignature(sig);

        response = connect;
      }
    }

    // The comment is added to whichever reply was chosen, after signing, and the reply is then
    // marshalled to bytes.
    response.setComment(helper.generatedByComment());
    return helper.marshall(response);
  }

  @Override
  public void login(final String userName, final String password) throws Exception {
    checkNotNull(userName, "Username is required");
    checkNotNull(password, "Password is required");

    if (log.isDebugEnabled()) {
      log.debug("Login w/userName: {}, password: {}", userName, mask(password));
    }

    // The user name serves as the node id whose trusted certificate supplies the public key used
    // to decrypt the password.
    Certificate trusted = helper.certificateForNode(userName);
    log.trace("Trusted certificate:\n{}", trusted);

    String token = helper.decrypt(password, trusted.getPublicKey());
    log.debug("Token: {}", mask(token));

    // If the cache does not accept the decrypted token, InvalidTokenException is thrown; returning
    // normally means the login succeeded.
    if (!isTokenValid(token)) {
      throw new InvalidTokenException(token);
    }

    log.debug("Client is trusted; establish connection");
  }

  /**
   * Only checks the argument and logs; logout changes no token or cache state.
   */
  @Override
  public void logout(final String userName) throws Exception {
    checkNotNull(userName, "Username is required");

    log.debug("Logout w/userName: {}", userName);
  }
}
