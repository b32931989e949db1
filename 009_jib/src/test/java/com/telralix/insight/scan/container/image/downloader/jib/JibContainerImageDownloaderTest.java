/*
 * Runs the downloader end to end against an in-process registry. The certificate is made once for
 * the class, and each test gets a fresh HTTPS server that serves bytes from the content map,
 * looked up by the last path segment. The tests cover platform choice from a manifest list, blob
 * and config downloads, the digest of a single manifest, the retry after a 401, and argument
 * errors.
 */
package com.telralix.insight.scan.container.image.downloader.jib;

import com.google.cloud.tools.jib.api.ImageReference;
import com.google.cloud.tools.jib.event.EventHandlers;
import com.google.cloud.tools.jib.http.FailoverHttpClient;
import com.google.cloud.tools.jib.registry.RegistryClient;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telralix.insight.scan.container.image.ContainerImageScanException;
import com.telralix.insight.scan.container.image.downloader.ImageManifestInfo;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult.ScanErrorCode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the downloader against a small registry (Docker registry API v2) on the loopback interface, served over
 * HTTPS with a self-signed certificate (the client fails over to trusting it, as for any insecure registry).
 */
class JibContainerImageDownloaderTest {

  private static final String V22 = "application/vnd.docker.distribution.manifest.v2+json";

  private static final String LIST = "application/vnd.docker.distribution.manifest.list.v2+json";

  /** content by manifest reference or blob digest, with its media type */
  private final Map<String, byte[]> content = new HashMap<>();

  /**
   * Holds the media type for each content key, sent as Content-Type; the value unauthorized
   * instead marks a key that the server answers with 401.
   */
  private final Map<String, String> mediaTypes = new HashMap<>();

  /**
   * Counts every manifest request, including those answered with 401 or 404, so the number of
   * retries can be checked.
   */
  private final AtomicInteger manifestRequests = new AtomicInteger();

  private static SSLContext ssl;

  private HttpsServer server;

  private String registry;

  private final byte[] layer = "layer bytes".getBytes(StandardCharsets.UTF_8);

  /**
   * The architecture amd64 in this config JSON is read back through downloadImageConfigSpec.
   */
  private final byte[] config = "{\"architecture\":\"amd64\",\"os\":\"linux\",\"rootfs\":{\"type\":\"layers\",\"diff_ids\":[\"sha256:aa\"]}}"
      .getBytes(StandardCharsets.UTF_8);

  @TempDir
  Path dir;

  @BeforeAll
  static void createCertificate(@TempDir final Path keys) throws Exception {
    Path store = keys.resolve("registry.p12");
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-keyalg", "EC",
        "-alias", "registry", "-dname", "CN=127.0.0.1", "-validity", "2").redirectErrorStream(true).start();
    // Reading the merged output to its end keeps keytool from blocking on a full pipe before
    // waitFor.
    keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
    assertEquals(0, keytool.waitFor());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(store)) {
      keyStore.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, "changeit".toCharArray());
    ssl = SSLContext.getInstance("TLS");
    // Only key managers are given, because the server presents a certificate but checks none from
    // clients.
    ssl.init(keyManagers.getKeyManagers(), null, null);
  }

  @BeforeEach
  void startRegistry() throws Exception {
    // Port 0 takes a free ephemeral port, which is read back afterwards to build the registry
    // address.
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/v2/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The last path segment is the lookup key: the tag or digest for /v2/<repo>/manifests/<ref>
      // and the digest for /v2/<repo>/blobs/<digest>, so content must be stored under those names.
      String key = path.substring(path.lastIndexOf('/') + 1);
      if (path.contains("/manifests/")) {
        manifestRequests.incrementAndGet();
      }
      byte[] body = content.get(key);
      // The bare /v2/ check answers 200. A missing key gets 404, unless it is marked unauthorized,
      // in which case it gets 401 with a Basic challenge. A length of -1 sends no body.
      if (path.equals("/v2/") || body == null) {
        int status = "unauthorized".equals(mediaTypes.get(key)) ? 401 : path.equals("/v2/") ? 200 : 404;
        if (status == 401) {
          exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
        }
        exchange.sendResponseHeaders(status, -1);
      }
      else {
        exchange.getResponseHeaders().add("Content-Type", mediaTypes.get(key));
        // The digest header is computed from the bytes being served, so it matches what the client
        // hashes.
        exchange.getResponseHeaders().add("Docker-Content-Digest", digest(body));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
    registry = "127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterEach
  void stopRegistry() {
    server.stop(0);
  }

  /**
   * Returns sha256: followed by 64 lowercase hex digits; %02x keeps the leading zero of each byte.
   */
  private static String digest(final byte[] bytes) {
    try {
      StringBuilder hex = new StringBuilder("sha256:");
      for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private String put(final String key, final String mediaType, final byte[] bytes) {
    // A null key stores the bytes under their own digest, which is the name a blob or by-digest
    // manifest request ends with; the name is returned so callers can build references from it.
    String name = key != null ? key : digest(bytes);
    content.put(name, bytes);
    mediaTypes.put(name, mediaType);
    return name;
  }

  /**
   * Builds a V2.2 manifest whose config and single layer carry the real sizes and digests of
   * config and layer, so downloading them resolves against the same map.
   */
  private byte[] imageManifest() {
    return ("{\"schemaVersion\":2,\"mediaType\":\"" + V22 + "\",\"config\":{\"mediaType\":"
        + "\"application/vnd.docker.container.image.v1+json\",\"size\":" + config.length + ",\"digest\":\"" + digest(config)
        + "\"},\"layers\":[{\"mediaType\":\"application/vnd.docker.image.rootfs.diff.tar.gzip\",\"size\":" + layer.length
        + ",\"digest\":\"" + digest(layer) + "\"}]}").getBytes(StandardCharsets.UTF_8);
  }

  private JibContainerImageDownloader downloader(final String reference) throws Exception {
    ImageReference imageReference = ImageReference.parse(registry + "/" + reference);
    // The client is built for the parsed registry and repository; the failover client lets it
    // accept the self-signed certificate, and its handler drops log events.
    RegistryClient client = RegistryClient.factory(EventHandlers.NONE, imageReference.getRegistry(),
        imageReference.getRepository(), new FailoverHttpClient(true, true, ignored -> { })).newRegistryClient();
    return new JibContainerImageDownloader(client, imageReference);
  }

  @Test
  void picksLinuxAmd64FromManifestListAndDownloadsItsBlobs() throws Exception {
    put(null, "application/octet-stream", layer);
    put(null, "application/octet-stream", config);
    byte[] amd64 = imageManifest();
    // The arm64 manifest is listed first in the list below, yet the assertions expect the amd64
    // one to be chosen.
    byte[] arm64 = ("{\"schemaVersion\":2,\"mediaType\":\"" + V22 + "\",\"config\":{\"mediaType\":\"x\",\"size\":1,"
        + "\"digest\":\"sha256:" + "b".repeat(64) + "\"},\"layers\":[]}").getBytes(StandardCharsets.UTF_8);
    String amd64Digest = put(null, V22, amd64);
    String arm64Digest = put(null, V22, arm64);
    put("1.0", LIST, ("{\"schemaVersion\":2,\"mediaType\":\"" + LIST + "\",\"manifests\":["
        + "{\"mediaType\":\"" + V22 + "\",\"size\":" + arm64.length + ",\"digest\":\"" + arm64Digest
        + "\",\"platform\":{\"architecture\":\"arm64\",\"os\":\"linux\"}},"
        + "{\"mediaType\":\"" + V22 + "\",\"size\":" + amd64.length + ",\"digest\":\"" + amd64Digest
        + "\",\"platform\":{\"architecture\":\"amd64\",\"os\":\"linux\"}}]}").getBytes(StandardCharsets.UTF_8));

    JibContainerImageDownloader downloader = downloader("library/app:1.0");
    ImageManifestInfo info = downloader.getImageInfo();

    // For a manifest list, the reported digest is that of the chosen platform manifest, not of the
    // list itself.
    assertEquals(amd64Digest, info.getDigest().toString());
    assertTrue(info.getManifest().isV22Manifest());
    assertEquals(digest(layer), info.getManifest().getLayers().get(0).getDigest());
    assertEquals(digest(config), info.getManifest().getContainerConfiguration().getDigest());

    File tar = downloader.downloadLayerBlob(digest(layer), dir);
    assertEquals(dir.resolve("layer.tar").toFile(), tar);
    assertArrayEquals(layer, Files.readAllBytes(tar.toPath()));
    assertEquals("amd64", downloader.downloadImageConfigSpec(digest(config)).architecture);
    assertEquals("1.0", downloader.getTag());
    assertEquals("library/app", downloader.getImageFullName());
  }

  @Test
  void singleManifestIsIdentifiedByItsConfigDigest() throws Exception {
    put("latest", V22, imageManifest());

    // The reference has no tag, so the manifest is requested as latest, which is the key stored
    // above.
    ImageManifestInfo info = downloader("library/app").getImageInfo();

    // A single manifest is identified by its config digest rather than by the manifest's own
    // digest.
    assertEquals(digest(config), info.getDigest().toString());
  }

  @Test
  void unauthorizedRegistryIsRetriedOnceThenReportedAsRegistryError() throws Exception {
    mediaTypes.put("2.0", "unauthorized");

    ContainerImageScanException e =
        assertThrows(ContainerImageScanException.class, () -> downloader("library/app:2.0").getImageInfo());

    assertEquals(ScanErrorCode.SCAN_ERR_REGISTRY_API, e.getErrorCode());
    // Two manifest requests are expected: the first 401 is retried once, and the second failure is
    // reported as a registry error.
    assertEquals(2, manifestRequests.get());
  }

  @Test
  void constructorRejectsBadReferences() {
    // An unparsable reference string fails at construction with the argument error code.
    assertEquals(ScanErrorCode.SCAN_ERR_ARGUMENT, assertThrows(ContainerImageScanException.class,
        () -> new JibContainerImageDownloader(null, "Not A Valid Reference!", null, null)).getErrorCode());
  }

  @Test
  void blankDigestsAreRejected() throws Exception {
    JibContainerImageDownloader downloader = downloader("library/app:1.0");

    // Blank and empty digests fail with IllegalArgumentException for both blob and config
    // downloads.
    assertThrows(IllegalArgumentException.class, () -> downloader.downloadLayerBlob(" ", dir));
    assertThrows(IllegalArgumentException.class, () -> downloader.downloadImageConfigSpec(""));
  }
}
