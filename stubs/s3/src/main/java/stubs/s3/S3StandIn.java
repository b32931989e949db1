/*
 * Stand-in for Amazon S3 (an outside server): a small HTTP server on this machine keeping each bucket as a
 * directory and each object as a file under it. It serves only the calls the replicator's AWS SDK v1 client,
 * `aws s3 sync` and the server's S3 blob store (AWS SDK v2) make: CreateBucket, HeadBucket, ListObjectsV2,
 * HeadObject, GetObject, PutObject (plain or aws-chunked), CopyObject and DeleteObject. Requests are not
 * authenticated.
 */
package stubs.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class S3StandIn
    implements HttpHandler
{
  private final Path root;

  private final HttpServer server;

  private S3StandIn(final Path root, final int port) throws IOException {
    this.root = root.toAbsolutePath().normalize();
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this);
    server.setExecutor(Executors.newCachedThreadPool());
  }

  /**
   * Starts a server on the loopback address storing buckets under root; port 0 picks a free port.
   */
  public static S3StandIn start(final Path root, final int port) throws IOException {
    S3StandIn s3 = new S3StandIn(root, port);
    s3.server.start();
    return s3;
  }

  /**
   * Usage: S3StandIn <data directory> [port]. Each sub-directory of the data directory is a bucket.
   */
  public static void main(final String[] args) throws IOException {
    S3StandIn s3 = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
    System.out.println("S3 stand-in serving " + s3.root + " at " + s3.endpoint());
  }

  public String endpoint() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    try (exchange) {
      String[] parts = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8)
          .replaceFirst("^/", "").split("/", 2);
      Path bucket = root.resolve(parts[0]).normalize();
      String key = parts.length > 1 ? parts[1] : "";
      Path object = bucket.resolve(key).normalize();
      if (parts[0].isEmpty() || !object.startsWith(bucket) || !bucket.getParent().equals(root)) {
        error(exchange, 400, "InvalidRequest");
      }
      else if (key.isEmpty() && "PUT".equals(exchange.getRequestMethod())) {
        Files.createDirectories(bucket);
        exchange.getResponseHeaders().add("Location", "/" + parts[0]);
        exchange.sendResponseHeaders(200, -1);
      }
      else if (!Files.isDirectory(bucket)) {
        error(exchange, 404, "NoSuchBucket");
      }
      else if (key.isEmpty() && "GET".equals(exchange.getRequestMethod())) {
        list(exchange, bucket, query(exchange));
      }
      else if (key.isEmpty() && "HEAD".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(200, -1);
      }
      else if ("PUT".equals(exchange.getRequestMethod())
          && exchange.getRequestHeaders().getFirst("x-amz-copy-source") != null) {
        copy(exchange, object);
      }
      else if ("PUT".equals(exchange.getRequestMethod()) && !key.isEmpty()) {
        put(exchange, object);
      }
      else if ("DELETE".equals(exchange.getRequestMethod()) && !key.isEmpty()) {
        Files.deleteIfExists(object);
        exchange.sendResponseHeaders(204, -1);
      }
      else if (("GET".equals(exchange.getRequestMethod()) || "HEAD".equals(exchange.getRequestMethod()))) {
        get(exchange, object, "GET".equals(exchange.getRequestMethod()));
      }
      else {
        error(exchange, 501, "NotImplemented");
      }
    }
  }

  /**
   * Every matching key is returned in one response with IsTruncated false. The max-keys,
   * delimiter, start-after and continuation-token parameters are ignored. S3 differs: it returns
   * at most 1000 keys per page and rolls keys up into CommonPrefixes when a delimiter is given.
   */
  private void list(final HttpExchange exchange, final Path bucket, final Map<String, String> query)
      throws IOException
  {
    String prefix = query.getOrDefault("prefix", "");
    boolean urlEncoded = "url".equals(query.get("encoding-type"));
    List<Path> objects;
    try (Stream<Path> files = Files.walk(bucket)) {
      objects = files.filter(Files::isRegularFile)
          .filter(p -> key(bucket, p).startsWith(prefix))
          .sorted((a, b) -> key(bucket, a).compareTo(key(bucket, b)))
          .collect(Collectors.toList());
    }
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        .append("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">")
        .append("<Name>").append(bucket.getFileName()).append("</Name>")
        .append("<Prefix>").append(escape(prefix)).append("</Prefix>")
        .append("<KeyCount>").append(objects.size()).append("</KeyCount>")
        .append("<MaxKeys>").append(Math.max(1000, objects.size())).append("</MaxKeys>")
        .append(urlEncoded ? "<EncodingType>url</EncodingType>" : "")
        .append("<IsTruncated>false</IsTruncated>");
    for (Path p : objects) {
      String key = key(bucket, p);
      xml.append("<Contents><Key>")
          .append(escape(urlEncoded ? URLEncoder.encode(key, StandardCharsets.UTF_8) : key))
          .append("</Key><LastModified>").append(DateTimeFormatter.ISO_INSTANT.format(modified(p)))
          .append("</LastModified><ETag>&quot;").append(md5(p)).append("&quot;</ETag><Size>")
          .append(Files.size(p)).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
    }
    send(exchange, 200, xml.append("</ListBucketResult>").toString());
  }

  private void get(final HttpExchange exchange, final Path object, final boolean withBody) throws IOException {
    if (!Files.isRegularFile(object)) {
      if (withBody) {
        error(exchange, 404, "NoSuchKey");
      }
      else {
        exchange.sendResponseHeaders(404, -1);
      }
      return;
    }
    long size = Files.size(object);
    exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
    exchange.getResponseHeaders().add("ETag", "\"" + md5(object) + "\"");
    exchange.getResponseHeaders().add("Last-Modified",
        DateTimeFormatter.RFC_1123_DATE_TIME.format(modified(object).atOffset(ZoneOffset.UTC)));
    // The Range header is ignored, so the whole object is always sent with 200, unlike S3, which
    // answers a range request with 206 and only the requested bytes.
    if (withBody) {
      exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
      try (OutputStream out = exchange.getResponseBody()) {
        Files.copy(object, out);
      }
    }
    else {
      exchange.getResponseHeaders().add("Content-Length", String.valueOf(size));
      exchange.sendResponseHeaders(200, -1);
    }
  }

  private void put(final HttpExchange exchange, final Path object) throws IOException {
    // A Content-MD5 header is not checked against the body here, unlike S3, which rejects a
    // mismatch with BadDigest.
    byte[] body = exchange.getRequestBody().readAllBytes();
    String contentSha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
    if (contentSha != null && contentSha.startsWith("STREAMING-")) {
      body = decodeChunks(body);
    }
    Files.createDirectories(object.getParent());
    Files.write(object, body);
    exchange.getResponseHeaders().add("ETag", "\"" + md5(object) + "\"");
    exchange.sendResponseHeaders(200, -1);
  }

  /**
   * Copies the object named by x-amz-copy-source ("[/]bucket/key", URL-encoded) to the object.
   */
  private void copy(final HttpExchange exchange, final Path object) throws IOException {
    Path source = root.resolve(URLDecoder.decode(exchange.getRequestHeaders().getFirst("x-amz-copy-source"),
        StandardCharsets.UTF_8).replaceFirst("^/", "")).normalize();
    if (!source.startsWith(root) || !Files.isRegularFile(source)) {
      error(exchange, 404, "NoSuchKey");
      return;
    }
    Files.createDirectories(object.getParent());
    Files.copy(source, object, StandardCopyOption.REPLACE_EXISTING);
    send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CopyObjectResult><LastModified>"
        + DateTimeFormatter.ISO_INSTANT.format(modified(object)) + "</LastModified><ETag>&quot;" + md5(object)
        + "&quot;</ETag></CopyObjectResult>");
  }

  /**
   * Decodes an aws-chunked body: chunks of "hex-size[;chunk-signature=...]\r\n data \r\n", ended by a
   * zero-size chunk (trailers after it are dropped).
   */
  private static byte[] decodeChunks(final byte[] body) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int pos = 0;
    while (pos < body.length) {
      int lineEnd = pos;
      while (body[lineEnd] != '\r') {
        lineEnd++;
      }
      String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
      // Chunk signatures after ';' are discarded unverified, whereas S3 checks each chunk's
      // signature.
      int size = Integer.parseInt(header.split(";")[0].trim(), 16);
      if (size == 0) {
        // Trailing checksum headers after the final chunk are dropped unverified, unlike S3, which
        // validates a trailing checksum against the data.
        break;
      }
      out.write(body, lineEnd + 2, size);
      pos = lineEnd + 2 + size + 2;
    }
    return out.toByteArray();
  }

  private static void error(final HttpExchange exchange, final int status, final String code) throws IOException {
    send(exchange, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Resource>"
        + escape(exchange.getRequestURI().getPath()) + "</Resource></Error>");
  }

  private static void send(final HttpExchange exchange, final int status, final String xml) throws IOException {
    byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/xml");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  private static Map<String, String> query(final HttpExchange exchange) {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  private static String key(final Path bucket, final Path object) {
    return bucket.relativize(object).toString().replace('\\', '/');
  }

  private static Instant modified(final Path object) throws IOException {
    return Files.getLastModifiedTime(object).toInstant().truncatedTo(ChronoUnit.MILLIS);
  }

  private static String md5(final Path object) throws IOException {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(object)));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String escape(final String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
