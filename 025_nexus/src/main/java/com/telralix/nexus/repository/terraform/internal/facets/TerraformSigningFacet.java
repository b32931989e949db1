/*
 * Holds the signing state of one repository. doValidate checks the "terraformSigning" attributes
 * by running the same parsing as doConfigure without keeping the result. doConfigure parses them
 * into the secret key, the unlocked private key and the armoured public key. The public methods
 * need that state and throw IllegalStateException when signing is off. Parsing runs readKeyRing,
 * then signingKey, then extractPrivateKey, and each turns bad input into an
 * IllegalArgumentException with its own message.
 */
package com.telralix.nexus.repository.terraform.internal.facets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * GPG signing of a hosted repository's provider checksums (SHA256SUMS), with the key pair of the repository's
 * "terraformSigning" attributes: "keypair" (an ASCII-armoured secret key) and "passphrase". Without a key pair
 * signing is off; a key pair that can't be read or opened with the passphrase is refused.
 */
@Facet.Exposed
@Component
@Scope("prototype")
public class TerraformSigningFacet
    extends FacetSupport
{
  public static final String CONFIG_KEY = "terraformSigning";

  /**
   * The three fields are written only by doConfigure; a non-null privateKey is what turns signing
   * on.
   */
  private PGPSecretKey secretKey;

  private PGPPrivateKey privateKey;

  private String publicKeyArmored;

  @Override
  protected void doValidate(final Configuration configuration) throws Exception {
    // A blank keypair (null, empty or whitespace) skips every check, so a configuration without
    // signing passes.
    NestedAttributesMap signing = configuration.attributes(CONFIG_KEY);
    String keypair = signing.get("keypair", String.class);
    if (StringUtils.isNotBlank(keypair)) {
      PGPSecretKeyRing ring = readKeyRing(keypair);
      // Passes only if the key ring parses, holds a usable signing key and the passphrase unlocks
      // it; the results are discarded.
      extractPrivateKey(signingKey(ring), signing.get("passphrase", String.class));
    }
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    NestedAttributesMap signing = configuration.attributes(CONFIG_KEY);
    String keypair = signing.get("keypair", String.class);
    // Clearing all three stops signing when a repository's key pair is removed on reconfiguration.
    if (StringUtils.isBlank(keypair)) {
      secretKey = null;
      privateKey = null;
      publicKeyArmored = null;
      return;
    }
    PGPSecretKeyRing ring = readKeyRing(keypair);
    secretKey = signingKey(ring);
    privateKey = extractPrivateKey(secretKey, signing.get("passphrase", String.class));
    // The public key is armoured once here, so getPublicKey only wraps the stored text.
    publicKeyArmored = armor(ring);
  }

  public boolean isSigningEnabled() {
    return privateKey != null;
  }

  /**
   * The ASCII-armoured public key ring of the key pair.
   */
  public Payload getPublicKey() {
    checkEnabled();
    return new StringPayload(publicKeyArmored, "application/pgp-keys");
  }

  /**
   * The signing key's ID, 16 upper-case hex digits.
   */
  public String getKeyId() {
    checkEnabled();
    // %016X pads to 16 digits and prints a negative key ID in its unsigned form, e.g. ID 0x1A2B
    // gives 0000000000001A2B.
    return String.format("%016X", secretKey.getKeyID());
  }

  /**
   * A detached binary signature of the SHA256SUMS text.
   */
  public byte[] signSHA256SUMS(final String content) throws IOException {
    checkEnabled();
    try {
      // The signer takes the public-key algorithm of the chosen key and always hashes with
      // SHA-256.
      PGPSignatureGenerator generator = new PGPSignatureGenerator(
          new BcPGPContentSignerBuilder(secretKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256));
      // BINARY_DOCUMENT signs the bytes as given, with no line-ending canonicalisation, so a
      // verifier must check exactly the same bytes.
      generator.init(PGPSignature.BINARY_DOCUMENT, privateKey);
      // Encoded as UTF-8; a plain ASCII SHA256SUMS text gives the same bytes either way.
      generator.update(content.getBytes(StandardCharsets.UTF_8));
      // The raw binary signature packet, not ASCII-armoured.
      return generator.generate().getEncoded();
    }
    catch (PGPException e) {
      throw new IOException("Signing SHA256SUMS failed: " + e.getMessage(), e);
    }
  }

  private void checkEnabled() {
    if (privateKey == null) {
      throw new IllegalStateException("GPG signing is not configured for repository " + getRepository().getName());
    }
  }

  private static PGPSecretKeyRing readKeyRing(final String keypair) {
    try {
      // getDecoderStream accepts armoured or binary key data; only the first key ring is used and
      // any others are ignored.
      PGPSecretKeyRingCollection rings = new PGPSecretKeyRingCollection(
          PGPUtil.getDecoderStream(new ByteArrayInputStream(keypair.getBytes(StandardCharsets.UTF_8))),
          new BcKeyFingerprintCalculator());
      Iterator<PGPSecretKeyRing> iterator = rings.getKeyRings();
      if (iterator.hasNext()) {
        return iterator.next();
      }
    }
    catch (IOException | PGPException | RuntimeException e) {
      // Any parse failure, including unchecked ones, becomes an IllegalArgumentException, so
      // doValidate fails with it.
      throw new IllegalArgumentException("Terraform signing keypair is not a readable GPG secret key: "
          + e.getMessage(), e);
    }
    // Reached when the input parsed but held no key ring.
    throw new IllegalArgumentException("Terraform signing keypair holds no GPG secret key");
  }

  /**
   * Keys are tried in ring order, the primary key first; a certification-only primary with a
   * signing subkey yields the subkey, and a key without its private part is skipped.
   */
  private static PGPSecretKey signingKey(final PGPSecretKeyRing ring) {
    for (Iterator<PGPSecretKey> keys = ring.getSecretKeys(); keys.hasNext(); ) {
      PGPSecretKey key = keys.next();
      if (key.isSigningKey() && !key.isPrivateKeyEmpty()) {
        return key;
      }
    }
    throw new IllegalArgumentException("Terraform signing keypair holds no signing key");
  }

  private static PGPPrivateKey extractPrivateKey(final PGPSecretKey key, final String passphrase) {
    try {
      // A null passphrase becomes an empty one, which fits a key stored without protection; a
      // wrong passphrase makes extraction throw.
      return key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
          .build(passphrase == null ? new char[0] : passphrase.toCharArray()));
    }
    catch (PGPException e) {
      throw new IllegalArgumentException("Terraform signing passphrase does not open the keypair", e);
    }
  }

  private static String armor(final PGPSecretKeyRing ring) throws IOException {
    List<PGPPublicKey> publicKeys = new ArrayList<>();
    // Only the public parts of the ring's keys are gathered, so the published key carries no
    // secret material.
    ring.getPublicKeys().forEachRemaining(publicKeys::add);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The armoured stream must be closed before the bytes are read, because closing writes the
    // armour footer.
    try (ArmoredOutputStream armored = new ArmoredOutputStream(bytes)) {
      new PGPPublicKeyRing(publicKeys).encode(armored);
    }
    // Armour is plain ASCII, so US-ASCII decodes it exactly.
    return bytes.toString(StandardCharsets.US_ASCII);
  }
}
