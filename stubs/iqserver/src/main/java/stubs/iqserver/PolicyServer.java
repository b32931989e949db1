/*
 * Stand-in for the policy server (firewall, application evaluations) and its health data service, which the
 * repository manager's policy-server client and health check call: a small HTTP server on this machine, holding what
 * it is sent in memory and computing each answer from it and from its settings.
 *
 * Settings (a properties file, or Properties in code):
 *   users=admin:admin123,...            who may call (HTTP basic); the health data service calls need none
 *   policy.<name>=<threat level> <type> <regular expression of component paths>   (type security, license or malicious)
 *   applications=<public id>,...        applications that may be evaluated
 *   ignorePatterns.<format>=<regex>,... paths of a format the firewall leaves alone
 *   quarantine.message=<text>           message shown with quarantined components
 *   version=1.190.0, features=firewall  product version and features told
 *   rhc.scanIntervalSeconds=86400       time between health check scans of a repository
 *
 * A component (by path) matching a policy gets an alert; in a repository whose quarantine is on, a new component with
 * an alert of threat level 7 or more is quarantined, until it is released (POST /admin/release?repository=&pathname=)
 * or quarantine is switched off. Health check scans get a report (counts of components with security and license
 * alerts, and a summary page); malicious content is counted per format from the latest scans.
 *
 * Run: java -jar stubs/iqserver/target/iqserver-1.0.0-SNAPSHOT-runnable.jar <port> [settings file]
 */
package stubs.iqserver;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PolicyServer
    implements AutoCloseable
{
  /**
   * Alerts of this threat level or more fail a component (quarantine it, where quarantine is on).
   */
  static final int FAIL_THREAT_LEVEL = 7;

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final HttpServer server;

  private final Map<String, String> users = new HashMap<>();

  private final List<Policy> policies = new ArrayList<>();

  private final List<String> applications;

  private final Map<String, List<String>> ignorePatterns = new LinkedHashMap<>();

  private final Properties settings;

  /** The repositories of the repository managers, by "instance/repository". */
  private final Map<String, Repository> repositories = new LinkedHashMap<>();

  /** The repositories each repository manager onboarded, by instance and name, with the time of their change. */
  private final Map<String, Map<String, Onboarded>> onboarded = new LinkedHashMap<>();

  /** The latest health check scan of each repository, by "instance/repository". */
  private final Map<String, HealthCheckScan> scans = new LinkedHashMap<>();

  private final Map<String, List<Evaluation>> evaluations = new LinkedHashMap<>();

  private final Map<String, Long> catalogDates = new HashMap<>();

  record Policy(String name, int threatLevel, String type, Pattern pattern) { }

  record Component(String pathname, String hash, String format, List<Policy> alerts, boolean quarantined,
                   Long releasedAt) { }

  record Onboarded(ObjectNode repository, long changed, boolean byPolicyServer) { }

  record HealthCheckScan(String format, Map<String, String> items, long uploaded) { }

  record Evaluation(String scanId, String stageId, Map<String, String> items, long time) { }

  static class Repository
  {
    boolean enabled;

    boolean quarantine;

    final Map<String, Component> components = new LinkedHashMap<>();

    final List<String> audited = new ArrayList<>();

    final List<String> removed = new ArrayList<>();

    final Map<String, ObjectNode> proprietaryNames = new LinkedHashMap<>();
  }

  public PolicyServer(final int port, final Properties settings) throws IOException {
    this.settings = settings;
    for (String user : settings.getProperty("users", "").split(",")) {
      String[] pair = user.trim().split(":", 2);
      if (pair.length == 2) {
        users.put(pair[0], pair[1]);
      }
    }
    for (String key : settings.stringPropertyNames()) {
      if (key.startsWith("policy.")) {
        String[] parts = settings.getProperty(key).trim().split("\\s+", 3);
        policies.add(new Policy(key.substring("policy.".length()), Integer.parseInt(parts[0]), parts[1],
            Pattern.compile(parts[2])));
      }
      else if (key.startsWith("ignorePatterns.")) {
        ignorePatterns.put(key.substring("ignorePatterns.".length()),
            Arrays.asList(settings.getProperty(key).split(",")));
      }
    }
    applications = Arrays.stream(settings.getProperty("applications", "").split(","))
        .map(String::trim).filter(name -> !name.isEmpty()).toList();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(final String[] args) throws Exception {
    Properties settings = new Properties();
    if (args.length > 1) {
      try (Reader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
        settings.load(reader);
      }
    }
    PolicyServer policyServer = new PolicyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8071, settings);
    System.out.println("Policy server on " + policyServer.url());
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
    ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
  }

  /**
   * The paths audited in the repository of the repository manager's instance.
   */
  public synchronized List<String> audited(final String instance, final String repository) {
    return List.copyOf(repository(instance, repository).audited);
  }

  /**
   * The repositories the repository manager's instance onboarded, by name, as it sent them.
   */
  public synchronized Map<String, JsonNode> onboarded(final String instance) {
    return onboarded.getOrDefault(instance, Map.of()).entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().repository()));
  }

  /**
   * The proprietary names of a format the repository manager's instance sent for the repository.
   */
  public synchronized JsonNode proprietaryNames(final String instance, final String repository, final String format) {
    return repository(instance, repository).proprietaryNames.get(format);
  }

  /**
   * Whether quarantine is on for the repository of the repository manager's instance.
   */
  public synchronized boolean isQuarantineOn(final String instance, final String repository) {
    return repository(instance, repository).quarantine;
  }

  /**
   * The paths removed from the repository of the repository manager's instance.
   */
  public synchronized List<String> removed(final String instance, final String repository) {
    return List.copyOf(repository(instance, repository).removed);
  }

  /**
   * The number of evaluations of the application.
   */
  public synchronized int evaluationCount(final String application) {
    return evaluations.getOrDefault(application, List.of()).size();
  }

  private void handle(final HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      String rawPath = exchange.getRequestURI().getRawPath();
      List<String> path = Arrays.stream(rawPath.split("/")).filter(segment -> !segment.isEmpty())
          .map(segment -> URLDecoder.decode(segment, StandardCharsets.UTF_8)).toList();
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      byte[] body = exchange.getRequestBody().readAllBytes();
      boolean open = rawPath.startsWith("/rest/rhc/") || rawPath.startsWith("/ui/links/");
      if (!open && !users.isEmpty() && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"policy server\"");
        send(exchange, 401, "text/plain", "Unauthorized");
        return;
      }
      Object answer;
      synchronized (this) {
        answer = answer(method, path, query, body);
      }
      if (answer instanceof Integer status) {
        send(exchange, status, "text/plain", "");
      }
      else if (answer instanceof byte[] bytes) {
        send(exchange, 200, "application/zip", bytes);
      }
      else if (answer instanceof String html) {
        send(exchange, 200, "text/html", html);
      }
      else {
        send(exchange, 200, "application/json", MAPPER.writeValueAsBytes(answer));
      }
    }
    catch (RuntimeException e) {
      send(exchange, 400, "text/plain", String.valueOf(e));
    }
    finally {
      exchange.close();
    }
  }

  /**
   * The answer: an object sent as JSON, an HTML page (String), a zip (byte[]) or a status with no body (Integer).
   */
  private Object answer(
      final String method,
      final List<String> path,
      final Map<String, String> query,
      final byte[] body) throws IOException
  {
    String route = method + " " + String.join("/", path.subList(0, Math.min(path.size(), 3)));
    if (path.size() == 4 && route.equals("PUT admin/repositories/" + path.get(2))) {
      return configureByPolicyServer(path.get(2), path.get(3), (ObjectNode) MAPPER.readTree(body));
    }
    switch (route) {
      case "GET rest/product/version":
        return Map.of("version", settings.getProperty("version", "1.190.0"));
      case "GET rest/product/features":
        return settings.getProperty("features", "firewall").split(",");
      case "GET rest/firewall/ignorePatterns":
        return Map.of("regexpsByRepositoryFormat", ignorePatterns);
      case "GET rest/firewall/quarantine":
        return settings.containsKey("quarantine.message") ? settings.getProperty("quarantine.message") : 404;
      case "POST api/v2/components":
        return catalogDates(MAPPER.readTree(body));
      case "GET api/v2/applications":
        return Map.of("applicationSummaries",
            applications.stream().map(name -> Map.of("publicId", name, "name", name)).toList());
      case "POST api/v2/applications":
        return evaluate(path.get(3), query.get("stageId"), body);
      case "POST api/v2/repositories":
        return quarantinedPathnames(repository(path.get(3), path.get(4)), MAPPER.readTree(body));
      case "POST admin/release":
        return release(query.get("repository"), query.get("pathname"));
      case "GET ui/links/repository":
        return repositoryReport(path.get(3), path.get(4), query.get("pathname"));
      case "GET ui/links/application":
        return applicationReport(path.get(3), path.get(4));
      default:
        break;
    }
    if (path.size() >= 5 && path.get(0).equals("rest") && path.get(1).equals("repositories")) {
      return repositoryCall(method, path.get(3), path.get(4), path.subList(5, path.size()), query, body);
    }
    if (path.size() >= 4 && route.endsWith("rest/integration/repositories")) {
      return onboarding(method, path.get(3), path.size() > 4 ? path.get(4) : "", query, body);
    }
    if (path.size() >= 4 && path.get(0).equals("rest") && path.get(1).equals("rhc")) {
      return healthCheck(method, path, body);
    }
    return 404;
  }

  private Object repositoryCall(
      final String method,
      final String instance,
      final String name,
      final List<String> call,
      final Map<String, String> query,
      final byte[] body) throws IOException
  {
    Repository repository = repository(instance, name);
    String route = method + " " + String.join("/", call);
    if (route.startsWith("PUT enabled/")) {
      repository.enabled = Boolean.parseBoolean(call.get(1));
      return 204;
    }
    if (route.startsWith("PUT quarantine/")) {
      repository.quarantine = Boolean.parseBoolean(call.get(1));
      if (!repository.quarantine) {
        List.copyOf(repository.components.values()).stream().filter(Component::quarantined)
            .forEach(component -> release(repository, component));
      }
      return 204;
    }
    switch (route) {
      case "POST components/audit":
        for (JsonNode request : MAPPER.readTree(body).path("components")) {
          repository.audited.add(evaluate(repository, request, false).pathname());
        }
        return 204;
      case "POST components/quarantine":
      case "POST components/metadata":
        ArrayNode results = MAPPER.createArrayNode();
        int index = 0;
        for (JsonNode request : MAPPER.readTree(body).path("components")) {
          Component component = evaluate(repository, request, route.endsWith("quarantine"));
          ObjectNode result = results.addObject().put("requestIndex", index++)
              .put("quarantine", component.quarantined() && component.releasedAt() == null);
          ArrayNode alerts = result.putArray("policyAlerts");
          component.alerts().forEach(policy -> {
            ObjectNode alert = alerts.addObject();
            alert.putObject("trigger").put("policyName", policy.name()).put("threatLevel", policy.threatLevel());
            alert.putArray("actions").addObject()
                .put("actionTypeId", policy.threatLevel() >= FAIL_THREAT_LEVEL ? "fail" : "warn");
          });
        }
        return Map.of("componentEvalResults", results);
      case "GET summary":
        return summary(instance, name, repository);
      case "GET components/report":
        return Map.of("reportUrl", "/ui/links/repository/" + instance + "/" + name + "?pathname="
            + java.net.URLEncoder.encode(plain(query.get("pathname")), StandardCharsets.UTF_8));
      case "GET components/unquarantined":
        long since = Long.parseLong(query.getOrDefault("since", "0"));
        return Map.of("pathnames", repository.components.values().stream()
            .filter(component -> component.releasedAt() != null && component.releasedAt() >= since)
            .map(Component::pathname).toList());
      case "DELETE components":
        repository.components.remove(plain(query.get("pathname")));
        repository.removed.add(plain(query.get("pathname")));
        return 204;
      case "POST proprietary":
        ObjectNode names = (ObjectNode) MAPPER.readTree(body);
        repository.proprietaryNames.put(names.path("format").asText(), names);
        return 204;
      default:
        return 404;
    }
  }

  /**
   * The component of the request, evaluated against the policies when it is new (or its content changed); a new one
   * with a failing alert is quarantined when asked to be and the repository's quarantine is on.
   */
  private Component evaluate(final Repository repository, final JsonNode request, final boolean quarantine) {
    String pathname = plain(request.path("pathname").asText());
    String hash = request.path("hash").asText(null);
    Component known = repository.components.get(pathname);
    if (known != null && (hash == null || hash.equals(known.hash()))) {
      return known;
    }
    List<Policy> alerts = alerts(pathname);
    boolean failing = alerts.stream().anyMatch(policy -> policy.threatLevel() >= FAIL_THREAT_LEVEL);
    Component component = new Component(pathname, hash, request.path("format").asText(), alerts,
        quarantine && repository.quarantine && failing, null);
    repository.components.put(pathname, component);
    return component;
  }

  private List<Policy> alerts(final String pathname) {
    return policies.stream().filter(policy -> policy.pattern().matcher(plain(pathname)).matches()).toList();
  }

  /**
   * The path without a leading slash.
   */
  private static String plain(final String pathname) {
    return pathname != null && pathname.startsWith("/") ? pathname.substring(1) : pathname;
  }

  private Object release(final String repositoryName, final String pathname) {
    int released = 0;
    for (Map.Entry<String, Repository> entry : repositories.entrySet()) {
      Component component = entry.getValue().components.get(plain(pathname));
      if (entry.getKey().endsWith("/" + repositoryName) && component != null && component.quarantined()) {
        release(entry.getValue(), component);
        released++;
      }
    }
    return released > 0 ? 204 : 404;
  }

  private static void release(final Repository repository, final Component component) {
    repository.components.put(component.pathname(), new Component(component.pathname(), component.hash(),
        component.format(), component.alerts(), true, System.currentTimeMillis()));
  }

  private Object summary(final String instance, final String name, final Repository repository) {
    List<Component> affected = repository.components.values().stream()
        .filter(component -> !component.alerts().isEmpty()).toList();
    Map<String, Object> summary = new LinkedHashMap<>();
    summary.put("affectedComponentCount", affected.size());
    summary.put("criticalComponentCount", affected.stream().filter(c -> maxThreat(c.alerts()) >= 8).count());
    summary.put("severeComponentCount", affected.stream().filter(c -> maxThreat(c.alerts()) >= 4)
        .filter(c -> maxThreat(c.alerts()) < 8).count());
    summary.put("moderateComponentCount", affected.stream().filter(c -> maxThreat(c.alerts()) < 4).count());
    summary.put("quarantinedComponentCount", repository.components.values().stream()
        .filter(c -> c.quarantined() && c.releasedAt() == null).count());
    summary.put("reportUrl", "/ui/links/repository/" + instance + "/" + name);
    return summary;
  }

  private static int maxThreat(final List<Policy> alerts) {
    return alerts.stream().mapToInt(Policy::threatLevel).max().orElse(0);
  }

  /**
   * For each path of components asked about, the paths evaluated under it and whether each is quarantined.
   */
  private Object quarantinedPathnames(final Repository repository, final JsonNode paths) {
    List<Object> pathVersions = new ArrayList<>();
    for (int index = 0; index < paths.size(); index++) {
      String prefix = paths.get(index).asText().replaceAll("^/|/$", "") + "/";
      pathVersions.add(Map.of("requestIndex", index, "repositoryComponentPaths", repository.components.values()
          .stream().filter(component -> component.pathname().startsWith(prefix))
          .map(component -> Map.of("pathname", component.pathname(),
              "quarantine", component.quarantined() && component.releasedAt() == null)).toList()));
    }
    return Map.of("pathVersions", pathVersions);
  }

  /**
   * When each package URL asked about was first asked about.
   */
  private Object catalogDates(final JsonNode request) {
    long now = System.currentTimeMillis();
    Map<String, Long> dates = new LinkedHashMap<>();
    request.path("packageUrls").forEach(url -> dates.put(url.asText(), catalogDates.computeIfAbsent(url.asText(),
        key -> now)));
    return dates;
  }

  private Object onboarding(
      final String method,
      final String instance,
      final String call,
      final Map<String, String> query,
      final byte[] body) throws IOException
  {
    Map<String, Onboarded> repositoriesOf = onboarded.computeIfAbsent(instance, key -> new LinkedHashMap<>());
    long now = System.currentTimeMillis();
    if ("POST".equals(method) && "configureRepositories".equals(call)) {
      MAPPER.readTree(body).path("repositories").forEach(repository -> repositoriesOf.put(
          repository.path("name").asText(), new Onboarded((ObjectNode) repository, now, false)));
      return 204;
    }
    if ("GET".equals(method) && "getConfiguredRepositories".equals(call)) {
      long since = Long.parseLong(query.getOrDefault("sinceUtcTimestamp", "0"));
      return repositoriesOf.values().stream().filter(Onboarded::byPolicyServer)
          .filter(repository -> repository.changed() > since).map(Onboarded::repository).toList();
    }
    if ("DELETE".equals(method)) {
      return repositoriesOf.remove(call) != null ? 204 : 404;
    }
    return 404;
  }

  /**
   * A change of a repository's firewall settings made at the policy server, which the repository manager picks up.
   */
  private Object configureByPolicyServer(final String instance, final String name, final ObjectNode settings) {
    Map<String, Onboarded> repositoriesOf = onboarded.computeIfAbsent(instance, key -> new LinkedHashMap<>());
    Onboarded known = repositoriesOf.get(name);
    ObjectNode repository = known != null ? known.repository().deepCopy() : MAPPER.createObjectNode().put("name", name);
    repository.setAll(settings);
    repositoriesOf.put(name, new Onboarded(repository, System.currentTimeMillis(), true));
    return 204;
  }

  private Object healthCheck(final String method, final List<String> path, final byte[] body) throws IOException {
    String kind = path.get(2);
    long interval = Long.parseLong(settings.getProperty("rhc.scanIntervalSeconds", "86400"));
    long now = System.currentTimeMillis();
    if ("extras".equals(kind) && path.size() == 5 && "maliciousContent".equals(path.get(3))) {
      Map<String, Long> counts = new LinkedHashMap<>();
      scans.forEach((key, scan) -> {
        if (key.startsWith(path.get(4) + "/")) {
          counts.merge(scan.format(), scan.items().keySet().stream()
              .filter(item -> alerts(item).stream().anyMatch(policy -> "malicious".equals(policy.type()))).count(),
              Long::sum);
        }
      });
      return counts;
    }
    if (path.size() != 5) {
      return 404;
    }
    String key = path.get(3) + "/" + path.get(4);
    HealthCheckScan scan = scans.get(key);
    if ("scan".equals(kind)) {
      switch (method) {
        case "GET":
          return scan == null ? Map.of("nextScanUpload", "0") : Map.of("nextScanUpload",
              String.valueOf(Math.max(0, (scan.uploaded() - now) / 1000 + interval)), "nextReportDownload", "0");
        case "PUT":
          HealthCheckScan uploaded = readScan(body);
          scans.put(key, new HealthCheckScan(uploaded.format(), uploaded.items(), now));
          return Map.of("nextScanUpload", String.valueOf(interval), "nextReportDownload", "0");
        case "DELETE":
          scans.remove(key);
          return 204;
        default:
          return 404;
      }
    }
    return "report".equals(kind) && "GET".equals(method) && scan != null ? report(path.get(4), scan) : 404;
  }

  /**
   * The report bundle of a scan: report.properties (counts of components with security and license alerts) and
   * summary/summary.html.
   */
  private byte[] report(final String repositoryName, final HealthCheckScan scan) throws IOException {
    Map<String, List<Policy>> affected = new LinkedHashMap<>();
    scan.items().keySet().forEach(item -> {
      List<Policy> alerts = alerts(item);
      if (!alerts.isEmpty()) {
        affected.put(item, alerts);
      }
    });
    long security = affected.values().stream()
        .filter(alerts -> alerts.stream().anyMatch(policy -> !"license".equals(policy.type()))).count();
    long license = affected.values().stream()
        .filter(alerts -> alerts.stream().anyMatch(policy -> "license".equals(policy.type()))).count();
    StringBuilder html = new StringBuilder("<html><body><h1>Health check of " + escape(repositoryName) + "</h1><p>"
        + scan.items().size() + " components scanned, " + security + " with security issues, " + license
        + " with license issues</p><ul>");
    affected.forEach((item, alerts) -> html.append("<li>").append(escape(item)).append(": ")
        .append(escape(alerts.stream().map(Policy::name).collect(Collectors.joining(", ")))).append("</li>"));
    html.append("</ul></body></html>");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("report.properties"));
      zip.write(("components=" + scan.items().size() + "\nissues.security=" + security + "\nissues.license=" + license
          + "\n").getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("summary/summary.html"));
      zip.write(html.toString().getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  /**
   * An application evaluation of a scan (gzipped XML of the scanner) of the application's files.
   */
  private Object evaluate(final String application, final String stageId, final byte[] body) throws IOException {
    if (!applications.contains(application)) {
      return 404;
    }
    Evaluation evaluation = new Evaluation(UUID.randomUUID().toString(), stageId, readScan(body).items(),
        System.currentTimeMillis());
    evaluations.computeIfAbsent(application, key -> new ArrayList<>()).add(evaluation);
    List<Map<String, Object>> alerts = new ArrayList<>();
    evaluation.items().keySet().forEach(item -> alerts(item).forEach(policy -> alerts.add(
        Map.of("pathname", item, "policyName", policy.name(), "threatLevel", policy.threatLevel()))));
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("scanId", evaluation.scanId());
    result.put("applicationPublicId", application);
    result.put("componentCount", evaluation.items().size());
    result.put("policyAlerts", alerts);
    result.put("reportUrl", "/ui/links/application/" + application + "/" + evaluation.scanId());
    return result;
  }

  private String repositoryReport(final String instance, final String name, final String pathname) {
    StringBuilder html = new StringBuilder("<html><body><h1>" + escape(name) + "</h1><ul>");
    repository(instance, name).components.values().stream()
        .filter(component -> pathname == null || component.pathname().equals(plain(pathname)))
        .forEach(component -> html.append("<li>").append(escape(component.pathname()))
            .append(component.quarantined() && component.releasedAt() == null ? " (quarantined)" : "").append(": ")
            .append(escape(component.alerts().stream().map(policy -> policy.name() + " (" + policy.threatLevel() + ")")
                .collect(Collectors.joining(", ")))).append("</li>"));
    return html.append("</ul></body></html>").toString();
  }

  private Object applicationReport(final String application, final String scanId) {
    return evaluations.getOrDefault(application, List.of()).stream()
        .filter(evaluation -> evaluation.scanId().equals(scanId)).findFirst()
        .<Object>map(evaluation -> "<html><body><h1>" + escape(application) + " (" + escape(evaluation.stageId())
            + ")</h1><ul>" + evaluation.items().keySet().stream().map(item -> "<li>" + escape(item) + ": "
            + escape(alerts(item).stream().map(Policy::name).collect(Collectors.joining(", "))) + "</li>")
            .collect(Collectors.joining()) + "</ul></body></html>")
        .orElse(404);
  }

  private Repository repository(final String instance, final String name) {
    return repositories.computeIfAbsent(instance + "/" + name, key -> new Repository());
  }

  /**
   * The items (path, SHA-1) and repository format of a scan written by the scanner (gzipped XML).
   */
  private static HealthCheckScan readScan(final byte[] body) throws IOException {
    Map<String, String> items = new LinkedHashMap<>();
    String[] format = {null};
    try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(body))) {
      SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler()
      {
        @Override
        public void startElement(final String uri, final String localName, final String name, final Attributes attributes) {
          if ("item".equals(name)) {
            items.put(attributes.getValue("path"), attributes.getValue("sha1"));
          }
          else if ("repository".equals(name)) {
            format[0] = attributes.getValue("format");
          }
        }
      });
    }
    catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
      throw new IllegalArgumentException("Not a scan: " + e.getMessage(), e);
    }
    return new HealthCheckScan(format[0], items, 0);
  }

  private boolean authorized(final String authorization) {
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return false;
    }
    String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
        .split(":", 2);
    return pair.length == 2 && pair[1].equals(users.get(pair[0]));
  }

  private static Map<String, String> query(final String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] parts = pair.split("=", 2);
        query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
            parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  private static String escape(final String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static void send(final HttpExchange exchange, final int status, final String type, final String text)
      throws IOException
  {
    send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body)
      throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, status == 204 || body.length == 0 ? -1 : body.length);
    if (status != 204 && body.length > 0) {
      exchange.getResponseBody().write(body);
    }
  }
}
