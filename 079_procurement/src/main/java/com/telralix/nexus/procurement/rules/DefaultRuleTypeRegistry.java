/*
 * Holds the injected rule providers by name and exposes the union of the rule types they support.
 * It builds a rule by looking up the provider whose key equals the rule type's type string.
 */
package com.telralix.nexus.procurement.rules;

import com.google.common.base.Preconditions;
import com.telralix.nexus.procurement.ArtifactCoordinate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.logging.AbstractLogEnabled;

@Named
@Singleton
public class DefaultRuleTypeRegistry
    extends AbstractLogEnabled
    implements RuleTypeRegistry
{
    private final Map<String, RuleProvider> ruleProviders;

    @Inject
    public DefaultRuleTypeRegistry( final Map<String, RuleProvider> ruleProviders )
    {
        this.ruleProviders = Preconditions.checkNotNull( ruleProviders );
    }

    @Override
    public Map<String, RuleType> getSupportedRules()
    {
        // union providers; a later provider overrides an earlier one for the same rule type
        final HashMap<String, RuleType> result = new HashMap<String, RuleType>();
        // Iteration follows the HashMap copy from getRuleProviders, so hash order, not injection
        // order, decides which provider counts as later for a shared type.
        for ( final RuleProvider ruleProvider : getRuleProviders().values() )
        {
            result.putAll( ruleProvider.getSupportedRules() );
        }

        return result;
    }

    @Override
    public Map<String, RuleProvider> getRuleProviders()
    {
        // Each call copies the injected map, so a returned view stays fixed if that map changes
        // afterwards.
        return Collections.unmodifiableMap( new HashMap<String, RuleProvider>( this.ruleProviders ) );
    }

    @Override
    public ProcurementRule createRule( String id, ArtifactCoordinate coord, RuleType type, Map<String, String> properties )
        throws UnsupportedRuleException
    {
        // For a type string "x", the provider injected under key "x" builds the rule. With no such
        // key, UnsupportedRuleException is thrown.
        final RuleProvider ruleProvider = ruleProviders.get( type.getType() );
        if ( ruleProvider != null )
        {
            return ruleProvider.createRule( id, coord, type, properties );
        }
        else
        {
            throw new UnsupportedRuleException( "There is no provider for Rule of type '" + type.getType() + "'!" );
        }
    }
}
