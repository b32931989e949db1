/*
 * Defines the exception staging resources throw to return an HTTP status together with a
 * structured error body. The static factories turn plain message strings into an ErrorResponse,
 * one ErrorMessage per string, each with id "*". withMessage and withCause both delegate to
 * withCauseAndMessage.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.api.dto.StagingRuleFailuresDTO;

import org.restlet.data.Status;
import org.sonatype.plexus.rest.resource.PlexusResourceException;
import org.sonatype.plexus.rest.resource.error.ErrorMessage;
import org.sonatype.plexus.rest.resource.error.ErrorResponse;

public class StagingResourceException
    extends PlexusResourceException
{
    private static final long serialVersionUID = -7816011291934286720L;

    public StagingResourceException( final Status status, final ErrorResponse errorResponse )
    {
        super( status, errorResponse );
    }

    public StagingResourceException( final Status status, final Throwable cause, final ErrorResponse errorResponse )
    {
        super(status, cause, errorResponse );
    }

    /**
     * Passes a rule-failures DTO up as the error body, so rule violations can be returned in place
     * of plain messages.
     */
    public StagingResourceException( final Status status, final Throwable cause, StagingRuleFailuresDTO errorResponse )
    {
        super(status, cause, errorResponse );
    }

    public static StagingResourceException withMessage( final Status status, final String... messages )
    {
        return withCauseAndMessage( status, null, messages );
    }

    public static StagingResourceException withCauseAndMessage( final Status status, final Throwable cause, final String... messages )
    {
        // With no messages the response carries an empty error list. For example,
        // withMessage(status, "a", "b") yields two entries, both with id "*".
        ErrorResponse errResponse = new ErrorResponse();
        for(String message: messages)
        {
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.setId("*");
            errorMessage.setMsg( message );
            errResponse.addError( errorMessage );
        }
        return new StagingResourceException( status, cause, errResponse );
    }

    public static StagingResourceException withCause( final Status status, final Throwable cause )
    {
        // Uses the cause's own message as the only entry, so a null cause throws
        // NullPointerException here, and a cause without a message gives one entry with a null
        // text.
        return withCauseAndMessage( status, cause, cause.getMessage() );
    }
}
