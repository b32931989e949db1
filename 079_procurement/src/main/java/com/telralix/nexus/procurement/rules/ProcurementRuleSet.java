package com.telralix.nexus.procurement.rules;

import com.telralix.nexus.procurement.Resolution;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * A TreeSet of {@link ProcurementRule}'s organized in reverse order of
 * {@link ProcurementRule#compareTo(ProcurementRule)}
 * 
 *
 */
public class ProcurementRuleSet
    extends TreeSet<ProcurementRule>
{

    private static final long serialVersionUID = 4825896480307534834L;

    private final String type;

    private final Repository repository;

    private final ResourceStoreRequest request;

    public ProcurementRuleSet( String type, Repository repository, ResourceStoreRequest request )
    {
        super( Collections.reverseOrder() );
        this.type = type;
        this.repository = repository;
        this.request = request;
    }

    public String getType()
    {
        return type;
    }

    public Repository getRepository()
    {
        return repository;
    }

    public ResourceStoreRequest getRequest()
    {
        return request;
    }

    /**
     * Peek at the current resolution of the head rule.
     * 
     * @return the head rule's peeked resolution, or null if this set is empty. Refer to the documentation of
     *         ProcurementRule for more details of how rule matching works.
     */
    public Resolution peek()
    {
        if ( size() > 0 )
        {
            return first().peek( repository, request );
        }

        return null;
    }

    /**
     * Evaluates the head rule against the repository and request of this set, recording it as participating on the
     * provided evaluation.
     */
    public Resolution evaluate( Evaluation evaluation )
        throws Exception
    {
        if ( size() > 0 )
        {
            ProcurementRule rule = first();
            Resolution resolution = rule.evaluate( repository, request );
            
            evaluation.addParticipatingRule( rule, resolution );
            return resolution;
        }

        return null;
    }

    /**
     * @return a sorted set containing the ids of the ProcurementRule's contained in this set
     */
    public Set<String> getContainedProcurementRuleIds()
    {
        LinkedHashSet<String> result = new LinkedHashSet<String>( size() );

        for ( ProcurementRule rule : this )
        {
            result.add( rule.getId() );
        }

        return result;
    }

}
