/*
 * Stand-in for the host's legacy cipher factory: password-based AES (PBKDF2 with HMAC-SHA1 key, CBC) with the
 * given salt and initialisation vector.
 */
package org.sonatype.nexus.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

@Component
public class LegacyCipherFactory
{
  public interface PbeCipher
  {
    byte[] encrypt(byte[] bytes);

    byte[] decrypt(byte[] bytes);
  }

  public PbeCipher create(final String password, final String salt, final String iv) throws GeneralSecurityException {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 1024, 128);
    SecretKeySpec key = new SecretKeySpec(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "AES");
    IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(), 0, 16);
    return new PbeCipher()
    {
      @Override
      public byte[] encrypt(final byte[] bytes) {
        return transform(Cipher.ENCRYPT_MODE, bytes);
      }

      @Override
      public byte[] decrypt(final byte[] bytes) {
        return transform(Cipher.DECRYPT_MODE, bytes);
      }

      private byte[] transform(final int mode, final byte[] bytes) {
        try {
          Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
          cipher.init(mode, key, ivSpec);
          return cipher.doFinal(bytes);
        }
        catch (BadPaddingException e) {
          throw new IllegalArgumentException("Not decrypted: the password is wrong or the data damaged", e);
        }
        catch (GeneralSecurityException e) {
          throw new IllegalStateException(e);
        }
      }
    };
  }
}
