/*
 * Spring component qualified "apt" that binds ComponentTagConfigurationSupport to the apt DAO and
 * adds no behaviour of its own.
 */
package com.telralix.nexus.tags.datastore.apt;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("apt")
public class AptComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<AptComponentTagDAO>
{
}
