/*
 * Carries a username and password pair as an authToken XML element in the plugin's REST namespace.
 * JAXB reads and writes both values through the accessors below.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "authToken", namespace = "http://telralix.com/xsd/nexus-usertoken-plugin/rest/1.0", propOrder = {
    "u",
    "p"
})
@XmlRootElement(name = "authToken", namespace = "http://telralix.com/xsd/nexus-usertoken-plugin/rest/1.0")
public class AuthTokenXO
    implements Serializable
{

    /**
     * Username component.
     */
    private String _u;

    /**
     * Password component.
     */
    private String _p;

    // The child elements use the empty namespace even though the root element is namespaced. Being
    // required makes u mandatory in the generated schema.
    @XmlElement(name = "u", namespace = "", required = true)
    public String getU() {
        return _u;
    }

    public void setU(String _u) {
        this._u = _u;
    }

    @XmlElement(name = "p", namespace = "", required = true)
    public String getP() {
        return _p;
    }

    public void setP(String _p) {
        this._p = _p;
    }

}
