/*
 * Registers a Spring component qualified "swift" that ties the shared component tag configuration
 * support to SwiftComponentTagDAO. All behaviour comes from the superclass.
 */
package com.telralix.nexus.tags.datastore.swift;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("swift")
public class SwiftComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<SwiftComponentTagDAO>
{
}
