/*
 * Spring component qualified "composer" that binds ComponentTagConfigurationSupport to the
 * composer DAO and adds no behaviour of its own.
 */
package com.telralix.nexus.tags.datastore.composer;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("composer")
public class ComposerComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<ComposerComponentTagDAO>
{
}
