/*
 * Stand-in for the host's metrics instrumentation: the @Gauge and @CachedGauge methods of each bean made are
 * registered as gauges of the metric registry (a name already taken keeps its first gauge).
 */
package org.sonatype.nexus.internal.metrics;

import java.lang.reflect.Method;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

@Component
public class GaugeRegistrar
    implements BeanPostProcessor
{
  private static final Logger log = LoggerFactory.getLogger(GaugeRegistrar.class);

  private final ObjectProvider<MetricRegistry> registry;

  public GaugeRegistrar(final ObjectProvider<MetricRegistry> registry) {
    this.registry = registry;
  }

  @Override
  public Object postProcessAfterInitialization(final Object bean, final String beanName) {
    Class<?> type = ClassUtils.getUserClass(bean);
    ReflectionUtils.doWithMethods(type, method -> {
      com.codahale.metrics.annotation.Gauge gauge = method.getAnnotation(com.codahale.metrics.annotation.Gauge.class);
      com.codahale.metrics.annotation.CachedGauge cached =
          method.getAnnotation(com.codahale.metrics.annotation.CachedGauge.class);
      if (gauge != null) {
        register(name(type, method, gauge.name(), gauge.absolute()), () -> invoke(bean, method));
      }
      else if (cached != null) {
        register(name(type, method, cached.name(), cached.absolute()),
            new CachedGauge<Object>(cached.timeout(), cached.timeoutUnit())
            {
              @Override
              protected Object loadValue() {
                return invoke(bean, method);
              }
            });
      }
    }, method -> method.getParameterCount() == 0 && !method.isBridge());
    return bean;
  }

  private static String name(final Class<?> type, final Method method, final String name, final boolean absolute) {
    String given = name.isEmpty() ? method.getName() : name;
    return absolute ? given : MetricRegistry.name(type, given);
  }

  private void register(final String name, final Gauge<?> gauge) {
    try {
      registry.getObject().register(name, gauge);
    }
    catch (IllegalArgumentException e) {
      log.debug("Gauge {} is registered already", name);
    }
  }

  private static Object invoke(final Object bean, final Method method) {
    ReflectionUtils.makeAccessible(method);
    return ReflectionUtils.invokeMethod(method, bean);
  }
}
