/*
 * AspectJ around-closure for update: run calls update_aroundBody4 with the store, configuration
 * and JoinPoint taken from the captured state array, in that order, and returns null for the void
 * body.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SamlConfigurationStoreImpl$AjcClosure5 extends AroundClosure
{

    public SamlConfigurationStoreImpl$AjcClosure5(Object os[])
    {
        super(os);
    }

    public Object run(Object os[])
    {
        Object state[] = (Object[])super.state;
        SamlConfigurationStoreImpl.update_aroundBody4((SamlConfigurationStoreImpl)state[0], (SamlConfiguration)state[1], (JoinPoint)state[2]);
        return null;
    }
}
