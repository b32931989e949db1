/*
 * Stand-in for the host's content store registration: a subclass names a store type of one DAO (for example
 * SomeStore<FormatSomeDAO>, or a store fixed to its DAO type) and carries the format's name as @Qualifier; it
 * registers that store as a bean of the "nexus" content data store, for the format (see FormatStoreManager).
 */
package org.sonatype.nexus.repository.content.store;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AutowireCandidateQualifier;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;

import static com.google.common.base.Preconditions.checkState;

public abstract class ContentStoreBeanDefinitionRegistryPostProcessorSupport<STORE extends ContentStoreEventSupport<?>>
    implements BeanDefinitionRegistryPostProcessor
{
  public static final String CONTENT_STORE_NAME = "nexus";

  @Override
  public void postProcessBeanDefinitionRegistry(final BeanDefinitionRegistry registry) {
    Qualifier qualifier = AnnotationUtils.findAnnotation(getClass(), Qualifier.class);
    checkState(qualifier != null, "%s has no @Qualifier naming its format", getClass());
    ResolvableType store = ResolvableType.forClass(getClass())
        .as(ContentStoreBeanDefinitionRegistryPostProcessorSupport.class).getGeneric(0);
    Class<?> dao = store.getGeneric(0).resolve();
    if (dao == null) {
      // a store of a fixed DAO type (not itself generic) names it to its base
      dao = store.as(ContentStoreEventSupport.class).getGeneric(0).resolve();
    }
    checkState(store.resolve() != null && dao != null, "%s does not name its store and DAO", getClass());
    RootBeanDefinition definition = new RootBeanDefinition(store.resolve());
    definition.getConstructorArgumentValues().addIndexedArgumentValue(1, CONTENT_STORE_NAME);
    definition.getConstructorArgumentValues().addIndexedArgumentValue(2, dao);
    definition.getPropertyValues().add("format", qualifier.value());
    definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
    definition.addQualifier(new AutowireCandidateQualifier(Qualifier.class, qualifier.value()));
    registry.registerBeanDefinition(qualifier.value() + dao.getSimpleName() + "Store", definition);
  }

  @Override
  public void postProcessBeanFactory(final ConfigurableListableBeanFactory beanFactory) {
  }
}
