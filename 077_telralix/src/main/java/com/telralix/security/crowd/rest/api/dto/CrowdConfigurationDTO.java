/*
 * Holds a flat set of configuration values as a mutable JAXB bean: application credentials, a
 * server URL, session key strings, a validation interval, a group flag, HTTP proxy settings,
 * connection limits and a cookie token key. Each getter carries the XmlElement mapping with an
 * empty namespace, so each element name equals its property name and the matching setter fills it
 * on unmarshalling. Setters store values as given with no checks, so any field may be null except
 * the primitive group flag.
 */
package com.telralix.security.crowd.rest.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The type has no XmlRootElement of its own, so it appears in XML only when nested, as the data
 * element of CrowdConfigurationResource does.
 */
@XmlType( name = "crowdConfiguration", namespace = "" )
public class CrowdConfigurationDTO
    implements Serializable
{
    @XmlElement( name = "applicationName", namespace = "" )
    public String getApplicationName()
    {
        return _applicationName;
    }

    public void setApplicationName( String applicationName )
    {
        this._applicationName = applicationName;
    }

    /**
     * The password is held and marshalled exactly as given, with no transformation.
     */
    @XmlElement( name = "applicationPassword", namespace = "" )
    public String getApplicationPassword()
    {
        return _applicationPassword;
    }

    public void setApplicationPassword( String applicationPassword )
    {
        this._applicationPassword = applicationPassword;
    }

    @XmlElement( name = "crowdServerUrl", namespace = "" )
    public String getCrowdServerUrl()
    {
        return _crowdServerUrl;
    }

    public void setCrowdServerUrl( String crowdServerUrl )
    {
        this._crowdServerUrl = crowdServerUrl;
    }

    /**
     * This and the other sessionKey properties are plain strings with no format check.
     */
    @XmlElement( name = "sessionKeyIsAuthenticated", namespace = "" )
    public String getSessionKeyIsAuthenticated()
    {
        return _sessionKeyIsAuthenticated;
    }

    public void setSessionKeyIsAuthenticated( String sessionKeyIsAuthenticated )
    {
        this._sessionKeyIsAuthenticated = sessionKeyIsAuthenticated;
    }

    @XmlElement( name = "sessionKeyTokenKey", namespace = "" )
    public String getSessionKeyTokenKey()
    {
        return _sessionKeyTokenKey;
    }

    public void setSessionKeyTokenKey( String sessionKeyTokenKey )
    {
        this._sessionKeyTokenKey = sessionKeyTokenKey;
    }

    /**
     * Boxed so that an unset value is null rather than 0; JAXB leaves a null element out when
     * marshalling, and unboxing this result without a null check throws NullPointerException.
     */
    @XmlElement( name = "sessionValidationInterval", namespace = "" )
    public Integer getSessionValidationInterval()
    {
        return _sessionValidationInterval;
    }

    public void setSessionValidationInterval( Integer sessionValidationInterval )
    {
        this._sessionValidationInterval = sessionValidationInterval;
    }

    @XmlElement( name = "sessionKeyLastValidation", namespace = "" )
    public String getSessionKeyLastValidation()
    {
        return _sessionKeyLastValidation;
    }

    public void setSessionKeyLastValidation( String sessionKeyLastValidation )
    {
        this._sessionKeyLastValidation = sessionKeyLastValidation;
    }

    /**
     * A primitive boolean, so it defaults to false and is always marshalled; a document without a
     * useGroups element leaves it false after unmarshalling.
     */
    @XmlElement( name = "useGroups", namespace = "" )
    public boolean getUseGroups()
    {
        return _useGroups;
    }

    public void setUseGroups( boolean useGroups )
    {
        this._useGroups = useGroups;
    }

    /**
     * Reads the same field as getUseGroups; only getUseGroups carries the element mapping.
     */
    public boolean isUseGroups()
    {
        return _useGroups;
    }

    @XmlElement( name = "httpProxyHost", namespace = "" )
    public String getHttpProxyHost()
    {
        return _httpProxyHost;
    }

    public void setHttpProxyHost( String httpProxyHost )
    {
        this._httpProxyHost = httpProxyHost;
    }

    /**
     * No range check, so a port outside 0 to 65535, zero or a negative value is stored unchanged,
     * and null when unset.
     */
    @XmlElement( name = "httpProxyPort", namespace = "" )
    public Integer getHttpProxyPort()
    {
        return _httpProxyPort;
    }

    public void setHttpProxyPort( Integer httpProxyPort )
    {
        this._httpProxyPort = httpProxyPort;
    }

    @XmlElement( name = "httpProxyUsername", namespace = "" )
    public String getHttpProxyUsername()
    {
        return _httpProxyUsername;
    }

    public void setHttpProxyUsername( String httpProxyUsername )
    {
        this._httpProxyUsername = httpProxyUsername;
    }

    @XmlElement( name = "httpProxyPassword", namespace = "" )
    public String getHttpProxyPassword()
    {
        return _httpProxyPassword;
    }

    public void setHttpProxyPassword( String httpProxyPassword )
    {
        this._httpProxyPassword = httpProxyPassword;
    }

    /**
     * Neither this limit nor the timeout below has a lower bound, so zero or negative values pass
     * through untouched.
     */
    @XmlElement( name = "httpMaxConnections", namespace = "" )
    public Integer getHttpMaxConnections()
    {
        return _httpMaxConnections;
    }

    public void setHttpMaxConnections( Integer httpMaxConnections )
    {
        this._httpMaxConnections = httpMaxConnections;
    }

    @XmlElement( name = "httpTimeout", namespace = "" )
    public Integer getHttpTimeout()
    {
        return _httpTimeout;
    }

    public void setHttpTimeout( Integer httpTimeout )
    {
        this._httpTimeout = httpTimeout;
    }

    @XmlElement( name = "cookieTokenKey", namespace = "" )
    public String getCookieTokenKey()
    {
        return _cookieTokenKey;
    }

    public void setCookieTokenKey( String cookieTokenKey )
    {
        this._cookieTokenKey = cookieTokenKey;
    }

    /**
     * The fields carry no annotations; with the mapping on the getters, JAXB reaches them through
     * the accessor pairs above.
     */
    private String _applicationName;

    private String _applicationPassword;

    private String _crowdServerUrl;

    private String _sessionKeyIsAuthenticated;

    private String _sessionKeyTokenKey;

    private Integer _sessionValidationInterval;

    private String _sessionKeyLastValidation;

    private boolean _useGroups;

    private String _httpProxyHost;

    private Integer _httpProxyPort;

    private String _httpProxyUsername;

    private String _httpProxyPassword;

    private Integer _httpMaxConnections;

    private Integer _httpTimeout;

    private String _cookieTokenKey;
}
