/*
 * AspectJ around-closure for delete: run calls delete_aroundBody6 with the store, the id string
 * and the JoinPoint from the captured state, and returns null because delete returns nothing.
 */
package com.telralix.nexus.saml.persist.internal;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SamlConfigurationStoreImpl$AjcClosure7 extends AroundClosure
{

    public SamlConfigurationStoreImpl$AjcClosure7(Object os[])
    {
        super(os);
    }

    public Object run(Object os[])
    {
        Object state[] = (Object[])super.state;
        SamlConfigurationStoreImpl.delete_aroundBody6((SamlConfigurationStoreImpl)state[0], (String)state[1], (JoinPoint)state[2]);
        return null;
    }
}
