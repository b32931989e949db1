/*
 * Spring component qualified "cargo" that binds ComponentTagConfigurationSupport to the cargo DAO
 * and adds no behaviour of its own.
 */
package com.telralix.nexus.tags.datastore.cargo;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("cargo")
public class CargoComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<CargoComponentTagDAO>
{
}
