/*
 * Spring component qualified "cocoapods" that binds ComponentTagConfigurationSupport to the
 * cocoapods DAO and adds no behaviour of its own.
 */
package com.telralix.nexus.tags.datastore.cocoapods;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("cocoapods")
public class CocoapodsComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<CocoapodsComponentTagDAO>
{
}
