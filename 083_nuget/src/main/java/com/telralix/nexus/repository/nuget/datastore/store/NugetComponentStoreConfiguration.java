package com.telralix.nexus.repository.nuget.datastore.store;

import org.sonatype.nexus.repository.content.store.ContentStoreBeanDefinitionRegistryPostProcessorSupport;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registers the NuGet component store of the content data store.
 */
@Component
@Qualifier("nuget")
public class NugetComponentStoreConfiguration
    extends ContentStoreBeanDefinitionRegistryPostProcessorSupport<NugetComponentStore>
{
}
