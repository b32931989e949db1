/*
 * Maps a MissingBlobStoreException raised during a REST call to a 422 plain-text response carrying
 * the error id supplied by ExceptionMapperSupport and the exception message, so id abc with
 * message "no store x" gives "ERROR: (ID abc) no store x".
 */
package com.telralix.nexus.common.configuration.api;

import jakarta.inject.Singleton;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.sonatype.nexus.configuration.validation.MissingBlobStoreException;
import org.sonatype.nexus.rest.ExceptionMapperSupport;
import org.springframework.stereotype.Component;

import static java.lang.String.format;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN;
import static javax.ws.rs.core.Response.status;

@Component
@Singleton
@Provider
public class MissingBlobStoreExceptionMapper
    extends ExceptionMapperSupport<MissingBlobStoreException>
{
  private static final int UNPROCESSABLE_ENTITY = 422;

  @Override
  protected Response convert(MissingBlobStoreException exception, String id) {
    return status(UNPROCESSABLE_ENTITY)
        .entity(format("ERROR: (ID %s) %s", id, exception.getMessage()))
        .type(TEXT_PLAIN)
        .build();
  }
}
