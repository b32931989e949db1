/*
 * Stand-in for the REST documentation annotation the older host's Restlet resources carry (the
 * served enunciate-core-annotations jar has no such type): the parameters and payloads of a
 * resource method, for generated API documentation.
 */
package org.codehaus.enunciate.contract.jaxrs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResourceMethodSignature
{
  PathParam[] pathParams() default {};

  QueryParam[] queryParams() default {};

  Class<?> input() default Object.class;

  Class<?> output() default Object.class;
}
