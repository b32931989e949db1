/*
 * Stand-in for the host's feature flags: drops the beans whose class or package carries a flag that is off.
 */
package org.sonatype.nexus.common.app.internal;

import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.FeatureFlagGroup;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class FeatureFlagBeanFilter
    implements BeanDefinitionRegistryPostProcessor, EnvironmentAware
{
  private Environment environment;

  @Override
  public void setEnvironment(final Environment environment) {
    this.environment = environment;
  }

  @Override
  public void postProcessBeanDefinitionRegistry(final BeanDefinitionRegistry registry) {
    for (String name : registry.getBeanDefinitionNames()) {
      String type = registry.getBeanDefinition(name).getBeanClassName();
      if (type != null && ClassUtils.isPresent(type, getClass().getClassLoader())
          && !enabled(ClassUtils.resolveClassName(type, getClass().getClassLoader()))) {
        registry.removeBeanDefinition(name);
      }
    }
  }

  @Override
  public void postProcessBeanFactory(final ConfigurableListableBeanFactory beanFactory) {
  }

  private boolean enabled(final Class<?> type) {
    List<FeatureFlag> flags = new ArrayList<>();
    for (AnnotatedElement element : new AnnotatedElement[]{type, type.getPackage()}) {
      if (element == null) {
        continue;
      }
      FeatureFlag flag = element.getAnnotation(FeatureFlag.class);
      if (flag != null) {
        flags.add(flag);
      }
      FeatureFlagGroup group = element.getAnnotation(FeatureFlagGroup.class);
      if (group != null) {
        flags.addAll(List.of(group.value()));
      }
    }
    return flags.stream()
        .allMatch(flag -> environment.getProperty(flag.name(), Boolean.class, flag.enabledByDefault()));
  }
}
