/*
 * Stand-in for the host's repository servlet: /repository/{name}/{path} is dispatched to the named
 * repository's view facet and its response written back (a refused request: 401 with a basic challenge when
 * nobody is logged in, else 403). Also keeps the base URL of each request for the repositories' URLs.
 */
package org.sonatype.nexus.repository.view.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.PartPayload;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;

public class ViewServlet
    extends HttpServlet
{
  private static final Logger log = LoggerFactory.getLogger(ViewServlet.class);

  private final transient RepositoryManager repositoryManager;

  public ViewServlet(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  /**
   * Serves /repository/* on the handler, and keeps the base URL of every request.
   */
  public static void register(final ServletContextHandler handler, final RepositoryManager repositoryManager)
      throws IOException
  {
    ServletHolder holder = new ServletHolder(new ViewServlet(repositoryManager));
    holder.getRegistration().setMultipartConfig(
        new MultipartConfigElement(Files.createTempDirectory("nexus-upload").toString()));
    handler.addServlet(holder, "/repository/*");
    handler.addFilter(new FilterHolder(new BaseUrlFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
  }

  @Override
  protected void service(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse)
      throws IOException, ServletException
  {
    String pathInfo = httpRequest.getPathInfo();
    String name = pathInfo == null ? "" : pathInfo.substring(1).split("/", 2)[0];
    Repository repository = name.isEmpty() ? null : repositoryManager.get(name);
    if (repository == null) {
      sendText(httpResponse, 404, "Repository not found");
      return;
    }
    Request request = request(httpRequest, pathInfo.substring(1 + name.length()));
    try {
      // A "describe" query parameter gets no special treatment in this stub: it reaches the facet
      // like any other parameter. The host's servlet instead answers it with a description of the
      // request and its response.
      send(httpRequest, httpResponse, repository.facet(ViewFacet.class).dispatch(request));
    }
    catch (UnauthenticatedException e) {
      httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"Repository Manager\"");
      sendText(httpResponse, 401, e.getMessage());
    }
    catch (AuthorizationException e) {
      sendText(httpResponse, 403, e.getMessage());
    }
    catch (Exception e) {
      log.warn("Failed to serve {} of {}", request, name, e);
      sendText(httpResponse, 500, e.toString());
    }
  }

  private static Request request(final HttpServletRequest httpRequest, final String path)
      throws IOException, ServletException
  {
    Headers headers = new Headers();
    for (String header : Collections.list(httpRequest.getHeaderNames())) {
      headers.set(header, Collections.list(httpRequest.getHeaders(header)));
    }
    Parameters parameters = new Parameters();
    for (Map.Entry<String, List<String>> parameter : queryParameters(httpRequest.getQueryString()).entrySet()) {
      parameters.set(parameter.getKey(), parameter.getValue().toArray(new String[0]));
    }
    Request.Builder builder = new Request.Builder()
        .action(httpRequest.getMethod())
        .path(path.isEmpty() ? "/" : path)
        .headers(headers)
        .parameters(parameters);
    String contentType = httpRequest.getContentType();
    if (contentType != null && contentType.startsWith("multipart/form-data")) {
      builder.multiparts(() -> parts(httpRequest).iterator());
    }
    if (httpRequest.getContentLengthLong() > 0 || httpRequest.getHeader("Transfer-Encoding") != null) {
      builder.payload(new ServletRequestPayload(httpRequest));
    }
    return builder.build();
  }

  /**
   * The parameters of the query string only: a body is the payload, whatever its content type.
   */
  private static Map<String, List<String>> queryParameters(final String query) {
    Map<String, List<String>> parameters = new LinkedHashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        if (!pair.isEmpty()) {
          int equals = pair.indexOf('=');
          String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
          String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
          parameters.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
      }
    }
    return parameters;
  }

  /**
   * The parts of a multipart request, read from its body when first asked for.
   */
  private static List<PartPayload> parts(final HttpServletRequest httpRequest) {
    List<PartPayload> parts = new ArrayList<>();
    try {
      for (Part part : httpRequest.getParts()) {
        parts.add(new ServletPartPayload(part));
      }
    }
    catch (IOException | ServletException e) {
      throw new IllegalStateException("Unreadable multipart request", e);
    }
    return parts;
  }

  private static void send(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse,
                           final Response response) throws IOException
  {
    httpResponse.setStatus(response.getStatus().getCode());
    response.getHeaders().entries().forEach(header -> httpResponse.addHeader(header.getKey(), header.getValue()));
    Payload payload = response.getPayload();
    if (payload == null) {
      if (!response.getStatus().isSuccessful() && response.getStatus().getMessage() != null) {
        sendText(httpResponse, response.getStatus().getCode(), response.getStatus().getMessage());
      }
      return;
    }
    try (payload) {
      if (!response.getHeaders().contains("Content-Type") && payload.getContentType() != null) {
        httpResponse.setContentType(payload.getContentType());
      }
      if (payload.getSize() >= 0) {
        httpResponse.setContentLengthLong(payload.getSize());
      }
      if (!"HEAD".equals(httpRequest.getMethod())) {
        try (InputStream in = payload.openInputStream(); OutputStream out = httpResponse.getOutputStream()) {
          in.transferTo(out);
        }
      }
    }
  }

  private static void sendText(final HttpServletResponse httpResponse, final int status, final String text)
      throws IOException
  {
    httpResponse.setStatus(status);
    httpResponse.setContentType("text/plain;charset=UTF-8");
    httpResponse.getOutputStream().write((text != null ? text : "").getBytes(StandardCharsets.UTF_8));
  }

  private record ServletRequestPayload(HttpServletRequest request)
      implements Payload
  {
    @Override
    public InputStream openInputStream() throws IOException {
      return request.getInputStream();
    }

    @Override
    public long getSize() {
      return request.getContentLengthLong();
    }

    @Override
    public String getContentType() {
      return request.getContentType();
    }
  }

  private record ServletPartPayload(Part part)
      implements PartPayload
  {
    @Override
    public String getName() {
      return part.getSubmittedFileName();
    }

    @Override
    public String getFieldName() {
      return part.getName();
    }

    @Override
    public boolean isFormField() {
      return part.getSubmittedFileName() == null;
    }

    @Override
    public InputStream openInputStream() throws IOException {
      return part.getInputStream();
    }

    @Override
    public long getSize() {
      return part.getSize();
    }

    @Override
    public String getContentType() {
      return part.getContentType();
    }
  }

  /**
   * Keeps the request's base URL while the request is served.
   */
  private static class BaseUrlFilter
      implements Filter
  {
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
        throws IOException, ServletException
    {
      HttpServletRequest httpRequest = (HttpServletRequest) request;
      BaseUrlHolder.set(httpRequest.getScheme() + "://" + httpRequest.getServerName() + ":"
          + httpRequest.getServerPort() + httpRequest.getContextPath());
      try {
        chain.doFilter(request, response);
      }
      finally {
        BaseUrlHolder.unset();
      }
    }
  }
}
