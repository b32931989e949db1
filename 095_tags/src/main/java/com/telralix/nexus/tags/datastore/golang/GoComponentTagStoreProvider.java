package com.telralix.nexus.tags.datastore.golang;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Qualifier value tells this provider apart from the other format providers.
 */
@Qualifier("go")
public class GoComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<GoComponentTagDAO>
{}
