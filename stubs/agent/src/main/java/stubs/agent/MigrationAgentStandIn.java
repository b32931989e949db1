/*
 * Stand-in for the migration agent of the older server (an outside server that can't be had): a small HTTP server
 * on this machine serving, under /service/siesta/migrationagent/, the calls the migration wizard makes of the agent.
 * It reads everything from a data folder:
 *   agent.properties                       accessToken, enabled, product, productEdition of the older server
 *   configuration/<type>.json              the configuration of that type (no file: none)
 *   repositories/<id>/repository.json      {"name", "format", "type", "attributes": {...}} of a repository
 *   repositories/<id>/storage/...          the repository's stored files
 * Like the agent, it walks the storage of the repositories not finished and records each file created, changed or
 * deleted since its last walk in its changelog (kept in memory); a NuGet package's details are read from its
 * .nuspec. Requests must carry the access token in X-NX-Migration-Access-Token.
 */
package stubs.agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MigrationAgentStandIn
    implements HttpHandler
{
  private static final String BASE = "/service/siesta/migrationagent/";

  private static final String PROTOCOL = "migration/6";

  private static final String ACCESS_TOKEN_HEADER = "X-NX-Migration-Access-Token";

  /**
   * The repositories the agent has a migrator of, by "format-type" or by format.
   */
  private static final Set<String> MIGRATORS = Set.of("maven2", "maven2-group", "npm", "npm-group", "nuget-hosted",
      "nuget-proxy", "nuget-group", "rubygems", "rubygems-group", "raw-hosted");

  private static final Map<String, String> NUSPEC_PROPERTIES = Map.ofEntries(
      Map.entry("id", "ID"), Map.entry("version", "VERSION"), Map.entry("title", "TITLE"),
      Map.entry("authors", "AUTHORS"), Map.entry("description", "DESCRIPTION"), Map.entry("summary", "SUMMARY"),
      Map.entry("releaseNotes", "RELEASENOTES"), Map.entry("copyright", "COPYRIGHT"),
      Map.entry("language", "LANGUAGE"), Map.entry("projectUrl", "PROJECTURL"), Map.entry("iconUrl", "ICONURL"),
      Map.entry("licenseUrl", "LICENSEURL"), Map.entry("tags", "TAGS"));

  private static final int DEFAULT_LIMIT = 100;

  private static final int MAX_LIMIT = 1000;

  private final Path data;

  private final HttpServer server;

  private final List<Change> changelog = new ArrayList<>();

  private final Map<String, Map<String, String>> recorded = new HashMap<>();

  private final Set<String> finished = new HashSet<>();

  private long sequence;

  private record Change(long id, String repositoryId, String type, String path)
  {
  }

  private static class Failure
      extends RuntimeException
  {
    private final int status;

    Failure(final int status, final String message) {
      super(message);
      this.status = status;
    }
  }

  private MigrationAgentStandIn(final Path data, final int port) throws IOException {
    this.data = data.toAbsolutePath().normalize();
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this);
    server.setExecutor(Executors.newCachedThreadPool());
  }

  /**
   * Starts an agent on the loopback address serving the data folder; port 0 picks a free port.
   */
  public static MigrationAgentStandIn start(final Path data, final int port) throws IOException {
    MigrationAgentStandIn agent = new MigrationAgentStandIn(data, port);
    agent.server.start();
    return agent;
  }

  /**
   * Usage: MigrationAgentStandIn <data folder> [port].
   */
  public static void main(final String[] args) throws IOException {
    MigrationAgentStandIn agent = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
    System.out.println("Migration agent stand-in serving " + agent.data + " at " + agent.url());
  }

  /**
   * The base URL of the older server, the one the wizard connects to.
   */
  public String url() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    try (exchange) {
      try {
        send(exchange, answer(exchange));
      }
      catch (Failure e) {
        send(exchange, e.status, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
      }
      catch (RuntimeException | IOException e) {
        send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private Object answer(final HttpExchange exchange) throws IOException {
    String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
    if (!path.startsWith(BASE)) {
      throw new Failure(404, "Not found");
    }
    String[] parts = path.substring(BASE.length()).split("/", 4);
    Properties agent = properties();
    String token = exchange.getRequestHeaders().getFirst(ACCESS_TOKEN_HEADER);
    if (!"status".equals(parts[0]) && !Boolean.parseBoolean(agent.getProperty("enabled", "true"))) {
      throw new Failure(503, "Upgrade agent is not enabled");
    }
    if (token == null || !token.equals(agent.getProperty("accessToken"))) {
      throw new Failure(403, "Invalid access token");
    }
    return switch (exchange.getRequestMethod() + " " + parts[0] + (parts.length > 1 ? "/" : "")) {
      case "GET status" -> status(agent);
      case "GET configuration/" -> configuration(parts[1]);
      case "GET repository" -> repositories();
      case "GET repository/" -> parts.length > 2 ? content(parts) : detail(parts[1]);
      case "GET repository-changelog" -> changes(exchange.getRequestURI().getRawQuery());
      case "DELETE repository-changelog" -> purge();
      case "GET repository-migration/" -> migrationStatus(parts[1]);
      case "POST repository-migration/" -> finish(parts);
      default -> throw new Failure(404, "Not found");
    };
  }

  private static void send(final HttpExchange exchange, final Object answer) throws IOException {
    if (answer == null) {
      exchange.sendResponseHeaders(204, -1);
    }
    else if (answer instanceof Path file) {
      send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }
    else {
      send(exchange, 200, "application/json",
          (answer instanceof String json ? json : Json.write(answer)).getBytes(StandardCharsets.UTF_8));
    }
  }

  private static void send(final HttpExchange exchange, final int status, final String contentType,
                           final byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private Properties properties() throws IOException {
    Properties properties = new Properties();
    Path file = data.resolve("agent.properties");
    if (Files.exists(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        properties.load(in);
      }
    }
    return properties;
  }

  private static Map<String, Object> status(final Properties agent) {
    Map<String, Object> status = new LinkedHashMap<>();
    status.put("product", agent.getProperty("product"));
    status.put("productEdition", agent.getProperty("productEdition"));
    status.put("protocol", PROTOCOL);
    status.put("enabled", Boolean.parseBoolean(agent.getProperty("enabled", "true")));
    return status;
  }

  private String configuration(final String type) throws IOException {
    Path file = data.resolve("configuration").resolve(type + ".json");
    return Files.isRegularFile(file) ? Files.readString(file) : null;
  }

  //
  // Repositories
  //

  private Path repositoryDir(final String id) {
    Path dir = data.resolve("repositories").resolve(id).normalize();
    if (!dir.getParent().equals(data.resolve("repositories")) || !Files.isRegularFile(dir.resolve("repository.json"))) {
      throw new Failure(404, "No repository " + id);
    }
    return dir;
  }

  private List<String> repositoryIds() throws IOException {
    Path dir = data.resolve("repositories");
    if (!Files.isDirectory(dir)) {
      return List.of();
    }
    try (Stream<Path> children = Files.list(dir)) {
      return children.filter(child -> Files.isRegularFile(child.resolve("repository.json")))
          .map(child -> child.getFileName().toString()).sorted().toList();
    }
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> detail(final String id) throws IOException {
    Path dir = repositoryDir(id);
    Map<String, Object> stored = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("repository.json")));
    Map<String, Object> attributes = (Map<String, Object>) stored.getOrDefault("attributes", new LinkedHashMap<>());
    String format = (String) stored.get("format");
    String type = (String) stored.get("type");
    boolean supported = MIGRATORS.contains(format + "-" + type) || MIGRATORS.contains(format);
    Map<String, Object> detail = new LinkedHashMap<>();
    detail.put("id", id);
    detail.put("name", stored.getOrDefault("name", id));
    detail.put("format", format);
    detail.put("type", type);
    detail.put("supported", supported);
    detail.put("unsupportedReason", supported ? null : "Repository format/type not supported.");
    detail.put("memberRepositoryIds", attributes.getOrDefault("memberNames", List.of()));
    detail.put("attributes", attributes);
    detail.put("storageDir", dir.resolve("storage").toString());
    return detail;
  }

  private List<Object> repositories() throws IOException {
    List<Object> repositories = new ArrayList<>();
    for (String id : repositoryIds()) {
      Map<String, Object> summary = detail(id);
      summary.remove("attributes");
      summary.remove("storageDir");
      repositories.add(summary);
    }
    return repositories;
  }

  private Path content(final String[] parts) {
    Path storage = repositoryDir(parts[1]).resolve("storage");
    Path file = storage.resolve(parts.length > 3 ? parts[3] : "").normalize();
    if (!"content".equals(parts[2]) || !file.startsWith(storage) || !Files.isRegularFile(file)) {
      throw new Failure(404, "No item " + String.join("/", parts));
    }
    return file;
  }

  //
  // Changelog
  //

  /**
   * Records the files created, changed and deleted in the storage of each repository not finished since the last
   * walk.
   */
  private synchronized void walk() throws IOException {
    for (String id : repositoryIds()) {
      if (finished.contains(id)) {
        continue;
      }
      Path storage = data.resolve("repositories").resolve(id).resolve("storage");
      Map<String, String> current = new HashMap<>();
      if (Files.isDirectory(storage)) {
        try (Stream<Path> files = Files.walk(storage)) {
          for (Path file : files.filter(Files::isRegularFile).toList()) {
            current.put("/" + storage.relativize(file).toString().replace('\\', '/'),
                Files.size(file) + ":" + Files.getLastModifiedTime(file).toMillis());
          }
        }
      }
      Map<String, String> known = recorded.computeIfAbsent(id, key -> new HashMap<>());
      current.keySet().stream().sorted().forEach(path -> {
        String stamp = known.get(path);
        if (!current.get(path).equals(stamp)) {
          changelog.add(new Change(++sequence, id, stamp == null ? "CREATE" : "UPDATE", path));
        }
      });
      known.keySet().stream().filter(path -> !current.containsKey(path)).sorted()
          .forEach(path -> changelog.add(new Change(++sequence, id, "DELETE", path)));
      known.clear();
      known.putAll(current);
    }
  }

  private List<Object> changes(final String query) throws IOException {
    Map<String, String> parameters = new HashMap<>();
    if (query != null) {
      for (String parameter : query.split("&")) {
        String[] pair = parameter.split("=", 2);
        parameters.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
      }
    }
    long after = parameters.containsKey("after") ? Long.parseLong(parameters.get("after"), 16) : 0;
    int limit = parameters.containsKey("limit") ? Integer.parseInt(parameters.get("limit")) : DEFAULT_LIMIT;
    if (limit < 1) {
      throw new Failure(400, "Invalid limit");
    }
    walk();
    List<Change> page;
    synchronized (this) {
      page = changelog.stream().filter(change -> change.id() > after).limit(Math.min(limit, MAX_LIMIT)).toList();
    }
    List<Object> entries = new ArrayList<>();
    for (Change change : page) {
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("id", Long.toHexString(change.id()));
      entry.put("repositoryId", change.repositoryId());
      entry.put("change", extract(change));
      entries.add(entry);
    }
    return entries;
  }

  private synchronized Object purge() {
    changelog.clear();
    return null;
  }

  private Map<String, Object> migrationStatus(final String id) throws IOException {
    repositoryDir(id);
    walk();
    Map<String, Object> status = new LinkedHashMap<>();
    status.put("repositoryId", id);
    synchronized (this) {
      status.put("scanStatus", finished.contains(id) || recorded.containsKey(id) ? "FINISHED" : "UNKNOWN");
    }
    return status;
  }

  /**
   * The agent stops recording the repository's changes and drops those it holds.
   */
  private synchronized Object finish(final String[] parts) {
    repositoryDir(parts[1]);
    if (parts.length < 3 || !"finish".equals(parts[2])) {
      throw new Failure(404, "Not found");
    }
    finished.add(parts[1]);
    changelog.removeIf(change -> change.repositoryId().equals(parts[1]));
    return null;
  }

  /**
   * The change as the wizard reads it: of a stored file its asset (and component), of a file gone since the change
   * the type CREATE_DELETED or UPDATE_DELETED, of a package that can't be read a PARSE_PACKAGE_ERROR.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> extract(final Change change) throws IOException {
    Map<String, Object> detail = new LinkedHashMap<>();
    detail.put("type", change.type());
    detail.put("path", change.path());
    if ("DELETE".equals(change.type())) {
      return detail;
    }
    Path file = data.resolve("repositories").resolve(change.repositoryId()).resolve("storage")
        .resolve(change.path().substring(1));
    if (!Files.isRegularFile(file)) {
      detail.put("type", change.type() + "_DELETED");
      return detail;
    }
    byte[] bytes = Files.readAllBytes(file);
    Instant modified = Files.getLastModifiedTime(file).toInstant();
    Map<String, Object> attributes = new LinkedHashMap<>();
    Map<String, Object> content = new LinkedHashMap<>();
    content.put("last_updated", Instant.ofEpochMilli(modified.toEpochMilli()).toString());
    content.put("size", (long) bytes.length);
    String contentType = Files.probeContentType(file);
    content.put("content_type", contentType != null ? contentType : "application/octet-stream");
    attributes.put("content", content);
    attributes.put("checksum", Map.of("sha1", hash("SHA-1", bytes), "md5", hash("MD5", bytes)));
    Map<String, Object> asset = new LinkedHashMap<>();
    Map<String, Object> component = new LinkedHashMap<>();
    String name = change.path().substring(1);
    Map<String, Object> repository = detail(change.repositoryId());
    if ("nuget".equals(repository.get("format")) && name.toLowerCase(Locale.ENGLISH).endsWith(".nupkg")) {
      Map<String, Object> nuget;
      try {
        nuget = nuspec(bytes);
      }
      catch (Exception e) {
        detail.put("type", "PARSE_PACKAGE_ERROR");
        detail.put("message", "Unreadable package " + name + ": " + e.getMessage());
        return detail;
      }
      nuget.put("PACKAGESIZE", (long) bytes.length);
      nuget.put("PACKAGEHASH", Base64.getEncoder().encodeToString(digest("SHA-512", bytes)));
      nuget.put("PACKAGEHASHALGORITHM", "SHA512");
      nuget.put("ISPRERELEASE", ((String) nuget.get("VERSION")).contains("-"));
      for (String time : List.of("CREATED", "PUBLISHED", "LASTUPDATED")) {
        nuget.put(time, modified.toEpochMilli());
      }
      attributes.put("nuget", nuget);
      component.put("group", null);
      component.put("name", nuget.get("ID"));
      component.put("version", nuget.get("VERSION"));
      asset.put("name", nuget.get("ID"));
    }
    else {
      String parent = change.path().substring(0, change.path().lastIndexOf('/'));
      component.put("group", parent.isEmpty() ? "/" : parent);
      component.put("name", name);
      component.put("version", null);
      asset.put("name", name);
    }
    asset.put("attributes", attributes);
    detail.put("asset", asset);
    detail.put("component", component);
    return detail;
  }

  /**
   * The metadata of the .nuspec at the package's root, by its upper-case name.
   */
  private static Map<String, Object> nuspec(final byte[] nupkg) throws Exception {
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(nupkg))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        if (!entry.getName().contains("/") && entry.getName().toLowerCase(Locale.ENGLISH).endsWith(".nuspec")) {
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
          factory.setNamespaceAware(true);
          Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes()))
              .getDocumentElement();
          Map<String, Object> metadata = new LinkedHashMap<>();
          for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && "metadata".equals(element.getLocalName())) {
              for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element property && NUSPEC_PROPERTIES.containsKey(property.getLocalName())) {
                  metadata.put(NUSPEC_PROPERTIES.get(property.getLocalName()), property.getTextContent().trim());
                }
                else if (child instanceof Element property
                    && "requireLicenseAcceptance".equals(property.getLocalName())) {
                  metadata.put("REQUIRELICENSEACCEPTANCE", Boolean.parseBoolean(property.getTextContent().trim()));
                }
              }
            }
          }
          if (metadata.get("ID") == null || metadata.get("VERSION") == null) {
            throw new IllegalArgumentException("the .nuspec has no id or version");
          }
          return metadata;
        }
      }
    }
    throw new IllegalArgumentException("no .nuspec at its root");
  }

  private static String hash(final String algorithm, final byte[] bytes) {
    return HexFormat.of().formatHex(digest(algorithm, bytes));
  }

  private static byte[] digest(final String algorithm, final byte[] bytes) {
    try {
      return MessageDigest.getInstance(algorithm).digest(bytes);
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
