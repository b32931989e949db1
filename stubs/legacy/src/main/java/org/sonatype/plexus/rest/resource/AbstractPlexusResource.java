/*
 * Stand-in for the older host's REST layer: base of the Restlet resources.
 */
package org.sonatype.plexus.rest.resource;

import java.util.Arrays;
import java.util.List;

import com.thoughtworks.xstream.XStream;
import org.apache.commons.fileupload.FileItem;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPlexusResource
    implements PlexusResource
{
  private final Logger logger = LoggerFactory.getLogger(getClass());

  private boolean modifiable;

  /**
   * Nothing to add here; resources register the aliases of their payloads.
   */
  @Override
  public void configureXStream(final XStream xstream) {
  }

  protected Logger getLogger() {
    return logger;
  }

  private boolean readable = true;

  public boolean isReadable() {
    return readable;
  }

  public void setReadable(final boolean readable) {
    this.readable = readable;
  }

  public boolean isModifiable() {
    return modifiable;
  }

  public void setModifiable(final boolean modifiable) {
    this.modifiable = modifiable;
  }

  /**
   * The representations the resource answers in: XML and JSON.
   */
  public List<Variant> getVariants() {
    return Arrays.asList(new Variant(MediaType.APPLICATION_XML),
        new Variant(MediaType.APPLICATION_JSON));
  }

  /**
   * Whether the resource takes multipart uploads (handed to upload).
   */
  public boolean acceptsUpload() {
    return false;
  }

  /**
   * The empty payload object a call of the method reads its body into.
   */
  public Object getPayloadInstance(final Method method) {
    return getPayloadInstance();
  }

  public Object get(final Context context, final Request request,
                    final Response response, final Variant variant)
      throws ResourceException
  {
    throw notAllowed();
  }

  public Object post(final Context context, final Request request,
                     final Response response, final Object payload)
      throws ResourceException
  {
    throw notAllowed();
  }

  public Object put(final Context context, final Request request,
                    final Response response, final Object payload)
      throws ResourceException
  {
    throw notAllowed();
  }

  public void delete(final Context context, final Request request,
                     final Response response)
      throws ResourceException
  {
    throw notAllowed();
  }

  public Object upload(final Context context, final Request request,
                       final Response response,
                       final List<FileItem> files)
      throws ResourceException
  {
    throw notAllowed();
  }

  private static ResourceException notAllowed() {
    return new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
  }

  private boolean requireStrictChecking = true;

  /**
   * Whether the resource's permission is checked for the exact path only, or also for the paths
   * under it.
   */
  public boolean isRequireStrictChecking() {
    return requireStrictChecking;
  }

  public void setRequireStrictChecking(final boolean requireStrictChecking) {
    this.requireStrictChecking = requireStrictChecking;
  }
}
