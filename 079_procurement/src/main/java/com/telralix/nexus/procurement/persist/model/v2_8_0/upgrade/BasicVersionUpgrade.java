/*
 * Converts a v1_1_0 procurement configuration tree into the current model from the top down.
 * upgradeConfiguration upgrades each procured repository, each repository upgrades its procured
 * artifacts, and each artifact upgrades its rule properties. Every level has two forms: one that
 * allocates a fresh target and one that fills a target supplied by the caller, and the allocating
 * form delegates to the filling one. Nested collections are rebuilt as new lists, and a null
 * source at any level yields null.
 */
package com.telralix.nexus.procurement.persist.model.v2_8_0.upgrade;

import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;
import com.telralix.nexus.procurement.persist.model.Configuration;
import com.telralix.nexus.procurement.persist.model.v1_1_0.CRuleProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Has no fields, so one instance can be reused for any number of conversions.
 */
public class BasicVersionUpgrade
    implements VersionUpgrade
{
    /**
     * Allocating entry point, which upgradeCProcuredRepository also calls for each of its
     * elements.
     */
    public CProcuredArtifact upgradeCProcuredArtifact( com.telralix.nexus.procurement.persist.model.v1_1_0.CProcuredArtifact cProcuredArtifact )
    {
        return upgradeCProcuredArtifact( cProcuredArtifact, new CProcuredArtifact() );
    }
    
    /**
     * Fills value from the source and returns that same object, so a caller can pass an existing
     * artifact to be overwritten in place. On a null source it returns null and leaves value
     * untouched.
     */
    public CProcuredArtifact upgradeCProcuredArtifact( com.telralix.nexus.procurement.persist.model.v1_1_0.CProcuredArtifact cProcuredArtifact, CProcuredArtifact value )
    {
        if ( cProcuredArtifact == null )
        {
            return null;
        }
        
        value.setId( cProcuredArtifact.getId() );
        
        value.setType( cProcuredArtifact.getType() );
        
        value.setGroupId( cProcuredArtifact.getGroupId() );
        
        value.setArtifactId( cProcuredArtifact.getArtifactId() );
        
        value.setVersion( "2.8.0" );
        
        // A fresh list is built and then set, replacing whatever rule properties value held
        // before. A null element in the source becomes a null entry here, because
        // upgradeCRuleProperty returns null for it.
        List list = new ArrayList();
        
        Iterator i = cProcuredArtifact.getRuleProperties().iterator();
        while ( i.hasNext() )
        {
            CRuleProperty v = (CRuleProperty)i.next();
            list.add( upgradeCRuleProperty( v ) );
        }
        value.setRuleProperties( list );
        
        value.setResolutionCreatedBy( cProcuredArtifact.getResolutionCreatedBy() );
        
        value.setResolutionCreated( cProcuredArtifact.getResolutionCreated() );
        
        value.setResolutionModifiedBy( cProcuredArtifact.getResolutionModifiedBy() );
        
        value.setResolutionModified( cProcuredArtifact.getResolutionModified() );
        
        return value;
    }
    
    public CProcuredRepository upgradeCProcuredRepository( com.telralix.nexus.procurement.persist.model.v1_1_0.CProcuredRepository cProcuredRepository )
    {
        return upgradeCProcuredRepository( cProcuredRepository, new CProcuredRepository() );
    }
    
    /**
     * Same fill-in-place contract as the artifact overload: the target is returned, and a null
     * source gives null without touching it.
     */
    public CProcuredRepository upgradeCProcuredRepository( com.telralix.nexus.procurement.persist.model.v1_1_0.CProcuredRepository cProcuredRepository, CProcuredRepository value )
    {
        if ( cProcuredRepository == null )
        {
            return null;
        }
        
        value.setRepositoryId( cProcuredRepository.getRepositoryId() );
        
        value.setTargetClassId( cProcuredRepository.getTargetClassId() );
        
        value.setTargetId( cProcuredRepository.getTargetId() );
        
        // Each element goes through the allocating upgradeCProcuredArtifact, so the repository's
        // artifacts are always new objects, even when value itself was supplied by the caller.
        List list = new ArrayList();
        
        Iterator i = cProcuredRepository.getProcuredArtifacts().iterator();
        while ( i.hasNext() )
        {
            com.telralix.nexus.procurement.persist.model.v1_1_0.CProcuredArtifact v = (com.telralix.nexus.procurement.persist.model.v1_1_0.CProcuredArtifact)i.next();
            list.add( upgradeCProcuredArtifact( v ) );
        }
        value.setProcuredArtifacts( list );
        
        return value;
    }
    
    public com.telralix.nexus.procurement.persist.model.CRuleProperty upgradeCRuleProperty( CRuleProperty cRuleProperty )
    {
        return upgradeCRuleProperty( cRuleProperty, new com.telralix.nexus.procurement.persist.model.CRuleProperty() );
    }
    
    /**
     * Leaf of the upgrade tree: only key and value are copied, and a null source returns null.
     */
    public com.telralix.nexus.procurement.persist.model.CRuleProperty upgradeCRuleProperty( CRuleProperty cRuleProperty, com.telralix.nexus.procurement.persist.model.CRuleProperty value )
    {
        if ( cRuleProperty == null )
        {
            return null;
        }
        
        value.setKey( cRuleProperty.getKey() );
        
        value.setValue( cRuleProperty.getValue() );
        
        return value;
    }
    
    public Configuration upgradeConfiguration( com.telralix.nexus.procurement.persist.model.v1_1_0.Configuration configuration )
    {
        return upgradeConfiguration( configuration, new Configuration() );
    }
    
    /**
     * Top of the tree: one call upgrades the whole repository, artifact and property hierarchy.
     */
    public Configuration upgradeConfiguration( com.telralix.nexus.procurement.persist.model.v1_1_0.Configuration configuration, Configuration value )
    {
        if ( configuration == null )
        {
            return null;
        }
        
        // The result is stamped with the 2.8.0 model version directly, not copied from the source.
        value.setVersion( "2.8.0" );
        
        List list = new ArrayList();
        
        Iterator i = configuration.getProcuredRepositories().iterator();
        while ( i.hasNext() )
        {
            com.telralix.nexus.procurement.persist.model.v1_1_0.CProcuredRepository v = (com.telralix.nexus.procurement.persist.model.v1_1_0.CProcuredRepository)i.next();
            list.add( upgradeCProcuredRepository( v ) );
        }
        value.setProcuredRepositories( list );
        
        return value;
    }
    
}
