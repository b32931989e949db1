/*
 * Keeps the property descriptors that subclasses register, exposed read-only in registration
 * order.
 */
package com.telralix.nexus.procurement.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractRuleType
    implements RuleType
{

    private List<ProcurementRulePropertyDescriptor> propertyDescriptors = new ArrayList<ProcurementRulePropertyDescriptor>();
    
    protected void addPropertyDescriptor( ProcurementRulePropertyDescriptor propertyDescriptor )
    {
        propertyDescriptors.add( propertyDescriptor );
    }
    
    @Override
    public List<ProcurementRulePropertyDescriptor> getPropertyDescriptors()
    {
        // The view is live, so descriptors added later still appear.
        return Collections.unmodifiableList( propertyDescriptors );
    }

}
