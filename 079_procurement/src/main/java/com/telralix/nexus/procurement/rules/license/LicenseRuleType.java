/*
 * Describes the license rule type and declares the two properties a license rule reads: a required
 * string list of licenses and a required boolean that negates the check. The keys are shared
 * constants so the rule reads exactly the ids declared here.
 */
package com.telralix.nexus.procurement.rules.license;

import com.telralix.nexus.procurement.rules.AbstractRuleType;
import com.telralix.nexus.procurement.rules.ProcurementRulePropertyDescriptor;
import com.telralix.nexus.procurement.rules.PropertyType;

public class LicenseRuleType
    extends AbstractRuleType
{

    public static final String TYPE = "license";
    
    /**
     * Property id under which LicenseProcurementRule looks up the license list handed to the
     * checker.
     */
    public static final String LICENSES_KEY = "licenses";
    
    /**
     * Property id read as a boolean; anything other than "true" in any case counts as not negated.
     */
    public static final String NEGATED_KEY = "negated";

    public LicenseRuleType()
    {
        ProcurementRulePropertyDescriptor licenseTypeProperty = new ProcurementRulePropertyDescriptor();
        licenseTypeProperty.setId( LICENSES_KEY );
        licenseTypeProperty.setName( "Licenses" );
        licenseTypeProperty.setRequired( true );
        licenseTypeProperty.setType( PropertyType.STRING );
        licenseTypeProperty.setHelpText( "Comma seperated list of licenses. ex: LGPL, ASF, Mozilla" );
        addPropertyDescriptor( licenseTypeProperty );
        
        ProcurementRulePropertyDescriptor negatedProperty = new ProcurementRulePropertyDescriptor();
        negatedProperty.setId( NEGATED_KEY );
        negatedProperty.setName( "Negate" );
        negatedProperty.setRequired( true );
        negatedProperty.setType( PropertyType.BOOLEAN );
        negatedProperty.setHelpText( "If checked, a \"has not license\" check is performed, otherwise \"has license\" is performed." );
        addPropertyDescriptor( negatedProperty );
    }

    @Override
    public String getType()
    {
        // Kept equal to TYPE, which LicenseRuleProvider compares against when creating rules.
        return "license";
    }

    @Override
    public String getDescription()
    {
        return "License Procurement Rule based on a GAV and licenses.";
    }

    @Override
    public String getName()
    {
        return "License Rule";
    }

}
