package com.telralix.nexus.ssl.model;

/**
 * Key for the global SMTP trust store entry.
 *
 */
public class SMTPTrustStoreKey
    extends TrustStoreKey
{

  public static final String TYPE = "smtp";

  public SMTPTrustStoreKey() {
    // Every instance carries the same fixed key, "smtp/global".
    super(TYPE + "/" + "global");
  }

  public static SMTPTrustStoreKey smtpTrustStoreKey() {
    return new SMTPTrustStoreKey();
  }
}
