/*
 * Turns V2 registry requests on a hosted Docker repository into calls on its DockerHostedFacet,
 * and builds the HTTP answers with Location, Range, upload id and content digest headers and
 * 201/202/204 statuses. Each handler reads the matched path tokens through matcherState and checks
 * them with requireName, requireDigest or tag. Any V2Exception thrown along the way is turned into
 * the error document by errors, which only sees failures of handlers it runs ahead of, because it
 * wraps context.proceed(). Blob uploads go start, any number of chunks, then complete or cancel,
 * all keyed by the uuid token. A reference is handled as a tag when it fits the tag pattern;
 * otherwise it must parse as a digest.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import com.google.common.collect.Range;
import jakarta.inject.Singleton;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.view.ContentTypes.APPLICATION_JSON;

/**
 * The registry V2 API of a Docker hosted repository (paths "/v2/..." of the repository): the version check,
 * blob uploads, blobs, manifests, tag lists and the catalog, with failures answered as the registry's error
 * document. Also reads the tokens of a matched V2 path: the image name ("name"), the reference ("reference", a
 * tag or a digest), the digest ("digest") and the upload ("uuid").
 */
@Component
@Singleton
public class V2Handlers
    extends ComponentSupport
{
  /**
   * Set by withApiVersion, so it goes on the version check answer and on every error document.
   */
  public static final String API_VERSION_HEADER = "Docker-Distribution-API-Version";

  /**
   * Carries the digest of a created or found blob or manifest.
   */
  public static final String CONTENT_DIGEST_HEADER = "Docker-Content-Digest";

  /**
   * Echoes the upload id alongside the Location that holds it.
   */
  private static final String UPLOAD_UUID_HEADER = "Docker-Upload-UUID";

  /**
   * Lowercase components of alphanumerics joined by single '.', '_' or '-', separated by '/';
   * "library/my-app" matches, while "Library/app" and "app//x" do not.
   */
  private static final Pattern NAME = Pattern.compile("[a-z0-9]+(?:[._-][a-z0-9]+)*(?:/[a-z0-9]+(?:[._-][a-z0-9]+)*)*");

  /**
   * A tag is 1 to 128 characters, the first a letter, digit or '_'; any digest such as
   * "sha256:ab..." fails because of its ':'.
   */
  private static final Pattern TAG = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]{0,127}");

  /**
   * Accepts "0-99", "bytes 0-99" and "bytes=0-99", each with an optional "/total" suffix; only the
   * start and end numbers are captured.
   */
  private static final Pattern CONTENT_RANGE = Pattern.compile("(?:bytes[ =])?(\\d+)-(\\d+)(?:/.*)?");

  /**
   * A single static instance serves every catalog request.
   */
  private static final V2CatalogHelper catalogHelper = new V2CatalogHelper();

  public static TokenMatcher.State matcherState(final Context context) {
    // require insists the token match state is present, so these readers only work behind a token
    // matcher.
    return context.getAttributes().require(TokenMatcher.State.class);
  }

  public static String requireName(final TokenMatcher.State state) {
    // Validation is on by default; the manifest get and delete handlers and the tag list handler
    // pass false.
    return requireName(state, true);
  }

  /**
   * The image name; when validated, one not of registry form is refused.
   */
  public static String requireName(final TokenMatcher.State state, final boolean validate) {
    String name = state.getTokens().get("name");
    // A missing token, or a name that fails the pattern when validating, gives NAME_INVALID (400)
    // with the raw name, possibly "null", in the detail.
    if (name == null || (validate && !NAME.matcher(name).matches())) {
      throw new V2Exception(V2Error.NAME_INVALID.withDetail("invalid repository name: " + name));
    }
    return name;
  }

  public static DockerDigest requireDigest(final TokenMatcher.State state) {
    // Blob paths carry a "digest" token and manifest paths a "reference"; when "digest" is absent
    // the reference is used, and when both are absent null reaches parseDigest.
    return parseDigest(state.getTokens().getOrDefault("digest", state.getTokens().get("reference")));
  }

  /**
   * The reference when it is a tag, null when it is a digest or absent.
   */
  @Nullable
  public static String tag(final TokenMatcher.State state) {
    String reference = state.getTokens().get("reference");
    // Anything not shaped like a tag, including every digest, gives null, which the handlers take
    // to mean a digest reference.
    return reference != null && TAG.matcher(reference).matches() ? reference : null;
  }

  private static DockerDigest parseDigest(@Nullable final String digest) {
    try {
      // DockerDigest.parse rejects null as well, so an absent digest also ends up in the catch
      // below.
      return DockerDigest.parse(digest);
    }
    catch (IllegalArgumentException e) {
      // Malformed or missing digests become DIGEST_INVALID, a 400 with the raw text in the detail.
      throw new V2Exception(V2Error.DIGEST_INVALID.withDetail("invalid digest: " + digest));
    }
  }

  /**
   * GET /v2/: the API version check.
   */
  public Response base(final Context context) {
    // An empty JSON object plus the version header answers the check.
    return withApiVersion(HttpResponses.ok(new StringPayload("{}", APPLICATION_JSON)));
  }

  /**
   * Answers a failure of the API with its status and the error document {"errors":[{code, message, detail}]}.
   */
  public Response errors(final Context context) throws Exception {
    try {
      return context.proceed();
    }
    catch (V2Exception e) {
      V2Error error = e.getError();
      log.debug("{} of {}: {}", context.getRequest(), context.getRepository().getName(), e.getMessage());
      // LinkedHashMap keeps code, message and detail in that order and, unlike Map.of, accepts the
      // null detail of a bare constant.
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("code", error.code());
      entry.put("message", error.message());
      entry.put("detail", error.detail());
      String document = DockerFacetUtils.mapper.writeValueAsString(Map.of("errors", List.of(entry)));
      // The status and reason come from the error; for example, DIGEST_INVALID answers 400 with
      // "provided digest did not match uploaded content".
      return withApiVersion(new Response.Builder().status(Status.failure(error.status(), error.message()))
          .payload(new StringPayload(document, APPLICATION_JSON)).build());
    }
  }

  /**
   * POST .../blobs/uploads/: starts an upload; with a digest, the body is the whole blob.
   */
  public Response startUpload(final Context context) throws IOException {
    String name = requireName(matcherState(context));
    DockerHostedFacet hosted = hosted(context);
    // The upload is opened before the digest parameter is read, so a single-request upload also
    // goes through the begin and complete steps.
    String uuid = hosted.beginBlobUpload(name);
    String digest = context.getRequest().getParameters().get("digest");
    // With ?digest= the body is the whole blob: it is completed at once with no range and answered
    // 201 like any finished upload.
    if (digest != null) {
      return blobCreated(context, name,
          hosted.completeBlobUpload(uuid, name, parseDigest(digest), Optional.empty(), payload(context)).digest());
    }
    // Without a digest the answer is 202 with Range "0-0", since no bytes are held yet.
    return uploadResponse(context, Status.success(202), name, uuid, "0-0");
  }

  /**
   * PATCH .../blobs/uploads/{uuid}: adds a chunk to the upload.
   */
  public Response uploadChunk(final Context context) throws IOException {
    TokenMatcher.State state = matcherState(context);
    String name = requireName(state);
    String uuid = state.getTokens().get("uuid");
    // Any Content-Range is handed to the facet with the chunk; the Range header is "0-" plus the
    // upper endpoint the facet returns, so 1023 gives "0-1023".
    Range<Long> range = hosted(context).uploadBlobRange(name, uuid, contentRange(context), payload(context));
    return uploadResponse(context, Status.success(202), name, uuid, "0-" + range.upperEndpoint());
  }

  /**
   * PUT .../blobs/uploads/{uuid}?digest=: completes the upload (with a last chunk) as the blob of the digest.
   */
  public Response completeUpload(final Context context) throws IOException {
    TokenMatcher.State state = matcherState(context);
    String name = requireName(state);
    // A missing or malformed ?digest= fails with DIGEST_INVALID before the facet is called.
    DockerDigest digest = parseDigest(context.getRequest().getParameters().get("digest"));
    // The final PUT may carry a last chunk with its Content-Range; the Location and header use the
    // digest the facet reports in its completion.
    UploadCompletion completion = hosted(context).completeBlobUpload(state.getTokens().get("uuid"), name, digest,
        contentRange(context), payload(context));
    return blobCreated(context, name, completion.digest());
  }

  /**
   * GET .../blobs/uploads/{uuid}: how far the upload is.
   */
  public Response uploadStatus(final Context context) throws IOException {
    TokenMatcher.State state = matcherState(context);
    String name = requireName(state);
    String uuid = state.getTokens().get("uuid");
    long offset = hosted(context).getBlobUploadProgress(name, uuid);
    // 204 with Range "0-" plus the facet's progress offset, for example "0-512".
    return uploadResponse(context, Status.success(204), name, uuid, "0-" + offset);
  }

  /**
   * DELETE .../blobs/uploads/{uuid}: cancels the upload.
   */
  public Response cancelUpload(final Context context) throws IOException {
    TokenMatcher.State state = matcherState(context);
    hosted(context).deleteUpload(requireName(state), state.getTokens().get("uuid"));
    // 204 once the facet has removed the upload.
    return HttpResponses.noContent();
  }

  /**
   * GET, HEAD .../blobs/{digest}.
   */
  public Response getBlob(final Context context) {
    // A null result from the facet becomes a plain 404 through found, not a V2 error document.
    return found(hosted(context).getBlob(requireDigest(matcherState(context))));
  }

  /**
   * DELETE .../blobs/{digest}.
   */
  public Response deleteBlob(final Context context) {
    hosted(context).deleteBlob(requireDigest(matcherState(context)));
    // Deletion answers 202 with no body.
    return accepted();
  }

  /**
   * PUT .../manifests/{reference}: stores the manifest by tag or digest.
   */
  public Response putManifest(final Context context) throws IOException {
    TokenMatcher.State state = matcherState(context);
    String name = requireName(state);
    // A tag reference stores by tag; any other reference must parse as a digest, else
    // DIGEST_INVALID.
    String tag = tag(state);
    Content manifest = tag != null ? hosted(context).putManifestByTag(name, tag, payload(context), true)
        : hosted(context).putManifestByDigest(name, requireDigest(state), payload(context), true);
    // The stored content must carry a DockerDigest attribute, since require does not accept its
    // absence.
    DockerDigest digest = manifest.getAttributes().require(DockerDigest.class);
    // Location names the manifest by digest even when it was put by tag, for example
    // /repository/hosted/v2/app/manifests/sha256:...
    return new Response.Builder().status(Status.success(201))
        .header("Location", repositoryPath(context) + "/v2/" + name + "/manifests/" + digest)
        .header(CONTENT_DIGEST_HEADER, digest.toString()).build();
  }

  /**
   * GET, HEAD .../manifests/{reference}; a client that takes only schema 1 manifests gets one.
   */
  public Response getManifest(final Context context) throws IOException {
    TokenMatcher.State state = matcherState(context);
    // Reads skip the name pattern; only a missing name token fails.
    String name = requireName(state, false);
    String tag = tag(state);
    // Only tag lookups use the schema version chosen from Accept; digest lookups take none.
    return found(tag != null ? hosted(context).getManifestByTag(name, tag, schemaVersion(context))
        : hosted(context).getManifestByDigest(name, requireDigest(state)));
  }

  /**
   * DELETE .../manifests/{reference}: a tag, or a manifest with the tags that name it.
   */
  public Response deleteManifest(final Context context) throws IOException {
    TokenMatcher.State state = matcherState(context);
    String name = requireName(state, false);
    String tag = tag(state);
    if (tag != null) {
      hosted(context).deleteTag(name, tag);
    }
    else {
      hosted(context).deleteManifestByDigest(name, requireDigest(state));
    }
    // Both branches answer 202 with no body.
    return accepted();
  }

  /**
   * GET .../tags/list.
   */
  public Response tagsList(final Context context) throws IOException {
    String name = requireName(matcherState(context), false);
    Content tags = hosted(context).getTagList(name);
    // A null list means the image name is unknown, answered through errors as NAME_UNKNOWN (404).
    if (tags == null) {
      throw new V2Exception(V2Error.NAME_UNKNOWN.withDetail("repository name not known to registry: " + name));
    }
    return HttpResponses.ok(tags);
  }

  /**
   * GET /v2/_catalog, a page at a time.
   */
  public Response catalog(final Context context) throws IOException {
    // The whole catalog is wrapped as one OK response, so the pagination helper pages it the same
    // way it pages a group's merged responses.
    return catalogHelper.handle(context, List.of(HttpResponses.ok(hosted(context).getCatalog())));
  }

  private static DockerHostedFacet hosted(final Context context) {
    return context.getRepository().facet(DockerHostedFacet.class);
  }

  private static Payload payload(final Context context) {
    Payload payload = context.getRequest().getPayload();
    // A request without a body counts as zero bytes, so an empty PATCH or PUT still hands the
    // facet a payload.
    return payload != null ? payload : new BytesPayload(new byte[0], null);
  }

  private static Optional<Range<Long>> contentRange(final Context context) {
    String header = context.getRequest().getHeaders().get("Content-Range");
    if (header == null) {
      return Optional.empty();
    }
    Matcher range = CONTENT_RANGE.matcher(header.trim());
    // A header that misses the pattern, or whose start exceeds its end, is refused as
    // BLOB_UPLOAD_INVALID (400); "bytes 100-50" fails while "100-100" passes.
    if (!range.matches() || Long.parseLong(range.group(1)) > Long.parseLong(range.group(2))) {
      throw new V2Exception(V2Error.BLOB_UPLOAD_INVALID.withDetail("invalid range: " + header));
    }
    // Both ends are inclusive: "0-1023" becomes the closed range from 0 to 1023.
    return Optional.of(Range.closed(Long.parseLong(range.group(1)), Long.parseLong(range.group(2))));
  }

  /**
   * Schema 1 when the client accepts schema 1 manifests and no schema 2 ones, else schema 2.
   */
  private static V2Manifest.SchemaVersion schemaVersion(final Context context) {
    // Accept may repeat and each header may list several types, so every comma-separated entry
    // from all of them is checked.
    List<String> accepted = context.getRequest().getHeaders().getAll("Accept").stream()
        .flatMap(header -> Arrays.stream(header.split(","))).toList();
    // "Accept: application/vnd.docker.distribution.manifest.v1+prettyjws" alone gives Schema1;
    // adding a v2 manifest or index type, or sending no Accept at all, gives Schema2.
    boolean schema1Only = accepted.stream().anyMatch(MediaType.MANIFEST_V1::matches)
        && accepted.stream().noneMatch(type -> MediaType.MANIFEST_V2.matches(type) || MediaType.IMAGE_INDEX.matches(type));
    return schema1Only ? V2Manifest.SchemaVersion.Schema1 : V2Manifest.SchemaVersion.Schema2;
  }

  private static Response found(@Nullable final Content content) {
    if (content == null) {
      return HttpResponses.notFound();
    }
    Response.Builder response = new Response.Builder().status(Status.success(200)).payload(content);
    // Content without a DockerDigest attribute is still served, just without the digest header.
    DockerDigest digest = content.getAttributes().get(DockerDigest.class);
    if (digest != null) {
      response.header(CONTENT_DIGEST_HEADER, digest.toString());
    }
    return response.build();
  }

  private static Response blobCreated(final Context context, final String name, final DockerDigest digest) {
    // Location names the blob by digest under the repository's path, for example
    // /repository/hosted/v2/app/blobs/sha256:...
    return new Response.Builder().status(Status.success(201))
        .header("Location", repositoryPath(context) + "/v2/" + name + "/blobs/" + digest)
        .header(CONTENT_DIGEST_HEADER, digest.toString()).build();
  }

  private static Response uploadResponse(
      final Context context,
      final Status status,
      final String name,
      final String uuid,
      final String range)
  {
    // Each upload answer says where to send the next request, which bytes are held, and the upload
    // id.
    return new Response.Builder().status(status)
        .header("Location", repositoryPath(context) + "/v2/" + name + "/blobs/uploads/" + uuid)
        .header("Range", range)
        .header(UPLOAD_UUID_HEADER, uuid).build();
  }

  private static Response accepted() {
    return new Response.Builder().status(Status.success(202)).build();
  }

  private static String repositoryPath(final Context context) {
    // Links are built under /repository/ followed by the repository's name.
    return "/repository/" + context.getRepository().getName();
  }

  private static Response withApiVersion(final Response response) {
    // Sets the header on the built response in place and returns that same object.
    response.getHeaders().set(API_VERSION_HEADER, "registry/2.0");
    return response;
  }
}
