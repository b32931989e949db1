/*
 * Stand-in for the host's dependency injection: a javax.inject.Provider<T> is injected like a jakarta one, a
 * provider that looks the T up when asked (Spring 6 knows the jakarta one only).
 */
package org.sonatype.nexus.bootstrap;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.ContextAnnotationAutowireCandidateResolver;
import org.springframework.stereotype.Component;

@Component
public class JavaxProviderInjection
    implements BeanFactoryPostProcessor
{
  @Override
  public void postProcessBeanFactory(final ConfigurableListableBeanFactory beanFactory) {
    if (beanFactory instanceof DefaultListableBeanFactory factory) {
      factory.setAutowireCandidateResolver(new ContextAnnotationAutowireCandidateResolver()
      {
        @Override
        public Object getLazyResolutionProxyIfNecessary(final DependencyDescriptor descriptor, final String beanName) {
          if (descriptor.getDependencyType() == javax.inject.Provider.class) {
            DependencyDescriptor provided = new DependencyDescriptor(descriptor);
            provided.increaseNestingLevel();
            return (javax.inject.Provider<Object>) () -> factory.doResolveDependency(provided, beanName, null, null);
          }
          return super.getLazyResolutionProxyIfNecessary(descriptor, beanName);
        }
      });
    }
  }
}
