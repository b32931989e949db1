package com.telralix.nexus.procurement.rules;

import com.telralix.nexus.procurement.ArtifactCoordinate;

import java.util.Map;

/**
 * Provides one or more {@link RuleType}'s and constructs their {@link ProcurementRule} implementations.
 *
 */
public interface RuleProvider
{

    /**
     * Returns a Map containing type:RuleType.
     */
    public Map<String, RuleType> getSupportedRules();

    /**
     * Constructs the approriate {@link ProcurementRule} for the provided params.
     * 
     * @throws UnsupportedRuleException If the requested type is not supported by the provider.
     */
    public ProcurementRule createRule( String id, ArtifactCoordinate coord, RuleType ruleType,
                                       Map<String, String> properties )
        throws UnsupportedRuleException;
}
