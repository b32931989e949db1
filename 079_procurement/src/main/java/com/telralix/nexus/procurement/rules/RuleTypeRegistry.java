package com.telralix.nexus.procurement.rules;

import com.telralix.nexus.procurement.ArtifactCoordinate;

import java.util.Map;

/**
 * Keeps track of and queries the available {@link RuleProvider}'s.
 * 
 *
 */
public interface RuleTypeRegistry
{

    /**
     * @return a Map of the supported {@link RuleType}'s. The key is the RuleType.getType()
     */
    public Map<String, RuleType> getSupportedRules();

    /**
     * @return a mapping of RuleType --> RuleProvider that can process creation of and supports it.
     */
    public Map<String, RuleProvider> getRuleProviders();

    /**
     * Constructs the appropriate {@link ProcurementRule} implementation based on its provides RuleType.
     * 
     * @see RuleProvider#createRule(String, ArtifactCoordinate, RuleType, Map)
     * 
     */
    public ProcurementRule createRule( String id, ArtifactCoordinate coord, RuleType ruleType,
                                       Map<String, String> properties )
        throws UnsupportedRuleException;
}
