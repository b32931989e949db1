/*
 * Stand-in for the host's SSL utilities: PEM encoding and decoding, SHA-1 fingerprints ("AB:CD:..."), subject
 * name parts.
 */
package org.sonatype.nexus.ssl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public final class CertificateUtil
{
  private CertificateUtil() {
  }

  public static Certificate decodePEMFormattedCertificate(final String pem) throws CertificateException {
    return CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
  }

  public static String serializeCertificateInPEM(final Certificate certificate) throws java.io.IOException {
    try {
      return "-----BEGIN CERTIFICATE-----\n"
          + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
          + "\n-----END CERTIFICATE-----\n";
    }
    catch (CertificateEncodingException e) {
      throw new java.io.IOException(e);
    }
  }

  public static String calculateFingerprint(final Certificate certificate) throws CertificateEncodingException {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
      return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public static Map<String, String> getSubjectRdns(final X509Certificate certificate) throws InvalidNameException {
    Map<String, String> rdns = new LinkedHashMap<>();
    for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
      rdns.put(rdn.getType(), String.valueOf(rdn.getValue()));
    }
    return rdns;
  }
}
