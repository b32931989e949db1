package com.telralix.nexus.tags.datastore.apt;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Component tag store provider bound to the "apt" qualifier.
 */
@Qualifier("apt")
public class AptComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<AptComponentTagDAO>
{
}
