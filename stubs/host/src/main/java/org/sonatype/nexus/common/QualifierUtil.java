/*
 * Stand-in for the host's qualifier helper: keys beans by their qualifier (@Named or @Qualifier value, else
 * the bean class's simple name; a format store manager by its format).
 */
package org.sonatype.nexus.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;

public final class QualifierUtil
{
  private QualifierUtil() {
  }

  public static <T> Map<String, T> buildQualifierBeanMap(final List<T> beans) {
    Map<String, T> map = new LinkedHashMap<>();
    for (T bean : beans) {
      // a format store manager is registered per format, under the format's name
      map.put(bean instanceof FormatStoreManager manager ? manager.getFormat() : qualifier(ClassUtils.getUserClass(bean)),
          bean);
    }
    return map;
  }

  /**
   * The qualifier (Spring {@code @Qualifier} or {@code @Named}) the bean's class declares, if any.
   */
  public static Optional<String> value(final Object bean) {
    return Optional.ofNullable(declared(ClassUtils.getUserClass(bean)));
  }

  private static String qualifier(final Class<?> type) {
    String declared = declared(type);
    return declared != null ? declared : type.getSimpleName();
  }

  private static String declared(final Class<?> type) {
    jakarta.inject.Named jakartaNamed = AnnotatedElementUtils.findMergedAnnotation(type, jakarta.inject.Named.class);
    if (jakartaNamed != null) {
      return jakartaNamed.value();
    }
    javax.inject.Named javaxNamed = AnnotatedElementUtils.findMergedAnnotation(type, javax.inject.Named.class);
    if (javaxNamed != null) {
      return javaxNamed.value();
    }
    Qualifier qualifier = AnnotatedElementUtils.findMergedAnnotation(type, Qualifier.class);
    return qualifier != null ? qualifier.value() : null;
  }
}
