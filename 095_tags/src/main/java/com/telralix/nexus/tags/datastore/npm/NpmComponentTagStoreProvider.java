package com.telralix.nexus.tags.datastore.npm;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Qualifier value tells this provider apart from the other format providers.
 */
@Qualifier("npm")
public class NpmComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<NpmComponentTagDAO>
{
}
