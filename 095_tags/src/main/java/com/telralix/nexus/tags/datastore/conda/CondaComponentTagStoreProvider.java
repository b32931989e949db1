/*
 * Spring component qualified "conda" that binds ComponentTagConfigurationSupport to the conda DAO
 * and adds no behaviour of its own.
 */
package com.telralix.nexus.tags.datastore.conda;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("conda")
public class CondaComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<CondaComponentTagDAO>
{
}
