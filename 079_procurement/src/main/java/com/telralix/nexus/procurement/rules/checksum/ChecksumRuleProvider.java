/*
 * Builds checksum procurement rules: it advertises a single ChecksumRuleType and turns a request
 * for that type into a ChecksumProcurementRule wired to the checker given at construction. Any
 * other type is refused with UnsupportedRuleException, so callers must route each type to a
 * provider that supports it.
 */
package com.telralix.nexus.procurement.rules.checksum;

import com.google.common.base.Preconditions;
import com.telralix.nexus.procurement.ArtifactCoordinate;
import com.telralix.nexus.procurement.rules.AbstractRuleProvider;
import com.telralix.nexus.procurement.rules.ProcurementRule;
import com.telralix.nexus.procurement.rules.RuleType;
import com.telralix.nexus.procurement.rules.UnsupportedRuleException;

import java.util.List;
import java.util.Map;

public class ChecksumRuleProvider
    extends AbstractRuleProvider
{

    private final ChecksumChecker checksumChecker;

    public ChecksumRuleProvider( ChecksumChecker checksumChecker )
    {
        // A null checker fails here with NullPointerException rather than later inside a rule's
        // evaluate.
        this.checksumChecker = Preconditions.checkNotNull( checksumChecker );
    }

    @Override
    protected void addSupportedRuleTypes( List<RuleType> types )
    {
        types.add( new ChecksumRuleType() );
    }

    @Override
    public ProcurementRule createRule( String id, ArtifactCoordinate coord, RuleType ruleType,
                                       Map<String, String> properties )
        throws UnsupportedRuleException
    {
        // Only the type string is compared; the id, coordinate and properties pass through
        // unchecked.
        if ( ChecksumRuleType.TYPE.equals( ruleType.getType() ) )
        {
            return new ChecksumProcurementRule( id, coord, ruleType, properties, checksumChecker );
        }
        else
        {
            throw new UnsupportedRuleException( "Rule of type '" + ruleType.getType() + "' is not supported!" );
        }
    }

}
