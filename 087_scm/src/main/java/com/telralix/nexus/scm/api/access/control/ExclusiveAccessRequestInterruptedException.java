/*
 * Unchecked exception thrown when a thread waiting for API access is interrupted.
 */
package com.telralix.nexus.scm.api.access.control;

public class ExclusiveAccessRequestInterruptedException extends RuntimeException
{
    public ExclusiveAccessRequestInterruptedException(final String message) {
        super(message);
    }
}
