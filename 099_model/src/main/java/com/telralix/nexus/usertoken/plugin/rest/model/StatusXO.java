/*
 * Reports whether the plugin is enabled as a single-flag JAXB element named status, apart from the
 * fuller settings element.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "status", namespace = "http://telralix.com/xsd/nexus-usertoken-plugin/rest/1.0", propOrder = {
    "enabled"
})
@XmlRootElement(name = "status", namespace = "http://telralix.com/xsd/nexus-usertoken-plugin/rest/1.0")
public class StatusXO
    implements Serializable
{

    /**
     * Tells whether plugin is enabled or disabled.
     */
    private boolean _enabled;

    // This is a primitive, so an absent enabled element unmarshals as false.
    @XmlElement(name = "enabled", namespace = "")
    public boolean getEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean _enabled) {
        this._enabled = _enabled;
    }

}
