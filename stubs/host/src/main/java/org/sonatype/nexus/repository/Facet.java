/*
 * Stand-in for the host's facet API: a part of a repository, attached by its recipe, then validated, initialised
 * and started with the repository; an interface marked Exposed is how other parts look the facet up.
 */
package org.sonatype.nexus.repository;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.sonatype.nexus.repository.config.Configuration;

public interface Facet
{
  void attach(Repository repository) throws Exception;

  void validate(Configuration configuration) throws Exception;

  void init() throws Exception;

  void start() throws Exception;

  void stop() throws Exception;

  void destroy() throws Exception;

  @Documented
  @Inherited
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface Exposed
  {
  }
}
