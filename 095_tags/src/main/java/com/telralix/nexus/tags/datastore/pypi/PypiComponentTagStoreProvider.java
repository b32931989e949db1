package com.telralix.nexus.tags.datastore.pypi;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Qualifier value tells this provider apart from the other format providers.
 */
@Qualifier("pypi")
public class PypiComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<PypiComponentTagDAO>
{
}
