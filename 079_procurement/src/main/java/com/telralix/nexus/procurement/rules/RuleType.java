package com.telralix.nexus.procurement.rules;

import java.util.List;

/**
 * A descriptor of a {@link ProcurementRule}'s type.
 * 
 *
 */
public interface RuleType
{

    /**
     * @return A unique identifier for this type.
     */
    public String getType();

    /**
     * @return A short human readable name suitable for UI display.
     */
    public String getName();

    /**
     * @return A short human readible description suitable for UI display.
     */
    public String getDescription();

    /**
     * @return A list of {@link ProcurementRulePropertyDescriptor}'s configurable for this type.
     */
    public List<ProcurementRulePropertyDescriptor> getPropertyDescriptors();
}
