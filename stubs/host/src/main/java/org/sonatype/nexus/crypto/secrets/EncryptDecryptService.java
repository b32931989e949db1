/*
 * Stand-in for the host's crypto: encrypts values with the instance's key (AES-GCM, key derived by PBKDF2 from
 * the setting nexus.secrets.password), and with a given password for values that leave the instance.
 * Encrypted text is "$" + Base64(salt | iv | ciphertext).
 */
package org.sonatype.nexus.crypto.secrets;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.sonatype.nexus.crypto.internal.error.CipherException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EncryptDecryptService
{
  private static final int SALT_SIZE = 16;

  private static final int IV_SIZE = 12;

  private static final SecureRandom RANDOM = new SecureRandom();

  private final char[] instancePassword;

  public EncryptDecryptService(@Value("${nexus.secrets.password:nexus}") final String instancePassword) {
    this.instancePassword = instancePassword.toCharArray();
  }

  public String encrypt(final String plaintext) {
    return encrypt(plaintext, instancePassword);
  }

  public String decrypt(final String encrypted) {
    return decrypt(encrypted, instancePassword);
  }

  public String encrypt(final String plaintext, final char[] password) {
    try {
      byte[] salt = random(SALT_SIZE);
      byte[] iv = random(IV_SIZE);
      byte[] data = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
      return "$" + Base64.getEncoder().encodeToString(
          ByteBuffer.allocate(salt.length + iv.length + data.length).put(salt).put(iv).put(data).array());
    }
    catch (GeneralSecurityException e) {
      throw new CipherException("Encryption failed", e);
    }
  }

  public String decrypt(final String encrypted, final char[] password) {
    try {
      if (encrypted == null || !encrypted.startsWith("$")) {
        throw new GeneralSecurityException("Not an encrypted value");
      }
      ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(encrypted.substring(1)));
      byte[] salt = new byte[SALT_SIZE];
      byte[] iv = new byte[IV_SIZE];
      buffer.get(salt).get(iv);
      byte[] data = new byte[buffer.remaining()];
      buffer.get(data);
      return new String(cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(data), StandardCharsets.UTF_8);
    }
    catch (GeneralSecurityException | RuntimeException e) {
      throw new CipherException("Decryption failed", e);
    }
  }

  private static Cipher cipher(final int mode, final char[] password, final byte[] salt, final byte[] iv)
      throws GeneralSecurityException
  {
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(password, salt, 10_000, 256)).getEncoded();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }

  private static byte[] random(final int size) {
    byte[] bytes = new byte[size];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
