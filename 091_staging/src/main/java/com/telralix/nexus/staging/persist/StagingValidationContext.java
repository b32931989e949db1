/*
 * Collects the profile IDs, group profile IDs and profile names gathered during validation so that
 * later checks can look for clashes, and plugs into the validation framework as a
 * ValidationContext. The add methods skip null or empty values, and the getters hand back the live
 * collections, so callers may also change them directly.
 */
package com.telralix.nexus.staging.persist;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.configuration.validation.ValidationContext;

public class StagingValidationContext
    implements ValidationContext
{
    private Set<String> profileIds = new HashSet<String>();
    
    private Set<String> profileNames = new HashSet<String>();

    private Map<String, String> profileIdsToNames = new HashMap<String, String>();

    private Set<String> groupProfileIds = new HashSet<String>();

    public Set<String> getProfileIds()
    {
        return this.profileIds;
    }

    public Set<String> getGroupProfileIds()
    {
        return this.groupProfileIds;
    }

    public Set<String> getProfileNames()
    {
        return this.profileNames;
    }

    public Map<String, String> getProfileIdsToNames()
    {
        return this.profileIdsToNames;
    }

    public void addProfileId( String id )
    {
        if ( StringUtils.isNotEmpty( id ) )
        {
            this.profileIds.add( id );
        }
    }
    
    public void addGroupProfileId( String id )
    {
        if ( StringUtils.isNotEmpty( id ) )
        {
            this.groupProfileIds.add( id );
        }
    }

    /**
     * Records only when both id and name are non-empty; a second call with the same id replaces
     * its name in the map, but the old name stays in profileNames.
     */
    public void addProfileName( String id, String name )
    {
        if ( StringUtils.isNotEmpty( id ) && StringUtils.isNotEmpty( name ) )
        {
            this.profileNames.add( name );
            this.profileIdsToNames.put( id, name );
        }
    }

    /**
     * Scans the id-to-name map and skips the entry for id itself, so keeping a profile's current
     * name is no clash. Example: with {p1=Release}, ("p2","Release") returns true and
     * ("p1","Release") returns false.
     */
    public boolean isProfileNameInUse( String id, String name )
    {
        for ( String otherId : this.profileIdsToNames.keySet() )
        {
            if ( !otherId.equals( id ) && this.profileIdsToNames.get( otherId ).equals( name ) )
            {
                return true;
            }
        }

        return false;
    }
}
