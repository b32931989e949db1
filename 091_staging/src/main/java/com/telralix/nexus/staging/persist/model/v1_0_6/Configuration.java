/*
 * Holds the root of a version 1.0.6 staging model: the type this version's NexusStagingXpp3Reader
 * returns and the input that the 1.0.7 BasicVersionUpgrade copies. Its profile and profile-order
 * lists are created empty on the first getter call, so readers of the model never see null lists.
 * The add methods go through the getters, and the setters keep the caller's list reference.
 */
package com.telralix.nexus.staging.persist.model.v1_0_6;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Root of the staging model of version 1.0.6.
 */
public class Configuration
    implements Serializable
{

    private String version;

    /**
     * Defaults to true, so this flag is on unless something sets it false.
     */
    private boolean autoStagingEnabled = true;

    private List<CProfile> profiles;

    private List<String> profileOrder;

    public String getVersion()
    {
        return version;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }

    public boolean isAutoStagingEnabled()
    {
        return autoStagingEnabled;
    }

    public void setAutoStagingEnabled( boolean autoStagingEnabled )
    {
        this.autoStagingEnabled = autoStagingEnabled;
    }

    public List<CProfile> getProfiles()
    {
        if ( profiles == null )
        {
            profiles = new ArrayList<CProfile>();
        }

        return profiles;
    }

    public void addProfile( CProfile value )
    {
        getProfiles().add( value );
    }

    public void setProfiles( List<CProfile> profiles )
    {
        this.profiles = profiles;
    }

    public List<String> getProfileOrder()
    {
        if ( profileOrder == null )
        {
            profileOrder = new ArrayList<String>();
        }

        return profileOrder;
    }

    public void addProfileOrder( String value )
    {
        getProfileOrder().add( value );
    }

    public void setProfileOrder( List<String> profileOrder )
    {
        this.profileOrder = profileOrder;
    }
}
