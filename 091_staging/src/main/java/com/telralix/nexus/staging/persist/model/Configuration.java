/*
 * Root of the persisted staging model: a version string, the global auto-staging flag, the
 * profiles, their order as a list of IDs, the rule sets and the model encoding. A new instance has
 * auto-staging on and encoding UTF-8, while the three lists stay null until a getter creates them
 * empty, so add and remove methods do not see null. Profiles and profileOrder are separate lists,
 * and nothing in this class keeps them in step.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Configuration
    implements org.sonatype.configuration.Configuration, Serializable
{

    //////////////////////////////////////
    // Non-Persisted model elements
    public static final String MODEL_VERSION = "1.0.8";
    
    public static final String NO_PROMOTION_REPO = "_NONE_";
    //////////////////////////////////////
    
    // //////////////////
    // Persist Model
    private String version;

    private boolean autoStagingEnabled;

    private List<CProfile> profiles;

    private String modelEncoding;

    private List<String> profileOrder;

    private List<CStagingRuleSet> ruleSets;
    // End Persist Model
    // /////////////////////////

    public Configuration()
    {
        autoStagingEnabled = true;

        modelEncoding = "UTF-8";
    }

    public void addProfile( CProfile profile )
    {
        getProfiles().add( profile );
    }

    public void addProfileOrder( String profileId )
    {
        getProfileOrder().add( profileId );
    }

    public void addRuleSet( CStagingRuleSet rs )
    {
        getRuleSets().add( rs );
    }

    public String getModelEncoding()
    {
        return modelEncoding;
    }

    public List<String> getProfileOrder()
    {
        if ( profileOrder == null )
        {
            profileOrder = new ArrayList<String>();
        }

        return profileOrder;
    }

    public List<CProfile> getProfiles()
    {
        if ( profiles == null )
        {
            profiles = new ArrayList<CProfile>();
        }

        return profiles;
    }

    public List<CStagingRuleSet> getRuleSets()
    {
        if ( ruleSets == null )
        {
            ruleSets = new ArrayList<CStagingRuleSet>();
        }

        return ruleSets;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isAutoStagingEnabled()
    {
        return autoStagingEnabled;
    }

    /**
     * Matches with equals, which CProfile does not override, so only this very instance is
     * removed, not another profile with the same id.
     */
    public void removeProfile( CProfile p )
    {
        getProfiles().remove( p );
    }

    /**
     * Removes only the first occurrence, so an ID listed twice in the order stays once.
     */
    public void removeProfileOrder( String id )
    {
        getProfileOrder().remove( id );
    }

    public void removeRuleSet( CStagingRuleSet rs )
    {
        getRuleSets().remove( rs );
    }

    public void setAutoStagingEnabled( boolean autoStagingEnabled )
    {
        this.autoStagingEnabled = autoStagingEnabled;
    }

    public void setModelEncoding( String modelEncoding )
    {
        this.modelEncoding = modelEncoding;
    }

    /**
     * Stores the list as given; null is allowed and becomes an empty list again on the next
     * getProfileOrder call.
     */
    public void setProfileOrder( List<String> profileOrder )
    {
        this.profileOrder = profileOrder;
    }

    public void setProfiles( List<CProfile> profiles )
    {
        this.profiles = profiles;
    }

    public void setRuleSets( List<CStagingRuleSet> ruleSets )
    {
        this.ruleSets = ruleSets;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }
}
