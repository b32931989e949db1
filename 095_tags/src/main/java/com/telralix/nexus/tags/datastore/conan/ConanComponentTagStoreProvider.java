package com.telralix.nexus.tags.datastore.conan;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Component tag store provider bound to the "conan" qualifier.
 */
@Qualifier("conan")
public class ConanComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<ConanComponentTagDAO>
{
}
