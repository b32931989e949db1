/*
 * Copies a version 1.0.0 procurement configuration tree into new current-model objects, field by
 * field. Converting a configuration walks its repositories, and converting each repository walks
 * its artifacts, so one call on the root converts the whole tree. Each type has a one-argument
 * form that creates a fresh target and delegates to a two-argument form that fills a supplied
 * target. Nested conversions go through the one-argument forms, so a subclass that overrides a
 * two-argument method changes how every nested element of that type is converted. A null source
 * yields null at each level.
 */
package com.telralix.nexus.procurement.persist.model.v1_1_0.upgrade;

import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;
import com.telralix.nexus.procurement.persist.model.Configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A basic version upgrade implementation.
 */
public class BasicVersionUpgrade
    implements VersionUpgrade
{

    public CProcuredArtifact upgradeCProcuredArtifact( final com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredArtifact cProcuredArtifact )
    {
        // Delegating instead of copying here lets an overridden two-argument form also apply to
        // artifacts converted inside repository upgrades.
        return upgradeCProcuredArtifact( cProcuredArtifact, new CProcuredArtifact() );
    }

    /**
     * Fills the given target in place and returns that same instance; value must be non-null
     * whenever the source is non-null, since its setters are called.
     */
    public CProcuredArtifact upgradeCProcuredArtifact( final com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredArtifact oldProcuredArtifact,
                                                       final CProcuredArtifact value )
    {
        // A null source returns null without touching value, so callers collecting results can
        // receive null entries.
        if ( ( oldProcuredArtifact == null ) )
        {
            return null;
        }

        // Copies only identity, coordinates and the resolution audit fields; any other field of
        // the old artifact is left for subclasses to carry over.
        value.setId( oldProcuredArtifact.getId() );
        value.setGroupId( oldProcuredArtifact.getGroupId() );
        value.setArtifactId( oldProcuredArtifact.getArtifactId() );
        value.setVersion( oldProcuredArtifact.getVersion() );
        value.setResolutionCreatedBy( oldProcuredArtifact.getResolutionCreatedBy() );
        value.setResolutionCreated( oldProcuredArtifact.getResolutionCreated() );
        value.setResolutionModifiedBy( oldProcuredArtifact.getResolutionModifiedBy() );
        value.setResolutionModified( oldProcuredArtifact.getResolutionModified() );

        return value;
    }

    public CProcuredRepository upgradeCProcuredRepository( final com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredRepository cProcuredRepository )
    {
        return upgradeCProcuredRepository( cProcuredRepository, new CProcuredRepository() );
    }

    public CProcuredRepository upgradeCProcuredRepository( final com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredRepository oldProcuredRepository,
                                                           final CProcuredRepository value )
    {
        if ( ( oldProcuredRepository == null ) )
        {
            return null;
        }

        value.setRepositoryId( oldProcuredRepository.getRepositoryId() );
        value.setTargetClassId( oldProcuredRepository.getTargetClassId() );
        value.setTargetId( oldProcuredRepository.getTargetId() );
        {
            // A new list is built because its elements must be current-model artifacts; order is
            // kept, and a null old artifact becomes a null entry.
            final List list = new ArrayList();
            for ( Iterator i = oldProcuredRepository.getProcuredArtifacts().iterator(); i.hasNext(); )
            {
                final com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredArtifact oldProcuredArtifact =
                    (com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredArtifact) i.next();

                // Goes through the one-argument form so that an override of the two-argument form
                // takes effect for each artifact.
                list.add( upgradeCProcuredArtifact( oldProcuredArtifact ) );
            }
            value.setProcuredArtifacts( list );
        }

        return value;
    }

    public Configuration upgradeConfiguration( final com.telralix.nexus.procurement.persist.model.v1_0_0.Configuration configuration )
    {
        return upgradeConfiguration( configuration, new Configuration() );
    }

    public Configuration upgradeConfiguration( final com.telralix.nexus.procurement.persist.model.v1_0_0.Configuration oldConfiguration,
                                               final Configuration value )
    {
        if ( ( oldConfiguration == null ) )
        {
            return null;
        }

        // Copies the old version string unchanged; callers that want the new version must
        // overwrite it afterwards.
        value.setVersion( oldConfiguration.getVersion() );
        {
            final List list = new ArrayList();
            for ( Iterator i = oldConfiguration.getProcuredRepositories().iterator(); i.hasNext(); )
            {
                final com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredRepository oldProcuredRepository =
                    (com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredRepository) i.next();

                // Each repository is converted through the one-argument form, which in turn
                // converts its artifacts.
                list.add( upgradeCProcuredRepository( oldProcuredRepository ) );
            }
            value.setProcuredRepositories( list );
        }

        return value;
    }

}
