/*
 * Registers a Spring component qualified "rubygems" that ties the shared component tag
 * configuration support to RubygemsComponentTagDAO. All of its behaviour comes from
 * ComponentTagConfigurationSupport.
 */
package com.telralix.nexus.tags.datastore.rubygems;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("rubygems")
public class RubygemsComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<RubygemsComponentTagDAO>
{
  // no additional operations
}
