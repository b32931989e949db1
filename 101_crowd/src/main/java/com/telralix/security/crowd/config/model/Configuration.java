/*
 * Holds the Crowd settings as plain getter and setter pairs and turns them into the properties the
 * Crowd client reads. Nothing is checked on set. getCrowdClientProperties decides what counts as
 * set: it leaves out null or empty strings and numbers of zero or below, so a new instance with
 * every field at its default yields an empty Properties.
 */
package com.telralix.security.crowd.config.model;

import java.io.Serializable;
import java.util.Properties;

/**
 * The Crowd settings of the server: the Crowd server and the application it signs in as, the HTTP
 * connection to it, the session keys and validation interval, and whether Crowd groups become roles.
 */
public class Configuration
    implements Serializable
{

    /**
     * Written as application.name; CrowdConfigurationManager states that its client fails when the
     * settings lack the server or the application.
     */
    private String applicationName;

    private String applicationPassword;

    /**
     * Written as crowd.server.url, under the same rule as the other strings: only when not null
     * and not empty.
     */
    private String crowdServerUrl;

    /**
     * Written as cookie.tokenkey.
     */
    private String cookieTokenKey;

    private String httpProxyHost;

    private String httpProxyUsername;

    private String httpProxyPassword;

    /**
     * The three session keys map to session.isauthenticated, session.lastvalidation and
     * session.tokenkey, in that order of fields.
     */
    private String sessionKeyIsAuthenticated;

    private String sessionKeyLastValidation;

    private String sessionKeyTokenKey;

    /**
     * An int cannot be null, so zero, its default, stands for unset and keeps http.max.connections
     * out of the properties.
     */
    private int httpMaxConnections;

    /**
     * Written as http.proxy.port only when above zero, while the proxy host and credentials are
     * written whenever non-empty, so a host set without a port is passed on alone.
     */
    private int httpProxyPort;

    /**
     * Written as http.timeout when above zero; for example, 0 or -5 leave the key out and 30 gives
     * http.timeout=30.
     */
    private int httpTimeout;

    /**
     * Written as session.validationinterval when above zero, following the same rule as the other
     * numbers.
     */
    private int sessionValidationInterval;

    /**
     * getCrowdClientProperties never writes this flag; only its getter exposes it.
     */
    private boolean useGroups;

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName( String applicationName )
    {
        this.applicationName = applicationName;
    }

    public String getApplicationPassword()
    {
        return applicationPassword;
    }

    public void setApplicationPassword( String applicationPassword )
    {
        this.applicationPassword = applicationPassword;
    }

    public String getCrowdServerUrl()
    {
        return crowdServerUrl;
    }

    public void setCrowdServerUrl( String crowdServerUrl )
    {
        this.crowdServerUrl = crowdServerUrl;
    }

    public String getCookieTokenKey()
    {
        return cookieTokenKey;
    }

    public void setCookieTokenKey( String cookieTokenKey )
    {
        this.cookieTokenKey = cookieTokenKey;
    }

    public String getHttpProxyHost()
    {
        return httpProxyHost;
    }

    public void setHttpProxyHost( String httpProxyHost )
    {
        this.httpProxyHost = httpProxyHost;
    }

    public String getHttpProxyUsername()
    {
        return httpProxyUsername;
    }

    public void setHttpProxyUsername( String httpProxyUsername )
    {
        this.httpProxyUsername = httpProxyUsername;
    }

    public String getHttpProxyPassword()
    {
        return httpProxyPassword;
    }

    public void setHttpProxyPassword( String httpProxyPassword )
    {
        this.httpProxyPassword = httpProxyPassword;
    }

    public String getSessionKeyIsAuthenticated()
    {
        return sessionKeyIsAuthenticated;
    }

    public void setSessionKeyIsAuthenticated( String sessionKeyIsAuthenticated )
    {
        this.sessionKeyIsAuthenticated = sessionKeyIsAuthenticated;
    }

    public String getSessionKeyLastValidation()
    {
        return sessionKeyLastValidation;
    }

    public void setSessionKeyLastValidation( String sessionKeyLastValidation )
    {
        this.sessionKeyLastValidation = sessionKeyLastValidation;
    }

    public String getSessionKeyTokenKey()
    {
        return sessionKeyTokenKey;
    }

    public void setSessionKeyTokenKey( String sessionKeyTokenKey )
    {
        this.sessionKeyTokenKey = sessionKeyTokenKey;
    }

    public int getHttpMaxConnections()
    {
        return httpMaxConnections;
    }

    public void setHttpMaxConnections( int httpMaxConnections )
    {
        this.httpMaxConnections = httpMaxConnections;
    }

    public int getHttpProxyPort()
    {
        return httpProxyPort;
    }

    public void setHttpProxyPort( int httpProxyPort )
    {
        this.httpProxyPort = httpProxyPort;
    }

    public int getHttpTimeout()
    {
        return httpTimeout;
    }

    public void setHttpTimeout( int httpTimeout )
    {
        this.httpTimeout = httpTimeout;
    }

    public int getSessionValidationInterval()
    {
        return sessionValidationInterval;
    }

    public void setSessionValidationInterval( int sessionValidationInterval )
    {
        this.sessionValidationInterval = sessionValidationInterval;
    }

    public boolean isUseGroups()
    {
        return useGroups;
    }

    public void setUseGroups( boolean useGroups )
    {
        this.useGroups = useGroups;
    }

    /**
     * These settings under the keys of a crowd.properties file, as the Crowd client reads them. Unset
     * values are left out.
     */
    public Properties getCrowdClientProperties()
    {
        // A new Properties is made on each call from the current fields, so later setter calls do
        // not change an object already returned, and changes to the returned object do not reach
        // this bean.
        Properties properties = new Properties();
        put( properties, "application.name", applicationName );
        put( properties, "application.password", applicationPassword );
        put( properties, "crowd.server.url", crowdServerUrl );
        put( properties, "cookie.tokenkey", cookieTokenKey );
        put( properties, "http.proxy.host", httpProxyHost );
        put( properties, "http.proxy.username", httpProxyUsername );
        put( properties, "http.proxy.password", httpProxyPassword );
        put( properties, "session.isauthenticated", sessionKeyIsAuthenticated );
        put( properties, "session.lastvalidation", sessionKeyLastValidation );
        put( properties, "session.tokenkey", sessionKeyTokenKey );
        // Numbers use "above zero" as their test for set, since the int fields cannot be null; a
        // negative value is dropped just like zero.
        if ( httpMaxConnections > 0 )
        {
            properties.setProperty( "http.max.connections", String.valueOf( httpMaxConnections ) );
        }
        if ( httpProxyPort > 0 )
        {
            properties.setProperty( "http.proxy.port", String.valueOf( httpProxyPort ) );
        }
        if ( httpTimeout > 0 )
        {
            properties.setProperty( "http.timeout", String.valueOf( httpTimeout ) );
        }
        if ( sessionValidationInterval > 0 )
        {
            properties.setProperty( "session.validationinterval", String.valueOf( sessionValidationInterval ) );
        }
        return properties;
    }

    /**
     * Skips null and empty strings, so an unset field never writes a blank key; a string of only
     * spaces is not empty and is written.
     */
    private static void put( Properties properties, String key, String value )
    {
        if ( value != null && !value.isEmpty() )
        {
            properties.setProperty( key, value );
        }
    }
}
