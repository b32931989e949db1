package com.telralix.nexus.usertoken.plugin.rest.model;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the
 * com.telralix.nexus.usertoken.plugin.rest.model package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java
 * representation of XML content can consist of schema derived interfaces and classes representing the binding of schema
 * type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory
{

  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
   * com.telralix.nexus.usertoken.plugin.rest.model
   */
  public ObjectFactory() {
  }

  /**
   * Factory method for REST entity {@code userToken}.
   */
  public UserTokenXO createUserTokenXO() {
    // JAXB finds this package's classes through this registry when it builds a context for the
    // package. Each call returns a new, empty instance.
    return new UserTokenXO();
  }

  /**
   * Factory method for REST entity {@code settings}.
   */
  public SettingsXO createSettingsXO() {
    return new SettingsXO();
  }

  /**
   * Factory method for REST entity {@code authToken}.
   */
  public AuthTokenXO createAuthTokenXO() {
    return new AuthTokenXO();
  }

  /**
   * Factory method for REST entity {@code userTokenStatus}.
   */
  public UserTokenStatusXO createUserTokenStatusXO() {
    return new UserTokenStatusXO();
  }

  /**
   * Factory method for REST entity {@code authTicket}.
   */
  public AuthTicketXO createAuthTicketXO() {
    // Any new model class in this package needs a matching factory method here. Without it, a
    // context built from the package cannot reach that class.
    return new AuthTicketXO();
  }

  /**
   * Factory method for REST entity {@code status}.
   */
  public StatusXO createStatusXO() {
    return new StatusXO();
  }

}
