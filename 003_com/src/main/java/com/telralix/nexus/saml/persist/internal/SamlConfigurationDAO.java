/*
 * Singleton data access for SamlConfigurationData, adding nothing to the inherited operations.
 */
package com.telralix.nexus.saml.persist.internal;

import org.sonatype.nexus.datastore.api.SingletonDataAccess;

public interface SamlConfigurationDAO
    extends SingletonDataAccess<SamlConfigurationData>
{
}
