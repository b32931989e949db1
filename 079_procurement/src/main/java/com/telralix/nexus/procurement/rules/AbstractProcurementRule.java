/*
 * Base rule holding an id, rule type, coordinate and property map, while subclasses supply peek
 * and evaluate.
 */
package com.telralix.nexus.procurement.rules;

import com.telralix.nexus.procurement.ArtifactCoordinate;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractProcurementRule
    implements ProcurementRule
{
	private final String id;
    private final RuleType type;
    private final ArtifactCoordinate artifactCoordinate;
    private final HashMap<String, String> properties;

    /**
     * The properties are copied into a new HashMap, so later edits to the caller's map are not
     * seen. A null map gives an empty one.
     */
    public AbstractProcurementRule( String id, RuleType type, ArtifactCoordinate coord, Map<String, String> properties )
    {
    	this.id = id;
    	this.type = type;
        this.artifactCoordinate = coord;
        this.properties = new HashMap<String, String>();
        if ( properties != null )
        {
        	this.properties.putAll( properties );
        }
    }    

    public String getId()
    {
        return this.id;
    }

    public RuleType getRuleType()
    {
        return this.type;
    }

    public ArtifactCoordinate getArtifactCoordinate()
    {
        return this.artifactCoordinate;
    }

    /**
     * Returns the internal map itself, so edits through it change this rule.
     */
    public Map<String, String> getProperties()
    {
        return this.properties;
    }

    /**
     * Ordering looks only at coordinates, so rules differing just in id or type compare as equal.
     */
    public int compareTo( final ProcurementRule o )
    {
        return this.getArtifactCoordinate().compareTo( o.getArtifactCoordinate() );
    }

}
