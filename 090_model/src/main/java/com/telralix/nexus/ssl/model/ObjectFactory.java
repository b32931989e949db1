package com.telralix.nexus.ssl.model;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry to build the model types; each factory method returns a fresh instance
 * with default field values.
 */
@XmlRegistry
public class ObjectFactory
{
  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.telralix.nexus.ssl.model
   *
   */
  public ObjectFactory() {
  }

  public TrustStoreKeyXO createTrustStoreKeyXO() {
    return new TrustStoreKeyXO();
  }

  public CertificatePemXO createCertificatePemXO() {
    return new CertificatePemXO();
  }

  public CertificateXO createCertificateXO() {
    return new CertificateXO();
  }
}
