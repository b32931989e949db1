/*
 * Registers a Spring component qualified "terraform" that ties the shared component tag
 * configuration support to TerraformComponentTagDAO. All behaviour comes from
 * ComponentTagConfigurationSupport.
 */
package com.telralix.nexus.tags.datastore.terraform;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("terraform")
public class TerraformComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<TerraformComponentTagDAO>
{
  // no additional operations
}
