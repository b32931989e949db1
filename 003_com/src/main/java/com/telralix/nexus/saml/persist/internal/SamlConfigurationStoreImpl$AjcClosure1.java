/*
 * AspectJ around-closure that lets the transactional advice on load run the real body: run unpacks
 * the state captured at construction and calls load_aroundBody0 with it.
 */
package com.telralix.nexus.saml.persist.internal;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SamlConfigurationStoreImpl$AjcClosure1 extends AroundClosure
{

    public SamlConfigurationStoreImpl$AjcClosure1(Object os[])
    {
        super(os);
    }

    public Object run(Object os[])
    {
        Object state[] = (Object[])super.state;
        // The state array holds the store at index 0 and the JoinPoint at index 1. The os argument
        // to run is ignored.
        return SamlConfigurationStoreImpl.load_aroundBody0((SamlConfigurationStoreImpl)state[0], (JoinPoint)state[1]);
    }
}
