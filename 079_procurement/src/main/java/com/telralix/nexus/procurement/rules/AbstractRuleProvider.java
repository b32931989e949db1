/*
 * Caches the rule types a provider declares, keyed by their type string. The map is built on the
 * first getSupportedRules call from the subclass's addSupportedRuleTypes.
 */
package com.telralix.nexus.procurement.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.plexus.logging.AbstractLogEnabled;

public abstract class AbstractRuleProvider
    extends AbstractLogEnabled
    implements RuleProvider
{
    private HashMap<String, RuleType> supportedRules;

    @Override
    public Map<String, RuleType> getSupportedRules()
    {
        // Built once. If two declared types share a type string, the one later in the list
        // replaces the earlier.
        if( supportedRules == null )
        {
            supportedRules = new HashMap<String, RuleType>();
            ArrayList<RuleType> rules = new ArrayList<RuleType>();
            addSupportedRuleTypes( rules );
            for ( RuleType rule : rules )
            {
                supportedRules.put( rule.getType(), rule );
            }
        }
        
        return Collections.unmodifiableMap( supportedRules );
    }
    
    protected abstract void addSupportedRuleTypes( List<RuleType> rules );
}
