/*
 * Spring component qualified as "p2" that binds the shared ComponentTagConfigurationSupport to
 * P2ComponentTagDAO and adds no members of its own.
 */
package com.telralix.nexus.tags.datastore.p2;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("p2")
public class P2ComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<P2ComponentTagDAO>
{
}
