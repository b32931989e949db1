/*
 * Stand-in for Azure Blob Storage (an outside service): a small HTTP server on this machine serving one storage
 * account in path style (http://127.0.0.1:<port>/<account>/<container>/<blob>), keeping containers and blobs in
 * memory. It serves the calls the blob store's Azure SDK client makes: create, get properties of and delete a
 * container, list blobs (prefix, page size, marker), put (whole or as blocks and a block list), get, get
 * properties of and delete a blob. A request must carry a SharedKey authorization of the account (its signature
 * is not checked). A container's name follows Azure's rule (3 to 63 lower-case letters, digits and single inner
 * hyphens). Run it with `java -cp stubs/azure/target/azure-1.0.0-SNAPSHOT.jar stubs.azure.AzureBlobStandIn
 * <account> [port]`.
 */
package stubs.azure;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AzureBlobStandIn
    implements AutoCloseable
{
  private static final Pattern CONTAINER_NAME = Pattern.compile("[a-z0-9](?!.*--)[a-z0-9-]{1,61}[a-z0-9]");

  private static final Pattern BLOCK_ID = Pattern.compile("<(?:Latest|Uncommitted|Committed)>([^<]*)</");

  private final String account;

  private final HttpServer server;

  private final Map<String, NavigableMap<String, StoredBlob>> containers = new ConcurrentHashMap<>();

  private final Map<String, byte[]> blocks = new ConcurrentHashMap<>();

  private record StoredBlob(byte[] bytes, String etag, ZonedDateTime modified) { }

  private AzureBlobStandIn(final String account, final int port) throws IOException {
    this.account = account;
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
  }

  /**
   * Starts the service of the account on a free loopback port.
   */
  public static AzureBlobStandIn start(final String account) throws IOException {
    return start(account, 0);
  }

  /**
   * Starts the service of the account on the loopback port (0: a free one).
   */
  public static AzureBlobStandIn start(final String account, final int port) throws IOException {
    AzureBlobStandIn azure = new AzureBlobStandIn(account, port);
    azure.server.start();
    return azure;
  }

  /**
   * Usage: AzureBlobStandIn <account> [port]. Serves until stopped.
   */
  public static void main(final String[] args) throws IOException {
    AzureBlobStandIn azure = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
    System.out.println("Azure Blob stand-in serving account " + args[0] + " at " + azure.endpoint());
  }

  /**
   * The account's blob service endpoint.
   */
  public String endpoint() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + account;
  }

  /**
   * The names of the container's blobs, empty when there is no such container.
   */
  public List<String> blobNames(final String container) {
    return List.copyOf(containers.getOrDefault(container, new ConcurrentSkipListMap<>()).keySet());
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(final HttpExchange exchange) throws IOException {
    try (exchange) {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (authorization == null || !authorization.startsWith("SharedKey " + account + ":")) {
        error(exchange, 403, "AuthenticationFailed");
        return;
      }
      String[] path = exchange.getRequestURI().getRawPath().split("/", 4);
      // Only container and blob paths are served; account-level calls such as listing containers,
      // which Azure serves, are answered 400 InvalidUri here.
      if (path.length < 3 || !account.equals(path[1])) {
        error(exchange, 400, "InvalidUri");
        return;
      }
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      String container = path[2];
      if (path.length == 3 || path[3].isEmpty()) {
        container(exchange, container, query);
      }
      else {
        blob(exchange, container, URLDecoder.decode(path[3], StandardCharsets.UTF_8), query);
      }
    }
  }

  private void container(final HttpExchange exchange, final String name, final Map<String, String> query)
      throws IOException
  {
    String method = exchange.getRequestMethod();
    NavigableMap<String, StoredBlob> blobs = containers.get(name);
    if ("list".equals(query.get("comp")) && blobs != null) {
      list(exchange, name, blobs, query);
    }
    else if ("PUT".equals(method)) {
      if (!CONTAINER_NAME.matcher(name).matches()) {
        error(exchange, 400, "InvalidResourceName");
        return;
      }
      if (containers.putIfAbsent(name, new ConcurrentSkipListMap<>()) != null) {
        error(exchange, 409, "ContainerAlreadyExists");
        return;
      }
      send(exchange, 201, null);
    }
    else if (blobs == null) {
      error(exchange, 404, "ContainerNotFound");
    }
    else if ("DELETE".equals(method)) {
      // The container and its blobs go at once, so the name is free again right away, whereas
      // Azure deletes a container in the background and answers 409 ContainerBeingDeleted to a
      // create of that name meanwhile.
      containers.remove(name);
      send(exchange, 202, null);
    }
    else {
      // The ETag comes from the name alone and Last-Modified is the time of this request, whereas
      // Azure reports the container's own stored values.
      exchange.getResponseHeaders().set("ETag", "\"0x" + Integer.toHexString(name.hashCode()) + "\"");
      exchange.getResponseHeaders().set("Last-Modified", rfc1123(ZonedDateTime.now(ZoneOffset.UTC)));
      send(exchange, 200, null);
    }
  }

  private void list(final HttpExchange exchange, final String name, final NavigableMap<String, StoredBlob> blobs,
                    final Map<String, String> query) throws IOException
  {
    // Only prefix, maxresults and marker are read. Delimiter and include are ignored, so no
    // BlobPrefix entries or metadata are listed. A maxresults above 5000 is not cut down to 5000
    // as Azure does.
    String prefix = query.getOrDefault("prefix", "");
    int max = Integer.parseInt(query.getOrDefault("maxresults", "5000"));
    String marker = query.get("marker");
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults ServiceEndpoint=\"")
        .append(endpoint()).append("\" ContainerName=\"").append(name).append("\"><Prefix>").append(escape(prefix))
        .append("</Prefix><MaxResults>").append(max).append("</MaxResults><Blobs>");
    int count = 0;
    String next = null;
    for (Entry<String, StoredBlob> entry : (marker == null ? blobs : blobs.tailMap(marker, true)).entrySet()) {
      if (!entry.getKey().startsWith(prefix)) {
        continue;
      }
      if (count == max) {
        next = entry.getKey();
        break;
      }
      StoredBlob blob = entry.getValue();
      xml.append("<Blob><Name>").append(escape(entry.getKey())).append("</Name><Properties><Last-Modified>")
          .append(rfc1123(blob.modified())).append("</Last-Modified><Etag>").append(blob.etag())
          .append("</Etag><Content-Length>").append(blob.bytes().length)
          .append("</Content-Length><BlobType>BlockBlob</BlobType></Properties></Blob>");
      count++;
    }
    xml.append("</Blobs><NextMarker>").append(next == null ? "" : escape(next)).append("</NextMarker></EnumerationResults>");
    exchange.getResponseHeaders().set("Content-Type", "application/xml");
    send(exchange, 200, xml.toString().getBytes(StandardCharsets.UTF_8));
  }

  private void blob(final HttpExchange exchange, final String container, final String name,
                    final Map<String, String> query) throws IOException
  {
    NavigableMap<String, StoredBlob> blobs = containers.get(container);
    if (blobs == null) {
      error(exchange, 404, "ContainerNotFound");
      return;
    }
    String method = exchange.getRequestMethod();
    if ("PUT".equals(method)) {
      byte[] body = exchange.getRequestBody().readAllBytes();
      if ("block".equals(query.get("comp"))) {
        blocks.put(container + "/" + name + "/" + query.get("blockid"), body);
        send(exchange, 201, null);
        return;
      }
      if ("blocklist".equals(query.get("comp"))) {
        body = committed(container + "/" + name + "/", new String(body, StandardCharsets.UTF_8));
      }
      StoredBlob blob = new StoredBlob(body, "\"0x" + UUID.randomUUID().toString().replace("-", "").substring(0, 16)
          .toUpperCase() + "\"", ZonedDateTime.now(ZoneOffset.UTC));
      blobs.put(name, blob);
      headers(exchange, blob);
      send(exchange, 201, null);
      return;
    }
    StoredBlob blob = blobs.get(name);
    if (blob == null) {
      error(exchange, 404, "BlobNotFound");
    }
    else if ("DELETE".equals(method)) {
      blobs.remove(name);
      send(exchange, 202, null);
    }
    else {
      headers(exchange, blob);
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
      if ("HEAD".equals(method)) {
        exchange.getResponseHeaders().set("Content-Length", Integer.toString(blob.bytes().length));
        exchange.sendResponseHeaders(200, -1);
      }
      else {
        // Range headers are ignored: the whole blob comes with 200, whereas Azure answers a ranged
        // read with 206 and just that part.
        send(exchange, 200, blob.bytes());
      }
    }
  }

  private byte[] committed(final String blobKey, final String blockList) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Matcher ids = BLOCK_ID.matcher(blockList);
    while (ids.find()) {
      // Each listed block is removed once it is used, so a later list that names an already
      // committed block fails, which Azure allows. A missing block ends the request with this
      // exception instead of Azure's 400 InvalidBlockList answer.
      byte[] block = blocks.remove(blobKey + ids.group(1));
      if (block == null) {
        throw new IllegalArgumentException("Block not uploaded: " + ids.group(1));
      }
      out.writeBytes(block);
    }
    return out.toByteArray();
  }

  private static void headers(final HttpExchange exchange, final StoredBlob blob) {
    exchange.getResponseHeaders().set("ETag", blob.etag());
    exchange.getResponseHeaders().set("Last-Modified", rfc1123(blob.modified()));
    exchange.getResponseHeaders().set("x-ms-blob-type", "BlockBlob");
  }

  private static void error(final HttpExchange exchange, final int status, final String code) throws IOException {
    exchange.getResponseHeaders().set("x-ms-error-code", code);
    exchange.getResponseHeaders().set("Content-Type", "application/xml");
    send(exchange, status, ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + code + "</Code><Message>" + code
        + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
  }

  private static void send(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
    exchange.getResponseHeaders().set("x-ms-request-id", UUID.randomUUID().toString());
    exchange.getResponseHeaders().set("x-ms-version", "2025-01-05");
    if (body == null || "HEAD".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static Map<String, String> query(final String raw) {
    Map<String, String> query = new HashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  private static String rfc1123(final ZonedDateTime time) {
    return DateTimeFormatter.RFC_1123_DATE_TIME.format(time);
  }

  private static String escape(final String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
