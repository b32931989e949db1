/*
 * Lists the authentication modes, bound to XML by constant name.
 */
package com.telralix.nexus.clm.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "clmAuthenticationType")
@XmlEnum
public enum ClmAuthenticationTypeXO
{

  USER,
  PKI;

  public String value() {
    return name();
  }

  /**
   * Unknown names throw IllegalArgumentException; null throws NullPointerException.
   */
  public static ClmAuthenticationTypeXO fromValue(String v) {
    return valueOf(v);
  }

}
