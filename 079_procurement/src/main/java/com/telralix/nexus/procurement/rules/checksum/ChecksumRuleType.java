/*
 * Describes the checksum rule type for display and lookup; its constructor adds no property
 * descriptors.
 */
package com.telralix.nexus.procurement.rules.checksum;

import com.telralix.nexus.procurement.rules.AbstractRuleType;

public class ChecksumRuleType
    extends AbstractRuleType
{

    public static final String TYPE = "checksum";

    public ChecksumRuleType()
    {

    }

    @Override
    public String getType()
    {
        // Kept equal to TYPE, which ChecksumRuleProvider compares against this value when creating
        // rules.
        return "checksum";
    }

    @Override
    public String getDescription()
    {
        return "Checksum Procurement Rule based on a GAV and valid checksums.";
    }

    @Override
    public String getName()
    {
        return "Checksum Rule";
    }
}
