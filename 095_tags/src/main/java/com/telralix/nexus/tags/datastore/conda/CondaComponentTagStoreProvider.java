package com.telralix.nexus.tags.datastore.conda;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Component tag store provider bound to the "conda" qualifier.
 */
@Qualifier("conda")
public class CondaComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<CondaComponentTagDAO>
{
}
