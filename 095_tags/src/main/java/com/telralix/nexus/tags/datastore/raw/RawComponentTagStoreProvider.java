/*
 * Registers a Spring component qualified "raw" that ties the shared component tag configuration
 * support to RawComponentTagDAO. All of its behaviour comes from ComponentTagConfigurationSupport.
 */
package com.telralix.nexus.tags.datastore.raw;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("raw")
public class RawComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<RawComponentTagDAO>
{
  // no additional operations
}
