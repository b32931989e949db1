/*
 * Builds a configured step for a type name: it fetches the Step bean whose Qualifier value equals
 * the type, then passes the config to Step.configure before returning it. The step classes in this
 * module are declared with prototype scope, so for them each call yields a fresh instance with its
 * own state.
 */
package com.telralix.nexus.migration.plan;

import java.util.Map;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Creates plan steps by type: a new instance of the prototype {@link Step} bean qualified with the type name.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class StepManager
    extends ComponentSupport
{
  private final BeanFactory beanFactory;

  @Inject
  public StepManager(final BeanFactory beanFactory) {
    this.beanFactory = checkNotNull(beanFactory);
  }

  public Step createStep(final String type, final Map<String, Object> config) {
    // A type with no matching Step bean makes the bean lookup throw, so no step is returned.
    Step step = BeanFactoryAnnotationUtils.qualifiedBeanOfType(beanFactory, Step.class, type);
    step.configure(config);
    return step;
  }
}
