/*
 * Result of a handshake attempt, built only through the static factories. Each factory fixes a
 * Status and fills just the fields that status carries. Factories that take a ConnectXO copy its
 * comment, repository, node, PEM certificate, URI and plain token, and those that take a
 * certificate also compute its fingerprint. Callers check the outcome with the is-methods and then
 * read the remaining fields, which stay null when the chosen factory did not set them.
 */
package com.telralix.nexus.plugins.smartproxy.internal.handshake;

import com.google.common.base.Throwables;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1.BasicXO;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1.ConnectXO;

import java.net.URI;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.ssl.keystore.CertificateUtil;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.plugins.smartproxy.internal.Uris.parse;

/**
 * Handshake response.
 */
public class HandshakeResponse
    extends ComponentSupport
{
  public static enum Status
  {
    UNSUPPORTED,
    DISABLED,
    ENABLED,
    REMOTE_UNTRUSTED,
    LOCAL_UNTRUSTED,
    INVALID
  }

  private final Status status;

  /**
   * Set only by unsupported, remoteUntrusted and invalid; null for every other status.
   */
  private Throwable failure;

  private String comment;

  private String repository;

  private String node;

  /**
   * installCertificate sets the certificate and its fingerprint together, so both are present for
   * ENABLED, REMOTE_UNTRUSTED and INVALID, and both are null for the other statuses.
   */
  private Certificate certificate;

  private String certificatePem;

  private String certificateFingerprint;

  private URI uri;

  private String token;

  private String encryptedToken;

  private HandshakeResponse(final Status status) {
    this.status = checkNotNull(status);
  }

  /**
   * Copies the connect payload field by field; if either argument is null, checkNotNull throws
   * NullPointerException.
   */
  private HandshakeResponse(final Status status, final ConnectXO content) {
    checkNotNull(status);
    checkNotNull(content);
    this.status = status;
    this.comment = content.getComment();
    this.repository = content.getRepository();
    this.node = content.getNode();
    this.certificatePem = content.getCertificate();
    this.uri = parse(content.getUri());
    this.token = content.getToken();
  }

  /**
   * Computes the fingerprint right after storing the certificate. A CertificateEncodingException
   * is rethrown unchecked through Throwables.propagate, so the factories that call this declare no
   * checked exception.
   */
  private void installCertificate(final Certificate cert) {
    this.certificate = checkNotNull(cert);
    try {
      this.certificateFingerprint = CertificateUtil.calculateFingerprint(cert);
    }
    catch (CertificateEncodingException e) {
      throw Throwables.propagate(e);
    }
  }

  public static HandshakeResponse unsupported(final Throwable cause) {
    HandshakeResponse resp = new HandshakeResponse(Status.UNSUPPORTED);
    resp.failure = cause;
    return resp;
  }

  public static HandshakeResponse disabled(final BasicXO content) {
    HandshakeResponse resp = new HandshakeResponse(Status.DISABLED);
    resp.comment = content.getComment();
    return resp;
  }

  /**
   * The only successful outcome. It needs a non-null encrypted token and a non-null certificate,
   * and it is the only factory that sets encryptedToken.
   */
  public static HandshakeResponse enabled(final ConnectXO content, final Certificate cert, final String encryptedToken) {
    HandshakeResponse resp = new HandshakeResponse(Status.ENABLED, content);
    resp.encryptedToken = checkNotNull(encryptedToken);
    resp.installCertificate(cert);
    return resp;
  }

  public static HandshakeResponse remoteUntrusted(final Throwable cause, final Certificate cert, final ConnectXO content) {
    HandshakeResponse resp = new HandshakeResponse(Status.REMOTE_UNTRUSTED, content);
    resp.failure = cause;
    resp.installCertificate(cert);
    return resp;
  }

  /**
   * Like disabled, this status carries only the comment from the basic content, with no
   * certificate, node or URI.
   */
  public static HandshakeResponse localUntrusted(final BasicXO content) {
    HandshakeResponse resp = new HandshakeResponse(Status.LOCAL_UNTRUSTED);
    resp.comment = content.getComment();
    return resp;
  }

  public static HandshakeResponse invalid(final Throwable cause, final Certificate cert, final ConnectXO content) {
    HandshakeResponse resp = new HandshakeResponse(Status.INVALID, content);
    resp.failure = cause;
    resp.installCertificate(cert);
    return resp;
  }

  public Status getStatus() {
    return status;
  }

  /**
   * True for every status except UNSUPPORTED, including DISABLED and the failure statuses.
   */
  public boolean isSupported() {
    return status != Status.UNSUPPORTED;
  }

  public boolean isEnabled() {
    return status == Status.ENABLED;
  }

  /**
   * Matches only REMOTE_UNTRUSTED. A LOCAL_UNTRUSTED response returns false here and must be told
   * apart through getStatus.
   */
  public boolean isUntrusted() {
    return status == Status.REMOTE_UNTRUSTED;
  }

  public boolean isInvalid() {
    return status == Status.INVALID;
  }

  public Throwable getFailure() {
    return failure;
  }

  public String getComment() {
    return comment;
  }

  public String getRepository() {
    return repository;
  }

  public String getNode() {
    return node;
  }

  public Certificate getCertificate() {
    return certificate;
  }

  public String getCertificatePem() {
    return certificatePem;
  }

  public String getCertificateFingerprint() {
    return certificateFingerprint;
  }

  public URI getUri() {
    return uri;
  }

  public String getToken() {
    return token;
  }

  public String getEncryptedToken() {
    return encryptedToken;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "status=" + status +
        ", failure=" + failure +
        ", comment='" + comment + '\'' +
        ", repository='" + repository + '\'' +
        ", node='" + node + '\'' +
        ", certificate=" + certificate +
        ", certificatePem='" + certificatePem + '\'' +
        ", certificateFingerprint='" + certificateFingerprint + '\'' +
        ", uri=" + uri +
        ", token='" + token + '\'' +
        ", encryptedToken='" + encryptedToken + '\'' +
        '}';
  }
}
