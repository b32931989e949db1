/*
 * Stand-in for the host's REST API: base of exception mappers; each mapped failure gets an id, logged with it.
 */
package org.sonatype.nexus.rest;

import java.util.UUID;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExceptionMapperSupport<E extends Throwable>
    implements ExceptionMapper<E>
{
  protected final Logger log = LoggerFactory.getLogger(getClass());

  @Override
  public Response toResponse(final E exception) {
    String id = UUID.randomUUID().toString();
    log.warn("(ID {}) Response: {}", id, exception.toString(), exception);
    return convert(exception, id);
  }

  protected abstract Response convert(E exception, String id);
}
