package com.telralix.nexus.account.persist.model.v1_0_0;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The account settings file of version 1.0.0: its version, the pending activations and the default roles of new
 * accounts.
 */
public class Configuration
    implements Serializable
{
    private String version;

    private List<CActivationPair> activationPairs = new ArrayList<CActivationPair>();

    private List<String> defaultRoles = new ArrayList<String>();

    public String getVersion()
    {
        return version;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }

    public List<CActivationPair> getActivationPairs()
    {
        return activationPairs;
    }

    public void setActivationPairs( List<CActivationPair> activationPairs )
    {
        this.activationPairs = activationPairs;
    }

    public void addActivationPair( CActivationPair activationPair )
    {
        activationPairs.add( activationPair );
    }

    public void removeActivationPair( CActivationPair activationPair )
    {
        activationPairs.remove( activationPair );
    }

    public List<String> getDefaultRoles()
    {
        return defaultRoles;
    }

    /**
     * Keeps a copy, so the caller's list may be unmodifiable.
     */
    public void setDefaultRoles( List<String> defaultRoles )
    {
        this.defaultRoles = new ArrayList<String>( defaultRoles );
    }
}
