/*
 * Registers a Spring component qualified "yum" that ties the shared component tag configuration
 * support to YumComponentTagDAO. All behaviour comes from ComponentTagConfigurationSupport.
 */
package com.telralix.nexus.tags.datastore.yum;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("yum")
public class YumComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<YumComponentTagDAO>
{
  // no additional operations
}
