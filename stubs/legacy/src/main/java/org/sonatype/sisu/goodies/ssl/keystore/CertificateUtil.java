/*
 * Stand-in for the older host's goodies library: reads and writes X.509 certificates in PEM form and computes
 * their SHA-1 fingerprints (upper-case hex pairs joined by ":") and SHA-1 digests (lower-case hex).
 */
package org.sonatype.sisu.goodies.ssl.keystore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.util.Base64;
import java.util.HexFormat;

public final class CertificateUtil
{
  private static final String BEGIN = "-----BEGIN CERTIFICATE-----";

  private static final String END = "-----END CERTIFICATE-----";

  private CertificateUtil() {
  }

  public static Certificate decodePEMFormattedCertificate(final String pem) throws CertificateParsingException {
    if (pem == null || !pem.contains(BEGIN)) {
      throw new CertificateParsingException("Not a PEM formatted certificate");
    }
    try {
      return CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
    }
    catch (CertificateException e) {
      throw new CertificateParsingException(e);
    }
  }

  public static String serializeCertificateInPEM(final Certificate certificate) throws CertificateEncodingException {
    String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
        .encodeToString(certificate.getEncoded());
    return BEGIN + "\n" + body + "\n" + END + "\n";
  }

  public static String calculateFingerprint(final Certificate certificate) throws CertificateEncodingException {
    return HexFormat.ofDelimiter(":").withUpperCase().formatHex(sha1(certificate));
  }

  public static String calculateSha1(final Certificate certificate) throws CertificateEncodingException {
    return HexFormat.of().formatHex(sha1(certificate));
  }

  private static byte[] sha1(final Certificate certificate) throws CertificateEncodingException {
    try {
      return MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
