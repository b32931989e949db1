/*
 * Runs one handshake against the remote of a proxy repository and turns the outcome into a
 * HandshakeResponse. handshake makes the token, then fetch requests and parses the answer, and
 * handshake branches on the kind of answer. A connect answer goes on to connect, which ties the
 * claimed node id to the certificate sent with it, checks trust and the signature, and only then
 * encrypts the remote token. Failures while fetching or parsing, and failures while decoding or
 * verifying the answer, come back as responses. A failed repository lookup is thrown to the
 * caller.
 */
package com.telralix.nexus.plugins.smartproxy.internal.handshake;

import java.io.InputStream;
import java.security.cert.Certificate;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.plugins.smartproxy.internal.NodeIdEncoding;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1.BasicXO;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1.ConnectXO;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.ssl.keystore.CertificateUtil;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Client side of the handshake: asks the remote of a proxy repository, at the handshake path of its content,
 * whether it publishes events and how to connect to it. The request carries a fresh token and the local node id;
 * a connect answer must come from a trusted node and be signed over that token. The answer's own token is
 * returned encrypted with the local private key, as the password for the remote broker.
 */
@Named
@Singleton
public class HandshakeClient
    extends ComponentSupport
{
  private final HandshakeHelper helper;

  private final RepositoryRegistry repositoryRegistry;

  @Inject
  public HandshakeClient(final HandshakeHelper helper, final RepositoryRegistry repositoryRegistry) {
    this.helper = checkNotNull(helper);
    this.repositoryRegistry = checkNotNull(repositoryRegistry);
  }

  public HandshakeResponse handshake(final String repoId) throws Exception {
    checkNotNull(repoId);
    // This lookup sits outside any try block, so if it fails the caller gets the exception instead
    // of a response.
    ProxyRepository repository = repositoryRegistry.getRepositoryWithFacet(repoId, ProxyRepository.class);
    // A fresh token for each call goes into the request and is later passed to verify, so an
    // answer signed for another request does not pass.
    String token = helper.generateToken();

    BasicXO response;
    try {
      response = fetch(repository, token);
    }
    catch (Exception e) {
      // A transport failure, an answer that is not a file, or an unparsable answer all end up here
      // as unsupported.
      log.debug("Handshake failed for: {}", repoId, e);
      return HandshakeResponse.unsupported(e);
    }

    // Connect answers are handled first. Any other answer is read only for its enabled flag and
    // its trusted flag.
    if (response instanceof ConnectXO) {
      return connect((ConnectXO) response, token);
    }
    if (!response.isEnabled()) {
      return HandshakeResponse.disabled(response);
    }
    // Boolean.FALSE.equals means a missing trusted flag does not count as local-untrusted; such an
    // answer falls through to unsupported.
    if (Boolean.FALSE.equals(response.isTrusted())) {
      return HandshakeResponse.localUntrusted(response);
    }
    return HandshakeResponse.unsupported(new IllegalStateException("Unexpected handshake response: " + response));
  }

  private BasicXO fetch(final ProxyRepository repository, final String token) throws Exception {
    // For base path P, token T and node id N, this builds P/<token key>=T&<node key>=N.
    String path = helper.getBasePath() + "/" + HandshakeRequest.TOKEN_KEY + "=" + token
        + "&" + HandshakeRequest.NODE_KEY + "=" + helper.getLocalNodeId();
    ResourceStoreRequest request = new ResourceStoreRequest(path);
    // The request goes straight to the remote storage at the repository's remote URL rather than
    // through the repository's own item retrieval.
    StorageItem item = repository.getRemoteStorage().retrieveItem(repository, request, repository.getRemoteUrl());
    if (!(item instanceof StorageFileItem)) {
      throw new IllegalStateException("Handshake response is no file: " + item);
    }
    // try-with-resources closes the stream even when unmarshalling throws.
    try (InputStream input = ((StorageFileItem) item).getInputStream()) {
      return helper.unmarshal(input);
    }
  }

  private HandshakeResponse connect(final ConnectXO connect, final String token) {
    Certificate certificate;
    try {
      certificate = CertificateUtil.decodePEMFormattedCertificate(connect.getCertificate());
      String nodeId = NodeIdEncoding.nodeIdForFingerprint(CertificateUtil.calculateFingerprint(certificate));
      // The node id claimed in the answer must equal the id derived from the fingerprint of the
      // certificate sent with it. A mismatch is reported as unsupported.
      if (!nodeId.equals(connect.getNode())) {
        throw new IllegalStateException("Node id does not match its certificate: " + connect.getNode());
      }
    }
    catch (Exception e) {
      return HandshakeResponse.unsupported(e);
    }

    // Trust is looked up by the node id only after that id is bound to the certificate. The
    // untrusted response still carries the decoded certificate and the answer.
    if (!helper.isNodeTrusted(connect.getNode())) {
      return HandshakeResponse.remoteUntrusted(new NoTrustCertificateException(connect.getNode()), certificate,
          connect);
    }

    try {
      // Verification uses the certificate the helper holds for the node, not the PEM text from the
      // answer, and checks the answer against this request's token.
      helper.verify(helper.certificateForNode(connect.getNode()), connect, token);
      // The remote token is encrypted only after verification passes.
      return HandshakeResponse.enabled(connect, certificate, helper.encrypt(connect.getToken()));
    }
    catch (Exception e) {
      // Any failure while looking up the stored certificate, verifying or encrypting is reported
      // as invalid, together with the decoded certificate.
      return HandshakeResponse.invalid(e, certificate, connect);
    }
  }
}
