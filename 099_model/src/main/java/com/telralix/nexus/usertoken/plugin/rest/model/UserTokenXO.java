/*
 * Carries a user token's name code, pass code and creation value as a userToken element. JAXB
 * fills and reads it through the accessors, in the nameCode, passCode, created order set by
 * propOrder.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "userToken", namespace = "http://telralix.com/xsd/nexus-usertoken-plugin/rest/1.0", propOrder = {
    "nameCode",
    "passCode",
    "created"
})
@XmlRootElement(name = "userToken", namespace = "http://telralix.com/xsd/nexus-usertoken-plugin/rest/1.0")
public class UserTokenXO
    implements Serializable
{

    /**
     * Name code.
     */
    private String _nameCode;

    /**
     * Pass code.
     */
    private String _passCode;

    /**
     * Creation date of the user token.
     */
    private String _created;

    @XmlElement(name = "nameCode", namespace = "", required = true)
    public String getNameCode() {
        return _nameCode;
    }

    public void setNameCode(String _nameCode) {
        this._nameCode = _nameCode;
    }

    @XmlElement(name = "passCode", namespace = "", required = true)
    public String getPassCode() {
        return _passCode;
    }

    public void setPassCode(String _passCode) {
        this._passCode = _passCode;
    }

    // Here created is required but not nillable, unlike in the status element. A null value is
    // therefore left out of the output rather than sent as xsi:nil.
    @XmlElement(name = "created", namespace = "", required = true)
    public String getCreated() {
        return _created;
    }

    public void setCreated(String _created) {
        this._created = _created;
    }

}
