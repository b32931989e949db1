package com.telralix.nexus.repository.terraform.internal.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Encrypts the credentials token that Terraform URLs carry in a path segment, so that download URLs handed to
 * clients don't show it in the clear. An encrypted token is "{iv}.{ciphertext}", both base64url without
 * padding (AES-GCM, with a key derived from the instance's secret, setting nexus.secrets.password, or a random
 * key held for this run when that setting is not configured).
 */
@Component
@Singleton
public class TerraformUrlSignatureService
{
  private static final String SALT = "terraform-url-token";

  private static final int IV_SIZE = 12;

  private static final int TAG_BITS = 128;

  private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

  private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

  private final SecureRandom random = new SecureRandom();

  private final SecretKey key;

  @Inject
  public TerraformUrlSignatureService(@Value("${nexus.secrets.password:}") final String instanceSecret)
      throws GeneralSecurityException
  {
    if (instanceSecret == null || instanceSecret.isEmpty()) {
      byte[] generated = new byte[32];
      random.nextBytes(generated);
      this.key = new SecretKeySpec(generated, "AES");
      return;
    }
    byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
        new PBEKeySpec(instanceSecret.toCharArray(), SALT.getBytes(StandardCharsets.UTF_8), 10_000, 256))
        .getEncoded();
    this.key = new SecretKeySpec(derived, "AES");
  }

  public String encryptToken(final String token) {
    try {
      byte[] iv = new byte[IV_SIZE];
      random.nextBytes(iv);
      byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(token.getBytes(StandardCharsets.UTF_8));
      return ENCODER.encodeToString(iv) + "." + ENCODER.encodeToString(data);
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException("Token encryption failed", e);
    }
  }

  /**
   * The token of an encrypted token; refuses one that is malformed or was not made by this instance.
   */
  public String decryptToken(final String encryptedToken) {
    String[] parts = encryptedToken.split("\\.");
    if (parts.length != 2) {
      throw new IllegalArgumentException("Not an encrypted token");
    }
    try {
      byte[] iv = DECODER.decode(parts[0]);
      if (iv.length != IV_SIZE) {
        throw new IllegalArgumentException("Not an encrypted token");
      }
      byte[] data = cipher(Cipher.DECRYPT_MODE, iv).doFinal(DECODER.decode(parts[1]));
      return new String(data, StandardCharsets.UTF_8);
    }
    catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Token does not decrypt", e);
    }
  }

  private Cipher cipher(final int mode, final byte[] iv) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
    return cipher;
  }
}
