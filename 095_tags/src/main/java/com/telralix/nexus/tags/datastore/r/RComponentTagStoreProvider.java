/*
 * Registers a Spring component qualified "r" that ties the shared component tag configuration
 * support to RComponentTagDAO. All of its behaviour comes from ComponentTagConfigurationSupport.
 */
package com.telralix.nexus.tags.datastore.r;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("r")
public class RComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<RComponentTagDAO>
{
  // no additional operations
}
