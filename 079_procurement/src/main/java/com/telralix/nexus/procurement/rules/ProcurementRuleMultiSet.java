package com.telralix.nexus.procurement.rules;

import com.telralix.nexus.procurement.Resolution;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * A set of {@link ProcurementRuleSet}'s organized by its type.
 *
 */
public class ProcurementRuleMultiSet
{

    private final HashMap<String, ProcurementRuleSet> sets = new HashMap<String, ProcurementRuleSet>();

    private final Repository repository;

    private final ResourceStoreRequest request;

    public ProcurementRuleMultiSet( Repository repository, ResourceStoreRequest request )
    {
        this.repository = repository;
        this.request = request;
    }

    /**
     * @return the underlying map of ProcurementRuleSets, keyed by their type id.
     */
    public Map<String, ProcurementRuleSet> getSets()
    {
        return Collections.unmodifiableMap( sets );
    }

    /**
     * adds the provided {@link ProcurementRule} to the appropriate {@link ProcurementRuleSet}
     */
    public void addRule( ProcurementRule rule )
    {
        if ( sets.containsKey( rule.getRuleType().getType() ) )
        {
            sets.get( rule.getRuleType().getType() ).add( rule );
        }
        else
        {
            ProcurementRuleSet set = new ProcurementRuleSet( rule.getRuleType().getType(), repository, request );
            set.add( rule );
            sets.put( set.getType(), set );
        }
    }

    /**
     * adds the provided {@link ProcurementRuleSet}
     */
    public void addSet( ProcurementRuleSet set )
    {
        if ( sets.containsKey( set.getType() ) )
        {
            sets.get( set.getType() ).addAll( set );
        }
        else
        {
            sets.put( set.getType(), set );
        }
    }

    /**
     * Peek at the current resolution of contained rules.
     * 
     * @return Resolution.Approved if all rules have been approved, Resolution.Disapproved if any rule has disapproved,
     *         and null otherwise. Refer to the documentation of ProcurementRule for more details of how rule matching
     *         works.
     */
    public Resolution peek()
    {
        if ( sets.isEmpty() )
        {
            return null;
        }

        if ( sets.containsKey( "simple" ) )
        {
            // if we have a simple set check it on its own
            return sets.get( "simple" ).peek();
        }
        else
        {
            Resolution peek = Resolution.APPROVED;
            for ( ProcurementRuleSet set : sets.values() )
            {
                final Resolution tmpPeek = set.peek();

                if ( Resolution.DISAPPROVED.equals( tmpPeek ) )
                {
                    return Resolution.DISAPPROVED;
                }
                else if ( Resolution.APPROVED.equals( tmpPeek ) && Resolution.APPROVED.equals( peek ) )
                {
                    peek = Resolution.APPROVED;
                }
                else
                {
                    peek = null;
                }

            }
            return peek;
        }
    }

    public Evaluation evaluate()
        throws Exception
    {
        Evaluation result = new Evaluation();

        if ( sets.isEmpty() )
        {
            result.setResolution( null );
        }
        else if ( sets.containsKey( "simple" ) )
        {
            // if we have a simple set check it on its own
            result.setResolution( sets.get( "simple" ).evaluate( result ) );
        }
        else
        {
            result.setResolution( Resolution.APPROVED );
            for ( ProcurementRuleSet set : sets.values() )
            {
                if ( !Resolution.APPROVED.equals( set.evaluate( result ) ) )
                {
                    result.setResolution( Resolution.DISAPPROVED );
                    break;
                }
            }
        }

        return result;
    }

    /**
     * @return a map containing the rule sets organized by type. Each value is a set of ProcurementRule ids, in the
     *         order of their rule set.
     */
    public Map<String, Set<String>> getContainedProcurementRuleIds()
    {
        HashMap<String, Set<String>> result = new HashMap<String, Set<String>>( sets.size() );

        for ( ProcurementRuleSet set : sets.values() )
        {
            result.put( set.getType(), set.getContainedProcurementRuleIds() );
        }

        return result;
    }
}
