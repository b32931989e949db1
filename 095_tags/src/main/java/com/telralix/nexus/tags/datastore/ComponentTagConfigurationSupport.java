/*
 * Generic base for configuration classes that register a ComponentTagStore bound to a specific
 * ComponentTagDAO type.
 */
package com.telralix.nexus.tags.datastore;

import org.sonatype.nexus.repository.content.store.ContentStoreBeanDefinitionRegistryPostProcessorSupport;

public abstract class ComponentTagConfigurationSupport<DAO extends ComponentTagDAO>
  extends ContentStoreBeanDefinitionRegistryPostProcessorSupport<ComponentTagStore<DAO>>
{
}
