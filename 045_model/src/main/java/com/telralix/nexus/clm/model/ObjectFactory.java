package com.telralix.nexus.clm.model;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB ObjectFactory
 */
@XmlRegistry
public class ObjectFactory {

  /**
   * A JAXBContext built from this package finds its classes through this registry.
   */
  public ObjectFactory() {
    // nop
  }

  /**
   * Create an instance of {@link ClmConfigurationXO }
   */
  public ClmConfigurationXO createClmConfigurationXO() {
    return new ClmConfigurationXO();
  }

}
