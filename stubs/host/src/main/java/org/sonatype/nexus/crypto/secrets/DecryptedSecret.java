/*
 * Stand-in for the host's secrets API: a secret held in memory as given, not stored (it has no id).
 */
package org.sonatype.nexus.crypto.secrets;

public class DecryptedSecret
    implements Secret
{
  private final char[] value;

  public DecryptedSecret(final char[] value) {
    this.value = value.clone();
  }

  @Override
  public String getId() {
    return null;
  }

  @Override
  public char[] decrypt() {
    return value.clone();
  }
}
