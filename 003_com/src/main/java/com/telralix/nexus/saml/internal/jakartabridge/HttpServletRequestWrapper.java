/*
 * Presents a javax.servlet request through the jakarta.servlet HttpServletRequest interface. Most
 * getters and the attribute methods delegate to the wrapped request unchanged. Cookies and the
 * dispatcher type are converted between the two APIs. Several methods throw
 * UnsupportedOperationException built by unsupported(): session creation, dispatching, async,
 * parts, login, logout, upgrades, the servlet context and the input stream. getSession(false)
 * returns null, so a caller that only looks for an existing session finds none rather than
 * failing.
 */
package com.telralix.nexus.saml.internal.jakartabridge;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConnection;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpUpgradeHandler;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The server's (javax) request seen as a jakarta request, for Spring Security's SAML types: request line,
 * headers, parameters, attributes and cookies are read from the javax request. What only a jakarta container has
 * (sessions, dispatchers, async, parts, upgrades) is not offered.
 */
public class HttpServletRequestWrapper
    implements HttpServletRequest
{
  private final javax.servlet.http.HttpServletRequest request;

  public HttpServletRequestWrapper(final javax.servlet.http.HttpServletRequest request) {
    // Fails with NullPointerException at construction, so every delegating method can rely on a
    // non-null request.
    this.request = checkNotNull(request);
  }

  @Override
  public Object getAttribute(final String name) {
    return request.getAttribute(name);
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    return request.getAttributeNames();
  }

  @Override
  public String getCharacterEncoding() {
    return request.getCharacterEncoding();
  }

  @Override
  public void setCharacterEncoding(final String env) throws UnsupportedEncodingException {
    request.setCharacterEncoding(env);
  }

  @Override
  public int getContentLength() {
    return request.getContentLength();
  }

  @Override
  public long getContentLengthLong() {
    return request.getContentLengthLong();
  }

  @Override
  public String getContentType() {
    return request.getContentType();
  }

  /**
   * The body can still be read as characters through getReader, which delegates, but not as a byte
   * stream.
   */
  @Override
  public ServletInputStream getInputStream() {
    throw unsupported("getInputStream");
  }

  @Override
  public String getParameter(final String name) {
    return request.getParameter(name);
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return request.getParameterNames();
  }

  @Override
  public String[] getParameterValues(final String name) {
    return request.getParameterValues(name);
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    // Returns the wrapped request's own map, not a copy.
    return request.getParameterMap();
  }

  @Override
  public String getProtocol() {
    return request.getProtocol();
  }

  @Override
  public String getScheme() {
    return request.getScheme();
  }

  @Override
  public String getServerName() {
    return request.getServerName();
  }

  @Override
  public int getServerPort() {
    return request.getServerPort();
  }

  @Override
  public BufferedReader getReader() throws IOException {
    return request.getReader();
  }

  @Override
  public String getRemoteAddr() {
    return request.getRemoteAddr();
  }

  @Override
  public String getRemoteHost() {
    return request.getRemoteHost();
  }

  @Override
  public void setAttribute(final String name, final Object o) {
    // Writes through to the javax request, so an attribute set here is visible to javax code
    // handling the same request.
    request.setAttribute(name, o);
  }

  @Override
  public void removeAttribute(final String name) {
    request.removeAttribute(name);
  }

  @Override
  public Locale getLocale() {
    return request.getLocale();
  }

  @Override
  public Enumeration<Locale> getLocales() {
    return request.getLocales();
  }

  @Override
  public boolean isSecure() {
    return request.isSecure();
  }

  @Override
  public RequestDispatcher getRequestDispatcher(final String path) {
    throw unsupported("getRequestDispatcher");
  }

  @Override
  public int getRemotePort() {
    return request.getRemotePort();
  }

  @Override
  public String getLocalName() {
    return request.getLocalName();
  }

  @Override
  public String getLocalAddr() {
    return request.getLocalAddr();
  }

  @Override
  public int getLocalPort() {
    return request.getLocalPort();
  }

  @Override
  public ServletContext getServletContext() {
    throw unsupported("getServletContext");
  }

  @Override
  public AsyncContext startAsync() {
    // Both startAsync overloads throw. isAsyncStarted and isAsyncSupported answer false to match.
    throw unsupported("startAsync");
  }

  @Override
  public AsyncContext startAsync(final ServletRequest servletRequest, final ServletResponse servletResponse) {
    throw unsupported("startAsync");
  }

  @Override
  public boolean isAsyncStarted() {
    return false;
  }

  @Override
  public boolean isAsyncSupported() {
    return false;
  }

  @Override
  public AsyncContext getAsyncContext() {
    throw unsupported("getAsyncContext");
  }

  @Override
  public DispatcherType getDispatcherType() {
    // Converts by constant name. valueOf throws IllegalArgumentException if the javax name has no
    // jakarta counterpart.
    return DispatcherType.valueOf(request.getDispatcherType().name());
  }

  @Override
  public String getRequestId() {
    // Derived from the identity hash of the wrapped request in hex, for example a hash of 255
    // gives "ff". It stays the same for one wrapped object, but identity hashes can repeat across
    // objects.
    return Integer.toHexString(System.identityHashCode(request));
  }

  @Override
  public String getProtocolRequestId() {
    // No protocol-level request id is offered.
    return "";
  }

  @Override
  public ServletConnection getServletConnection() {
    throw unsupported("getServletConnection");
  }

  @Override
  public String getAuthType() {
    return request.getAuthType();
  }

  @Override
  public Cookie[] getCookies() {
    // Only name and value are copied into each jakarta cookie. Path, domain, max age and flags are
    // dropped. A null array (the request sent no cookies) stays null rather than becoming empty.
    javax.servlet.http.Cookie[] cookies = request.getCookies();
    return cookies == null ? null : Stream.of(cookies).map(c -> new Cookie(c.getName(), c.getValue())).toArray(Cookie[]::new);
  }

  @Override
  public long getDateHeader(final String name) {
    return request.getDateHeader(name);
  }

  @Override
  public String getHeader(final String name) {
    return request.getHeader(name);
  }

  @Override
  public Enumeration<String> getHeaders(final String name) {
    return request.getHeaders(name);
  }

  @Override
  public Enumeration<String> getHeaderNames() {
    return request.getHeaderNames();
  }

  @Override
  public int getIntHeader(final String name) {
    return request.getIntHeader(name);
  }

  @Override
  public String getMethod() {
    return request.getMethod();
  }

  @Override
  public String getPathInfo() {
    return request.getPathInfo();
  }

  @Override
  public String getPathTranslated() {
    return request.getPathTranslated();
  }

  @Override
  public String getContextPath() {
    return request.getContextPath();
  }

  @Override
  public String getQueryString() {
    return request.getQueryString();
  }

  @Override
  public String getRemoteUser() {
    return request.getRemoteUser();
  }

  @Override
  public boolean isUserInRole(final String role) {
    return request.isUserInRole(role);
  }

  @Override
  public Principal getUserPrincipal() {
    return request.getUserPrincipal();
  }

  @Override
  public String getRequestedSessionId() {
    return request.getRequestedSessionId();
  }

  @Override
  public String getRequestURI() {
    return request.getRequestURI();
  }

  @Override
  public StringBuffer getRequestURL() {
    return request.getRequestURL();
  }

  @Override
  public String getServletPath() {
    return request.getServletPath();
  }

  /**
   * No session is made: the SAML requests in flight are kept in the database, not in a session.
   */
  @Override
  public HttpSession getSession(final boolean create) {
    if (create) {
      throw unsupported("getSession");
    }
    return null;
  }

  @Override
  public HttpSession getSession() {
    // Delegates with create set to true, so this overload always throws.
    return getSession(true);
  }

  @Override
  public String changeSessionId() {
    throw unsupported("changeSessionId");
  }

  @Override
  public boolean isRequestedSessionIdValid() {
    // The session-id queries still delegate and report what the client sent, even though this
    // wrapper offers no session.
    return request.isRequestedSessionIdValid();
  }

  @Override
  public boolean isRequestedSessionIdFromCookie() {
    return request.isRequestedSessionIdFromCookie();
  }

  @Override
  public boolean isRequestedSessionIdFromURL() {
    return request.isRequestedSessionIdFromURL();
  }

  @Override
  public boolean authenticate(final HttpServletResponse response) {
    throw unsupported("authenticate");
  }

  @Override
  public void login(final String username, final String password) {
    throw unsupported("login");
  }

  @Override
  public void logout() {
    throw unsupported("logout");
  }

  @Override
  public Collection<Part> getParts() {
    throw unsupported("getParts");
  }

  @Override
  public Part getPart(final String name) {
    throw unsupported("getPart");
  }

  @Override
  public <T extends HttpUpgradeHandler> T upgrade(final Class<T> handlerClass) {
    throw unsupported("upgrade");
  }

  /**
   * The message names the method called, so the exception shows which part of the jakarta API was
   * used.
   */
  private static UnsupportedOperationException unsupported(final String method) {
    return new UnsupportedOperationException(method + " is not bridged to the server's request");
  }
}
