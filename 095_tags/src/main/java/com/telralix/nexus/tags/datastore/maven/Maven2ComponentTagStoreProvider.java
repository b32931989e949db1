/*
 * Spring component qualified as "maven2" that binds the shared ComponentTagConfigurationSupport to
 * Maven2ComponentTagDAO and adds no members of its own.
 */
package com.telralix.nexus.tags.datastore.maven;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("maven2")
public class Maven2ComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<Maven2ComponentTagDAO>
{}
