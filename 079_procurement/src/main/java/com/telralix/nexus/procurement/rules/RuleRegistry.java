package com.telralix.nexus.procurement.rules;

import com.telralix.nexus.procurement.ArtifactCoordinate;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Registry for managing the lifecycle of {@link ProcurementRule}'s as well as looking up appropriate rules.
 * 
 *
 */
public interface RuleRegistry
{

    /**
     * Creates a new {@link ProcurementRule} and attempts to persist it.
     * 
     * @param repository The {@link Repository} this rule applies to.
     * @param coord The {@link ArtifactCoordinate} this rule will apply to.
     * @param type The RuleType that this rule is based off.
     * @param props The collection of properties that configure this rule.
     * @return The newly created and persisted {@link ProcurementRule}
     * @throws ConfigurationException
     * @throws IOException
     */
    public ProcurementRule addProcurementRule( Repository repository, ArtifactCoordinate coord, String type,
                                               Map<String, String> props )
        throws ConfigurationException, IOException;

    /**
     * Retrieves the {@link ProcurementRule}s that match the provided ids.
     * 
     * @param repository The {@link Repository}.
     * @param ids The set of ProcurementRule ids to find.
     * @return A set containing the retrieved ProcurementRules.
     * @throws ConfigurationException
     * @throws IOException
     */
    public Set<ProcurementRule> listProcurementRules( Repository repository, Set<String> ids )
        throws ConfigurationException, IOException;

    /**
     * Removes the ProcurementRule's with the provided ids.
     * 
     * @param repository The {@link Repository}.
     * @param ids The set of ProcurementRule ids to remove.
     * @throws ConfigurationException
     * @throws IOException
     */
    public void removeProcurementRules( Repository repository, Set<String> ids )
        throws ConfigurationException, IOException;

    /**
     * Fetches the rules that match the provided {@link ResourceStoreRequest} and organizes them into a
     * ProcurementRuleMultiSet.
     * 
     * @see ProcurementRuleMultiSet
     */
    public ProcurementRuleMultiSet matchRules( Repository repository, ResourceStoreRequest request );

    /**
     * Fetches the rules that match the provided groupId, artifactId and version and organizes them into a
     * ProcurementRuleMultiSet.
     * 
     * @see ProcurementRuleMultiSet
     */
    public ProcurementRuleMultiSet matchRules( Repository repository, String groupId, String artifactId, String version );
}
