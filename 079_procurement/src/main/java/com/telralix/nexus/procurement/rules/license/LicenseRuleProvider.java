/*
 * Builds license procurement rules: it advertises a single LicenseRuleType and turns a request for
 * that type into a LicenseProcurementRule sharing the checker given at construction. Requests for
 * any other type end in UnsupportedRuleException.
 */
package com.telralix.nexus.procurement.rules.license;

import com.google.common.base.Preconditions;
import com.telralix.nexus.procurement.ArtifactCoordinate;
import com.telralix.nexus.procurement.rules.AbstractRuleProvider;
import com.telralix.nexus.procurement.rules.ProcurementRule;
import com.telralix.nexus.procurement.rules.RuleType;
import com.telralix.nexus.procurement.rules.UnsupportedRuleException;

import java.util.List;
import java.util.Map;

public class LicenseRuleProvider
    extends AbstractRuleProvider
{

    private final LicenseChecker licenseChecker;

    public LicenseRuleProvider( LicenseChecker licenseChecker )
    {
        // A null checker is rejected here with NullPointerException instead of surfacing during
        // evaluation.
        this.licenseChecker = Preconditions.checkNotNull( licenseChecker );
    }

    @Override
    protected void addSupportedRuleTypes( List<RuleType> types )
    {
        types.add( new LicenseRuleType() );
    }

    @Override
    public ProcurementRule createRule( String id, ArtifactCoordinate coord, RuleType ruleType,
                                       Map<String, String> properties )
        throws UnsupportedRuleException
    {
        // Only the type string is compared; properties are not checked against the type's required
        // descriptors here.
        if ( LicenseRuleType.TYPE.equals( ruleType.getType() ) )
        {
            return new LicenseProcurementRule( id, coord, ruleType, properties, licenseChecker );
        }
        else
        {
            throw new UnsupportedRuleException( "Rule of type '" + ruleType.getType() + "' is not supported!" );
        }
    }

}
