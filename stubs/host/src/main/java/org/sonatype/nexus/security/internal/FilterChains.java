/*
 * Stand-in for the host's security filter chains: puts the filters each FilterChain bean names (beans with
 * @WebFilter(filterName)) on its path, after the login filter; Shiro path filters are told the path they serve.
 * A name no bean has is logged and skipped.
 */
package org.sonatype.nexus.security.internal;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.annotation.WebFilter;

import org.apache.shiro.web.filter.PathMatchingFilter;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.security.FilterChain;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

public final class FilterChains
{
  private static final Logger log = LoggerFactory.getLogger(FilterChains.class);

  private FilterChains() {
  }

  public static void install(final ServletContextHandler handler, final ApplicationContext context) {
    Map<String, Filter> byName = new HashMap<>();
    for (Filter filter : context.getBeansOfType(Filter.class).values()) {
      WebFilter webFilter = AnnotationUtils.findAnnotation(ClassUtils.getUserClass(filter), WebFilter.class);
      if (webFilter != null && !webFilter.filterName().isEmpty()) {
        byName.put(webFilter.filterName(), filter);
      }
    }
    for (FilterChain chain : context.getBeansOfType(FilterChain.class).values()) {
      for (String name : chain.getFilterNames()) {
        Filter filter = byName.get(name);
        if (filter == null) {
          log.warn("No filter {} for the chain of {}", name, chain.getPathPattern());
          continue;
        }
        if (filter instanceof PathMatchingFilter pathMatching) {
          pathMatching.processPathConfig(chain.getPathPattern(), null);
        }
        handler.addFilter(new FilterHolder(filter), chain.getPathPattern(), EnumSet.of(DispatcherType.REQUEST));
      }
    }
  }
}
