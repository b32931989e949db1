package com.telralix.nexus.procurement.rules;

import com.telralix.nexus.procurement.ArtifactCoordinate;
import com.telralix.nexus.procurement.Resolution;

import java.util.Map;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * A procurement rule that votes on requests for matching artifacts.
 */
public interface ProcurementRule extends Comparable<ProcurementRule>
{

    /**
     * Return the id of this rule.
     */
    String getId();
    
    /**
     * Return the rule type of this procurement rule.
     */
    RuleType getRuleType();
    
    /**
     * Returns the artifact coordinates that are matched by this rule. When peek or evaluate is called the caller should 
     * ensure that the artifact being evaluated matches these coordinates.
     */
    ArtifactCoordinate getArtifactCoordinate();
    
    /**
     * Values for properties that can be configured in the rule. These properties should be used depending on the 
     * implementation of the rule.
     */
    Map<String, String> getProperties();
    
    /**
     * Provides a quick resolution without a full evaluation, if one is already known.
     * 
     * @param repository the repository
     * @param request the request
     * @return Resolution if some is known already (or if repository and/or request tells you enough about
     *         approval/disapproval).
     */
    Resolution peek( Repository repository, ResourceStoreRequest request );

    /**
     * Checks the resource. Must be called after peek() shows that resolution cannot be repeated, or if there was no peek
     * done at all.
     * 
     * @param repository the repository
     * @param request the request
     * @return resolution
     */
    Resolution evaluate( Repository repository, ResourceStoreRequest request )
        throws Exception;
}
