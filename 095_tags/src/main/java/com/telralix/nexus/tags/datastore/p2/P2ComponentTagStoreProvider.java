package com.telralix.nexus.tags.datastore.p2;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Qualifier value tells this provider apart from the other format providers.
 */
@Qualifier("p2")
public class P2ComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<P2ComponentTagDAO>
{
}
