/*
 * Holds plugin settings as a JAXB-bound settings element, with two plain flags and one three-state
 * realm flag, written in the order fixed by propOrder.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Each propOrder entry must match a property name derived from a getter, such as getProtectContent
 * giving protectContent. Renaming a getter therefore means updating this list.
 */
@XmlType(name = "settings", namespace = "http://telralix.com/xsd/nexus-usertoken-plugin/rest/1.0", propOrder = {
    "enabled",
    "protectContent",
    "realmConfigured"
})
@XmlRootElement(name = "settings", namespace = "http://telralix.com/xsd/nexus-usertoken-plugin/rest/1.0")
public class SettingsXO
    implements Serializable
{

    /**
     * Tells whether plugin is enabled or disabled.
     */
    private boolean _enabled;

    /**
     * Tells whether plugin protects content, or not.
     */
    private boolean _protectContent;

    /**
     * Tells whether plugin realm is configured, or not.
     */
    private Boolean _realmConfigured;

    @XmlElement(name = "enabled", namespace = "")
    public boolean getEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean _enabled) {
        this._enabled = _enabled;
    }

    @XmlElement(name = "protectContent", namespace = "")
    public boolean getProtectContent() {
        return _protectContent;
    }

    public void setProtectContent(boolean _protectContent) {
        this._protectContent = _protectContent;
    }

    // The two primitive flags read as false when their element is absent. This Boolean can instead
    // be null, and a null is written as an xsi:nil element rather than dropped.
    @XmlElement(name = "realmConfigured", namespace = "", nillable = true, required = true)
    public Boolean getRealmConfigured() {
        return _realmConfigured;
    }

    public void setRealmConfigured(Boolean _realmConfigured) {
        this._realmConfigured = _realmConfigured;
    }

}
