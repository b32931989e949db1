/*
 * Describes whether a user token exists, as a provisioned flag plus a creation value kept as text.
 * JAXB marshals it as a userTokenStatus element.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "userTokenStatus", namespace = "http://telralix.com/xsd/nexus-usertoken-plugin/rest/1.0", propOrder = {
    "provisioned",
    "created"
})
@XmlRootElement(name = "userTokenStatus", namespace = "http://telralix.com/xsd/nexus-usertoken-plugin/rest/1.0")
public class UserTokenStatusXO
    implements Serializable
{

    private boolean _provisioned;

    private String _created;

    @XmlElement(name = "provisioned", namespace = "")
    public boolean getProvisioned() {
        return _provisioned;
    }

    public void setProvisioned(boolean _provisioned) {
        this._provisioned = _provisioned;
    }

    // Being required and nillable, a null created value is still written, as an empty element
    // marked xsi:nil, rather than left out.
    @XmlElement(name = "created", namespace = "", nillable = true, required = true)
    public String getCreated() {
        return _created;
    }

    public void setCreated(String _created) {
        this._created = _created;
    }

}
