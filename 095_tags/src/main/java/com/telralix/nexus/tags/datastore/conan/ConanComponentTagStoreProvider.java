/*
 * Spring component qualified "conan" that binds ComponentTagConfigurationSupport to the conan DAO
 * and adds no behaviour of its own.
 */
package com.telralix.nexus.tags.datastore.conan;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("conan")
public class ConanComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<ConanComponentTagDAO>
{
}
