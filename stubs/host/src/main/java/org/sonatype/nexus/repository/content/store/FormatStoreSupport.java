/*
 * Stand-in for the host's format store support: a subclass names a format's five DAO types and carries the
 * format's name as @Qualifier; it registers that format's FormatStoreManager bean under the same qualifier.
 */
package org.sonatype.nexus.repository.content.store;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AutowireCandidateQualifier;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.annotation.AnnotationUtils;

import static com.google.common.base.Preconditions.checkState;

public abstract class FormatStoreSupport<CONTENT_REPOSITORY_DAO extends ContentRepositoryDAO,
    COMPONENT_DAO extends ComponentDAO,
    ASSET_DAO extends AssetDAO,
    ASSET_BLOB_DAO extends AssetBlobDAO,
    BROWSE_NODE_DAO extends BrowseNodeDAO>
    implements BeanDefinitionRegistryPostProcessor
{
  @Override
  public void postProcessBeanDefinitionRegistry(final BeanDefinitionRegistry registry) {
    Qualifier qualifier = AnnotationUtils.findAnnotation(getClass(), Qualifier.class);
    checkState(qualifier != null, "%s has no @Qualifier naming its format", getClass());
    Class<?>[] daos = GenericTypeResolver.resolveTypeArguments(getClass(), FormatStoreSupport.class);
    checkState(daos != null, "%s does not name its DAO types", getClass());
    RootBeanDefinition definition = new RootBeanDefinition(FormatStoreManager.class);
    definition.getConstructorArgumentValues().addIndexedArgumentValue(0, qualifier.value());
    for (int i = 0; i < daos.length; i++) {
      definition.getConstructorArgumentValues().addIndexedArgumentValue(i + 1, daos[i]);
    }
    definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
    definition.addQualifier(new AutowireCandidateQualifier(Qualifier.class, qualifier.value()));
    registry.registerBeanDefinition(qualifier.value() + "FormatStoreManager", definition);
  }

  @Override
  public void postProcessBeanFactory(final ConfigurableListableBeanFactory beanFactory) {
  }
}
