package com.telralix.nexus.ssl.plugin;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.AbstractFeature;

/**
 * Licence feature of the trust store: the capabilities using it are active only under a licence
 * granting it.
 */
@Named(SSLFeature.ID)
@Singleton
public class SSLFeature
    extends AbstractFeature
{
  public static final String ID = "SSL";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return "SSL Certificates";
  }

  @Override
  public String getDescription() {
    return "Trust store for outgoing SSL connections";
  }

  @Override
  public String getShortName() {
    return "SSL";
  }
}
