/*
 * Static helpers for nuget content. They read and write JSON through one shared Jackson mapper,
 * copy attributes between contents, derive an asset path from the request context, and stamp a
 * last-modified time.
 */
package com.telralix.nexus.repository.nuget.datastore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil;
import com.telralix.nexus.repository.nuget.internal.v3.routing.NugetContentMatcher;
import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;
import com.telralix.nexus.repository.nuget.v3.AssetKind;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

public class NugetAssetUtils
{
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  public static final String SERVICE_INDEX_ASSET_PATH = "/index.json";

  private NugetAssetUtils() {
    // utility class
  }

  /**
   * Reads the payload's JSON into an instance of clazz. try-with-resources closes the stream even
   * when parsing throws.
   */
  public static <T> T serialize(final Payload payload, final Class<T> clazz) throws IOException {
    Preconditions.checkNotNull(payload);
    Preconditions.checkNotNull(clazz);
    try (InputStream is = payload.openInputStream()) {
      return OBJECT_MAPPER.readValue(is, clazz);
    }
  }

  /**
   * Wraps the object's JSON text in a payload typed "application/json".
   */
  public static Content asJsonContent(final Object object) throws JsonProcessingException {
    Preconditions.checkNotNull(object);

    final String json = OBJECT_MAPPER.writeValueAsString(object);
    final Payload payload = new StringPayload(json, "application/json");
    return new Content(payload);
  }

  /**
   * Entries from fromContent overwrite same-keyed entries in toContent; other keys of toContent
   * are kept.
   */
  public static void copyAttributes(final Content fromContent, final Content toContent) {
    toContent.getAttributes().backing().putAll(fromContent.getAttributes().backing());
  }

  /**
   * The context must carry an AssetKind attribute. The service index maps to "/index.json".
   * Content maps to "/<packageId>/<version>", built from the matched route's tokens. Any other
   * kind uses the request path with its slashes trimmed and then a single leading slash restored.
   */
  public static String assetName(final Context context) {
    switch(context.getAttributes().require(AssetKind.class)) {
      case SERVICE_INDEX:
        return SERVICE_INDEX_ASSET_PATH;
      case CONTENT:
        return StringUtils.prependIfMissing(NugetV3ProxyUtil.joinPath(
            NugetContentMatcher.getContentPackageId(context),
            NugetContentMatcher.getContentVersion(context)),
            "/");
      default:
        return StringUtils.prependIfMissing(NugetV3ProxyUtil.trimSlashes(context.getRequest().getPath()), "/");
    }
  }

  /**
   * Set last modified date to now, if it is not already present.
   */
  public static void setLastModified(final Content content) {
    // An existing value is kept, so repeated calls never move the timestamp forward.
    if (!content.getAttributes().contains("last_modified")) {
      content.getAttributes().set("last_modified", ODataFeedUtils.datetime(DateTime.now().getMillis()));
    }
  }
}
