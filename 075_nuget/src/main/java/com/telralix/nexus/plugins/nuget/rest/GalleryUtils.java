/*
 * Turns the results and failures of the NuGet REST resources into Restlet representations.
 * throwResourceException maps any exception to a ResourceException with an HTTP status and always
 * throws. xmlErrorMessage and htmlErrorMessage call it, catch what it throws, set the status on
 * the response unless the caller asked for forceSuccess, and wrap the message as an OData error or
 * as an HTML page. The text, html and xml factories wrap strings as UTF-8 bodies of the matching
 * media type, and file wraps a stored item as a downloadable body named after the item.
 */
package com.telralix.nexus.plugins.nuget.rest;

import com.google.common.base.Strings;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;

import java.io.IOException;

import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.slf4j.Logger;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.IllegalRequestException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchResourceStoreException;
import org.sonatype.nexus.proxy.RepositoryNotAvailableException;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.rest.AbstractResourceStoreContentPlexusResource;
import org.sonatype.nexus.rest.NoSuchRepositoryAccessException;
import org.sonatype.nexus.rest.StorageFileItemRepresentation;

/**
 * Helpers that build REST representations and map exceptions to response statuses.
 */
public final class GalleryUtils
{
    /**
     * Exceptions result in an OData XML error message; the mapped status is set on the response unless the
     * 'forceSuccess' parameter is true.
     *
     * @param request Request to examine.
     * @param rsp     Response to populate.
     * @param log     Logger for all actions.
     * @param e       Thrown exception.
     * @return ODATA representation of the exception.
     */
    public static Object xmlErrorMessage(final Request request, final Response rsp, final Logger log, final Exception e)
    {
        // Stays null when forceSuccess is requested, which makes the OData body below report code
        // 200.
        Status status = null;
        String error = "unknown";

        // throwResourceException throws on every path, so the catch block below always runs.
        try {
            throwResourceException(request, rsp, log, e);
        }
        catch (final ResourceException found) {
            final Reference reference = request.getResourceRef();
            log.debug("Error handling: " + reference, e);

            // With ?forceSuccess=true the response status is left untouched; a missing value or
            // any other value parses as false, so the mapped status is set, e.g. 404 for
            // ItemNotFoundException.
            if (!Boolean.parseBoolean(reference.getQueryAsForm().getFirstValue("forceSuccess"))) {
                status = found.getStatus();
                rsp.setStatus(status);
            }

            // A null message becomes the empty string, so the contains check cannot throw a
            // NullPointerException.
            error = Strings.nullToEmpty(found.getMessage());
            // Any message containing "SQL" is replaced as a whole by a fixed text, so query
            // details from the storage layer do not reach the client.
            if (error.contains("SQL")) {
                // if exception message is SQL error, ensure we sanitize it
                error = "Bad Request - Error in query syntax.";
            }
        }

        // The code in the body matches the status set on the response, or is 200 when forceSuccess
        // suppressed it.
        return ODataUtils.error(null != status ? status.getCode() : 200, error);
    }

    /**
     * Exceptions result in an HTML error message; the mapped status is set on the response unless the
     * 'forceSuccess' parameter is true.
     *
     * @param request Request to examine.
     * @param rsp     Response to populate.
     * @param log     Logger for all actions.
     * @param e       Thrown exception.
     * @return HTML representation of the exception.
     */
    public static Object htmlErrorMessage(final Request request, final Response rsp, final Logger log, final Exception e)
    {
        String error = "unknown";

        try {
            throwResourceException(request, rsp, log, e);
        }
        catch (final ResourceException found) {
            final Reference reference = request.getResourceRef();
            log.debug("Error handling: " + reference, e);

            if (!Boolean.parseBoolean(reference.getQueryAsForm().getFirstValue("forceSuccess"))) {
                rsp.setStatus(found.getStatus());
            }

            // Unlike the XML variant, the message may stay null here; String.valueOf below turns
            // it into the text "null" before escaping.
            error = found.getMessage();
        }

        // Escaping stops characters in the exception message from being read as markup inside the
        // error element.
        return html("<html><body><error>" + escapeHtml(String.valueOf(error)) + "</error></body></html>");
    }

    /**
     * Replaces each of <, >, &, " and ' with its entity and copies every other character
     * unchanged; for example "x>1" becomes "x&gt;1".
     */
    private static String escapeHtml(final String text) {
        final StringBuilder buf = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Never returns normally; the Object return type lets callers write return
     * throwResourceException(...) in a catch block that must yield a value. Branches are tested
     * top to bottom, and the first instanceof match decides the status.
     */
    public static Object throwResourceException(final Request request, final Response rsp, final Logger log,
            final Exception e) throws ResourceException
    {
        // An existing ResourceException is rethrown unchanged and keeps its own status, such as
        // the 400 raised for missing query parameters.
        if (e instanceof ResourceException) {
            throw (ResourceException) e;
        }

        else if (e instanceof RepositoryNotAvailableException) {
            throw new ResourceException(Status.SERVER_ERROR_SERVICE_UNAVAILABLE, e.getMessage());
        }

        else if (e instanceof IllegalArgumentException) {
            log.info("Illegal argument: {}", e.getMessage());

            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
        }

        else if (e instanceof IllegalRequestException) {
            log.info("Illegal request: {}", e.getMessage());

            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
        }

        else if (e instanceof IllegalOperationException) {
            log.info("Illegal operation: {}", e.getMessage());

            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
        }

        else if (e instanceof StorageException) {
            log.warn("I/O problem!", e);

            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
        }

        else if (e instanceof UnsupportedStorageOperationException) {
            throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN, e.getMessage());
        }

        else if (e instanceof NoSuchRepositoryAccessException) {
            // challengeIfNeeded may set the response status, and the thrown exception copies
            // whatever status the response holds after that call rather than a fixed code.
            AbstractResourceStoreContentPlexusResource.challengeIfNeeded(request, rsp,
                    new AccessDeniedException(e.getMessage()));

            throw new ResourceException(rsp.getStatus());
        }

        else if (e instanceof NoSuchResourceStoreException) {
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, e.getMessage());
        }

        else if (e instanceof ItemNotFoundException) {
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, e.getMessage());
        }

        else if (e instanceof AccessDeniedException) {
            AbstractResourceStoreContentPlexusResource.challengeIfNeeded(request, rsp, (AccessDeniedException) e);

            throw new ResourceException(rsp.getStatus());
        }

        else if (e instanceof LicensingException) {
            throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage());
        }

        else if (e instanceof XmlPullParserException) {
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
        }

        else if (e instanceof IOException) {
            log.warn("I/O error!", e);

            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
        }

        else {
            // Anything not matched above is logged at warn level with its stack trace and reported
            // as 500.
            log.warn(null != e.getMessage() ? e.getMessage() : "Unknown problem", e);

            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
        }
    }

    public static Representation text(final String text) {
        return new StringRepresentation(text, MediaType.TEXT_PLAIN, null, CharacterSet.UTF_8);
    }

    public static Representation html(final String html) {
        return new StringRepresentation(html, MediaType.TEXT_HTML, null, CharacterSet.UTF_8);
    }

    public static Representation xml(final String xml) {
        return new StringRepresentation(xml, MediaType.APPLICATION_XML, null, CharacterSet.UTF_8);
    }

    public static Representation file(final StorageFileItem file) {
        final Representation result = new StorageFileItemRepresentation(file);
        // The download flag and the item's name let clients save the body as a file with that
        // name.
        result.setDownloadable(true);
        result.setDownloadName(file.getName());
        return result;
    }
}
