/*
 * Turns five tag-service exceptions into HTTP answers. Each nested class extends
 * ExceptionMapperSupport for one exception type and hands the exception to the shared response
 * helper, so the classes differ only in status: NOT_FOUND for a missing tag or missing components,
 * BAD_REQUEST for a duplicate tag, a duplicate component tag or oversized attributes. Each mapper
 * is a Spring component and a JAX-RS provider, active only in the pro and cloud editions.
 */
package com.telralix.nexus.tags.api.internal;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Provider;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.service.ComponentTagAlreadyExistsException;
import com.telralix.nexus.tags.service.ComponentsNotFoundException;
import com.telralix.nexus.tags.service.TagAlreadyExistsException;
import com.telralix.nexus.tags.service.TagAttributesTooLargeException;
import com.telralix.nexus.tags.service.TagNotFoundException;

import org.sonatype.nexus.rest.ExceptionMapperSupport;
import org.springframework.stereotype.Component;

/**
 * Answers the tag service's failures as {@link TagsResourceDoc} tells: a tag or components not found 404, a tag
 * that exists or attributes too large 400; the body is the failure's message.
 */
public final class TagsExceptionMappers
{
  /**
   * Only holds the nested mappers and is never instantiated.
   */
  private TagsExceptionMappers() {
  }

  /**
   * Every mapper answers this way: the given status with the exception's message as a text/plain
   * body. The message text is what REST clients read, so changing an exception's message changes
   * the API answer.
   */
  private static Response response(final Status status, final Throwable exception) {
    return Response.status(status).entity(exception.getMessage()).type(MediaType.TEXT_PLAIN).build();
  }

  @ConditionalOnEdition(pro = true, cloud = true)
  @Component
  @Provider
  public static class TagNotFound
      extends ExceptionMapperSupport<TagNotFoundException>
  {
    /**
     * None of these mappers uses the id argument passed by ExceptionMapperSupport; only the status
     * varies.
     */
    @Override
    protected Response convert(final TagNotFoundException exception, final String id) {
      return response(Status.NOT_FOUND, exception);
    }
  }

  @ConditionalOnEdition(pro = true, cloud = true)
  @Component
  @Provider
  public static class ComponentsNotFound
      extends ExceptionMapperSupport<ComponentsNotFoundException>
  {
    @Override
    protected Response convert(final ComponentsNotFoundException exception, final String id) {
      // TagServiceImpl throws this from associate and disassociate when no search hit matched a
      // component.
      return response(Status.NOT_FOUND, exception);
    }
  }

  @ConditionalOnEdition(pro = true, cloud = true)
  @Component
  @Provider
  public static class TagAlreadyExists
      extends ExceptionMapperSupport<TagAlreadyExistsException>
  {
    @Override
    protected Response convert(final TagAlreadyExistsException exception, final String id) {
      // TagServiceImpl.create throws this when the name is already stored.
      return response(Status.BAD_REQUEST, exception);
    }
  }

  @ConditionalOnEdition(pro = true, cloud = true)
  @Component
  @Provider
  public static class ComponentTagAlreadyExists
      extends ExceptionMapperSupport<ComponentTagAlreadyExistsException>
  {
    @Override
    protected Response convert(final ComponentTagAlreadyExistsException exception, final String id) {
      // Reported as a client error, like a duplicate tag.
      return response(Status.BAD_REQUEST, exception);
    }
  }

  @ConditionalOnEdition(pro = true, cloud = true)
  @Component
  @Provider
  public static class TagAttributesTooLarge
      extends ExceptionMapperSupport<TagAttributesTooLargeException>
  {
    @Override
    protected Response convert(final TagAttributesTooLargeException exception, final String id) {
      // TagServiceImpl throws this when the attributes' JSON is larger than its size limit.
      return response(Status.BAD_REQUEST, exception);
    }
  }
}
