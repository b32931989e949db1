/*
 * Supplies a static security definition to the security framework by pointing its base class at a
 * classpath XML resource, provided as one injected singleton.
 */
package com.telralix.nexus.index.rest.publisher.security;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

@Named
@Singleton
public class CustomMetadataSecurityResource extends AbstractStaticSecurityResource implements StaticSecurityResource
{
    @Override
    protected String getResourcePath()
    {
        return "/META-INF/nexus-custom-metadata-plugin-security.xml"; //$NON-NLS-1$
    }
}
