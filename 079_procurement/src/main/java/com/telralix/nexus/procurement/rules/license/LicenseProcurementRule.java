/*
 * Procurement rule that approves or rejects an artifact by license: evaluate asks the injected
 * checker about the configured licenses and flips the answer when the rule is negated, while peek
 * never decides.
 */
package com.telralix.nexus.procurement.rules.license;

import com.telralix.nexus.procurement.ArtifactCoordinate;
import com.telralix.nexus.procurement.Resolution;
import com.telralix.nexus.procurement.rules.AbstractProcurementRule;
import com.telralix.nexus.procurement.rules.RuleType;

import java.util.Map;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public class LicenseProcurementRule
    extends AbstractProcurementRule
{

    private final LicenseChecker licenseChecker;

    public LicenseProcurementRule( String id, ArtifactCoordinate coord, RuleType ruleType,
                                   Map<String, String> properties, LicenseChecker licenseChecker )
    {
        super( id, ruleType, coord, properties );
        this.licenseChecker = licenseChecker;
    }

    /**
     * No answer is given without evaluating, so a rule set headed by this rule peeks as undecided
     * (null).
     */
    @Override
    public Resolution peek( Repository repository, ResourceStoreRequest request )
    {
        return null;
    }

    /**
     * APPROVED if:
     * 1) Component has a matching license AND in the property map Negated != true
     * 2) Component does not have a matching license AND in the property map Negated == true
     */
    @Override
    public Resolution evaluate( Repository repository, ResourceStoreRequest request )
    {
        boolean hasLicense =
            licenseChecker.hasLicense( repository, request, getProperties().get( LicenseRuleType.LICENSES_KEY ) );
        // Boolean.valueOf yields true only for "true" ignoring case, so a missing or any other
        // value means not negated.
        boolean negated = Boolean.valueOf( getProperties().get( LicenseRuleType.NEGATED_KEY ) );
        
        // In effect hasLicense XOR negated: a license found with negated "true" gives DISAPPROVED.
        if ( ( hasLicense && !negated ) || ( !hasLicense && negated ) )
        {
            return Resolution.APPROVED;
        }
        return Resolution.DISAPPROVED;
    }

}
