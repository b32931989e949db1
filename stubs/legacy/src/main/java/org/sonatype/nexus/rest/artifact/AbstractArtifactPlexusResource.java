/*
 * Stand-in for the older host's REST layer: base of the resources that take Maven artifacts
 * uploaded as a multipart form (fields r, g, a, v, p, c, e and the file) and store them into a
 * Maven repository.
 */
package org.sonatype.nexus.rest.artifact;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.fileupload.FileItem;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.maven.ArtifactStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.nexus.rest.model.ArtifactCoordinate;

public abstract class AbstractArtifactPlexusResource
    extends AbstractNexusPlexusResource
{
  /**
   * Stores each uploaded file at the coordinates the form gives and answers with the coordinates of
   * the last one.
   */
  @Override
  public Object upload(final Context context, final Request request, final Response response,
                       final List<FileItem> files)
      throws ResourceException
  {
    Map<String, String> fields = new HashMap<>();
    ArtifactCoordinate coordinate = null;
    for (FileItem item : files) {
      if (item.isFormField()) {
        fields.put(item.getFieldName(), item.getString());
        continue;
      }
      ArtifactStoreRequest storeRequest = getResourceStoreRequest(request, true, false, fields.get("r"),
          fields.get("g"), fields.get("a"), fields.get("v"), fields.get("p"), fields.get("c"), fields.get("e"));
      try (InputStream in = item.getInputStream()) {
        storeRequest.getMavenRepository().storeItemWithChecksums(storeRequest, in, null);
      }
      catch (Exception e) {
        throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
      }
      Gav gav = storeRequest.getGav();
      coordinate = new ArtifactCoordinate();
      coordinate.setGroupId(gav.getGroupId());
      coordinate.setArtifactId(gav.getArtifactId());
      coordinate.setVersion(gav.getVersion());
      coordinate.setClassifier(gav.getClassifier());
      coordinate.setExtension(gav.getExtension());
      coordinate.setPackaging(fields.get("p"));
    }
    return coordinate;
  }

  /**
   * The request to store the artifact with the coordinates into the repository.
   */
  protected ArtifactStoreRequest getResourceStoreRequest(final Request request, final boolean localOnly,
                                                         final boolean remoteOnly, final String repositoryId,
                                                         final String g, final String a, final String v,
                                                         final String p, final String c, final String e)
      throws ResourceException
  {
    try {
      MavenRepository repository = getRepositoryRegistry().getRepositoryWithFacet(repositoryId, MavenRepository.class);
      Gav gav = new Gav(g, a, v, c, e != null ? e : p, null, null, null, false, null, false, null);
      return new ArtifactStoreRequest(repository, gav, localOnly, remoteOnly);
    }
    catch (NoSuchRepositoryException ex) {
      throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, ex);
    }
  }

  /**
   * An upload form reads its answer from an HTML page (the browser posts it into a frame): the page
   * tells the failure.
   */
  protected Object buildUploadFailedHtmlResponse(final Throwable t, final Request request, final Response response) {
    String message = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
    return new StringRepresentation("<html><body><error>" + message.replace("&", "&amp;").replace("<", "&lt;")
        + "</error></body></html>", MediaType.TEXT_HTML);
  }

  /**
   * Answers the failure: a ResourceException with its status, anything else with 500.
   */
  protected void handleException(final Request request, final Response response, final Throwable t)
      throws ResourceException
  {
    if (t instanceof ResourceException) {
      throw (ResourceException) t;
    }
    throw new ResourceException(Status.SERVER_ERROR_INTERNAL, t);
  }
}
