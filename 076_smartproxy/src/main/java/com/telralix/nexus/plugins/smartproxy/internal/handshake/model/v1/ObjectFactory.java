package com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.telralix.nexus.plugins.smartproxy.internal.handshake.model.v1 package.
 * <p/>
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory
{
  private final static QName _Connect_QNAME = new QName("http://telralix.com/xsd/nexus-smartproxy-plugin/handshake/1.0", "connect");

  private final static QName _Hello_QNAME = new QName("http://telralix.com/xsd/nexus-smartproxy-plugin/handshake/1.0", "hello");

  /**
   * response has no class of its own. It is bound to BasicXO, so a response carries only comment,
   * enabled and trusted.
   */
  private final static QName _Response_QNAME = new QName("http://telralix.com/xsd/nexus-smartproxy-plugin/handshake/1.0", "response");

  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived class.
   */
  public ObjectFactory() {
    // empty
  }

  /**
   * Create an instance of {@link BasicXO }.
   */
  public BasicXO createBasicXO() {
    return new BasicXO();
  }

  /**
   * Create an instance of {@link HelloXO }.
   */
  public HelloXO createHelloXO() {
    return new HelloXO();
  }

  /**
   * Create an instance of {@link ConnectXO }.
   */
  public ConnectXO createConnectXO() {
    return new ConnectXO();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link ConnectXO }{@code >}
   */
  @XmlElementDecl(namespace = "http://telralix.com/xsd/nexus-smartproxy-plugin/handshake/1.0", name = "connect")
  public JAXBElement<ConnectXO> createConnect(ConnectXO value) {
    // The JAXBElement carries the element name explicitly. A null scope makes it a global element
    // declaration.
    return new JAXBElement<ConnectXO>(_Connect_QNAME, ConnectXO.class, null, value);
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link HelloXO }{@code >}
   */
  @XmlElementDecl(namespace = "http://telralix.com/xsd/nexus-smartproxy-plugin/handshake/1.0", name = "hello")
  public JAXBElement<HelloXO> createHello(HelloXO value) {
    return new JAXBElement<HelloXO>(_Hello_QNAME, HelloXO.class, null, value);
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link BasicXO }{@code >}
   */
  @XmlElementDecl(namespace = "http://telralix.com/xsd/nexus-smartproxy-plugin/handshake/1.0", name = "response")
  public JAXBElement<BasicXO> createResponse(BasicXO value) {
    // This is needed to marshal a BasicXO as a response element, since the class's own root
    // element name is basic.
    return new JAXBElement<BasicXO>(_Response_QNAME, BasicXO.class, null, value);
  }
}
