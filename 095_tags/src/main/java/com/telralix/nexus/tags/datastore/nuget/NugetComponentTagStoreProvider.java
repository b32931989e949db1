package com.telralix.nexus.tags.datastore.nuget;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Qualifier value tells this provider apart from the other format providers.
 */
@Qualifier("nuget")
public class NugetComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<NugetComponentTagDAO>
{

}
