/*
 * Stand-in for the host's components REST API: the components of a repository, a page at a time, in their REST
 * form with the components resource extensions' additions; and the upload of a component. An upload is a
 * multipart form of the format's upload definition: component fields as "<format>.<field>", files as
 * "<format>.asset" or "<format>.assetN", and their fields as "<format>.assetN.<field>".
 * An upload the format refuses, or a format without uploads, is answered 400 with the reason.
 */
package org.sonatype.nexus.repository.rest.internal.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.rest.AssetXOBuilder;
import org.sonatype.nexus.repository.content.rest.ComponentsResourceExtension;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.api.ComponentXO;
import org.sonatype.nexus.repository.rest.api.ComponentXOFactory;
import org.sonatype.nexus.repository.security.RepositoryViewPermission;
import org.sonatype.nexus.repository.upload.AssetUpload;
import org.sonatype.nexus.repository.upload.ComponentUpload;
import org.sonatype.nexus.repository.upload.UnsupportedImportException;
import org.sonatype.nexus.repository.upload.UploadManager;
import org.sonatype.nexus.repository.view.PartPayload;
import org.sonatype.nexus.rest.Page;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.security.SecurityHelper;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.content.store.InternalIds.internalComponentId;

/**
 * Only listing and upload are served here; the host's components API also gets and deletes a
 * single component by its id.
 */
@Component
@Path("/v1/components")
@Produces(MediaType.APPLICATION_JSON)
public class ComponentsResource
    implements Resource
{
  static final int PAGE_SIZE = 10;

  private final RepositoryManager repositoryManager;

  private final UploadManager uploadManager;

  private final ComponentXOFactory componentXOFactory;

  private final SecurityHelper securityHelper;

  private final List<ComponentsResourceExtension> extensions;

  public ComponentsResource(
      final RepositoryManager repositoryManager,
      final UploadManager uploadManager,
      final ComponentXOFactory componentXOFactory,
      final SecurityHelper securityHelper,
      final List<ComponentsResourceExtension> extensions)
  {
    this.repositoryManager = repositoryManager;
    this.uploadManager = uploadManager;
    this.componentXOFactory = componentXOFactory;
    this.securityHelper = securityHelper;
    this.extensions = extensions;
  }

  @GET
  public Page<ComponentXO> getComponents(
      @QueryParam("continuationToken") final String continuationToken,
      @QueryParam("repository") final String repositoryName)
  {
    Repository repository = repository(repositoryName, "browse");
    Continuation<FluentComponent> page = repository.facet(ContentFacet.class).components()
        .byFilter("TRUE", Map.of()).browse(PAGE_SIZE, continuationToken);
    List<ComponentXO> items = new ArrayList<>();
    for (FluentComponent component : page) {
      ComponentXO componentXO = componentXOFactory.createComponentXO();
      // The id here is the plain internal number; the host's API gives an opaque encoded id that
      // also carries the repository.
      componentXO.setId(Integer.toString(internalComponentId(component)));
      componentXO.setRepository(repository.getName());
      componentXO.setFormat(repository.getFormat().getValue());
      componentXO.setGroup(component.namespace());
      componentXO.setName(component.name());
      componentXO.setVersion(component.version());
      for (FluentAsset asset : component.assets()) {
        componentXO.getAssets().add(AssetXOBuilder.fromEagerAsset(asset, repository, Map.of()));
      }
      for (ComponentsResourceExtension extension : extensions) {
        componentXO = extension.updateComponentXO(componentXO, component);
      }
      items.add(componentXO);
    }
    return new Page<>(items, page.size() < PAGE_SIZE ? null : page.nextContinuationToken());
  }

  @POST
  @RequiresAuthentication
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public void uploadComponent(
      @QueryParam("repository") final String repositoryName,
      final MultipartFormDataInput multipart) throws IOException
  {
    Repository repository = repository(repositoryName, "add");
    String prefix = repository.getFormat().getValue() + ".";
    ComponentUpload upload = new ComponentUpload();
    Map<String, AssetUpload> assets = new LinkedHashMap<>();
    for (Map.Entry<String, List<InputPart>> entry : multipart.getFormDataMap().entrySet()) {
      if (!entry.getKey().startsWith(prefix)) {
        continue;
      }
      String name = entry.getKey().substring(prefix.length());
      InputPart part = entry.getValue().get(0);
      String[] assetField = name.split("\\.", 2);
      if (assetField[0].matches("asset\\d*") && assetField.length == 1) {
        assets.computeIfAbsent(assetField[0], key -> new AssetUpload()).setPayload(payload(entry.getKey(), part));
      }
      else if (assetField[0].matches("asset\\d*")) {
        assets.computeIfAbsent(assetField[0], key -> new AssetUpload()).getFields()
            .put(assetField[1], part.getBodyAsString());
      }
      else {
        upload.getFields().put(name, part.getBodyAsString());
      }
    }
    upload.getAssetUploads().addAll(assets.values());
    try {
      uploadManager.handle(repository, upload);
    }
    catch (IOException | UnsupportedImportException e) {
      // the format refuses the upload (its file or coordinates), or takes none
      throw new WebApplicationMessageException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  private Repository repository(final String repositoryName, final String action) {
    Repository repository = repositoryName == null ? null : repositoryManager.get(repositoryName);
    if (repository == null) {
      throw new NotFoundException("Repository not found");
    }
    securityHelper.ensureAnyPermitted(securityHelper.subject(), new RepositoryViewPermission(repository, action));
    return repository;
  }

  private static PartPayload payload(final String fieldName, final InputPart part) throws IOException {
    byte[] bytes;
    try (InputStream in = part.getBody(InputStream.class, null)) {
      bytes = in.readAllBytes();
    }
    String disposition = part.getHeaders().getFirst("Content-Disposition");
    String fileName = disposition == null || !disposition.contains("filename=\"") ? null
        : disposition.substring(disposition.indexOf("filename=\"") + 10, disposition.lastIndexOf('"'));
    String contentType = part.getMediaType().toString();
    return new PartPayload()
    {
      @Override
      public String getName() {
        return fileName;
      }

      @Override
      public String getFieldName() {
        return fieldName;
      }

      @Override
      public boolean isFormField() {
        return false;
      }

      @Override
      public InputStream openInputStream() {
        return new java.io.ByteArrayInputStream(bytes);
      }

      @Override
      public long getSize() {
        return bytes.length;
      }

      @Override
      public String getContentType() {
        return contentType;
      }
    };
  }
}
