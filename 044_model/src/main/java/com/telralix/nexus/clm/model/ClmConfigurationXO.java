package com.telralix.nexus.clm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, so the field annotations below decide the XML mapping and the
 * getters are not consulted. Every bound field must be listed in propOrder, which also fixes the
 * element order in output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clmConfiguration", propOrder = {
    "url",
    "timeout",
    "properties",
    "enabled",
    "username",
    "password"
})
@XmlRootElement(name = "clmConfiguration")
public class ClmConfigurationXO
{

    // The JSON names repeat the field names, so JSON and XML payloads use the same keys. required
    // = true marks the element mandatory in generated schemas.
    @JsonProperty(value = "url")
    @XmlElement(required = true)
    protected String url;

    // Boxed and not required: an absent timeout stays null rather than becoming 0, so callers must
    // handle null.
    @JsonProperty(value = "timeout")
    protected Integer timeout;

    @JsonProperty(value = "properties")
    @XmlElement(required = true)
    protected String properties;

    // Likewise, an absent enabled flag is null, not false.
    @JsonProperty(value = "enabled")
    protected Boolean enabled;

    @JsonProperty(value = "username")
    @XmlElement(required = true)
    protected String username;

    @JsonProperty(value = "password")
    @XmlElement(required = true)
    protected String password;

    /**
     * Gets the value of the url property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the value of the url property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * Gets the value of the timeout property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getTimeout() {
        return timeout;
    }

    /**
     * Sets the value of the timeout property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setTimeout(Integer value) {
        this.timeout = value;
    }

    /**
     * Gets the value of the properties property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProperties() {
        return properties;
    }

    /**
     * Sets the value of the properties property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProperties(String value) {
        this.properties = value;
    }

    /**
     * Gets the value of the enabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

    /**
     * Gets the value of the username property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the value of the username property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPassword(String value) {
        this.password = value;
    }

    // Each with method changes this instance and returns it for chaining. It does not create a
    // copy.
    public ClmConfigurationXO withUrl(String value) {
        setUrl(value);
        return this;
    }

    public ClmConfigurationXO withTimeout(Integer value) {
        setTimeout(value);
        return this;
    }

    public ClmConfigurationXO withProperties(String value) {
        setProperties(value);
        return this;
    }

    public ClmConfigurationXO withEnabled(Boolean value) {
        setEnabled(value);
        return this;
    }

    public ClmConfigurationXO withUsername(String value) {
        setUsername(value);
        return this;
    }

    public ClmConfigurationXO withPassword(String value) {
        setPassword(value);
        return this;
    }

}
