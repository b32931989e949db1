/*
 * Presents a javax.servlet response through the jakarta.servlet HttpServletResponse interface.
 * Status, headers, buffering, errors, redirects and the character writer pass straight to the
 * wrapped response. addCookie is the only method that converts its argument, building a javax
 * cookie from the jakarta one. getOutputStream throws, so all body output goes through getWriter.
 */
package com.telralix.nexus.saml.internal.jakartabridge;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The server's (javax) response seen as a jakarta response, for Spring Security's SAML types: status, headers,
 * cookies, redirects and the writer go to the javax response; its byte stream is not offered.
 */
public class HttpServletResponseWrapper
    implements HttpServletResponse
{
  private final javax.servlet.http.HttpServletResponse response;

  public HttpServletResponseWrapper(final javax.servlet.http.HttpServletResponse response) {
    // A null response fails here with NullPointerException rather than on the first delegated
    // call.
    this.response = checkNotNull(response);
  }

  @Override
  public String getCharacterEncoding() {
    return response.getCharacterEncoding();
  }

  @Override
  public String getContentType() {
    return response.getContentType();
  }

  @Override
  public ServletOutputStream getOutputStream() {
    // Output through this wrapper has to go through getWriter.
    throw new UnsupportedOperationException("getOutputStream is not bridged to the server's response");
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    // The wrapped response's own writer, so text written here lands in the javax response body.
    return response.getWriter();
  }

  @Override
  public void setCharacterEncoding(final String charset) {
    response.setCharacterEncoding(charset);
  }

  @Override
  public void setContentLength(final int len) {
    response.setContentLength(len);
  }

  @Override
  public void setContentLengthLong(final long len) {
    response.setContentLengthLong(len);
  }

  @Override
  public void setContentType(final String type) {
    response.setContentType(type);
  }

  @Override
  public void setBufferSize(final int size) {
    response.setBufferSize(size);
  }

  @Override
  public int getBufferSize() {
    return response.getBufferSize();
  }

  @Override
  public void flushBuffer() throws IOException {
    response.flushBuffer();
  }

  @Override
  public void resetBuffer() {
    response.resetBuffer();
  }

  @Override
  public boolean isCommitted() {
    return response.isCommitted();
  }

  @Override
  public void reset() {
    response.reset();
  }

  @Override
  public void setLocale(final Locale loc) {
    response.setLocale(loc);
  }

  @Override
  public Locale getLocale() {
    return response.getLocale();
  }

  @Override
  public void addCookie(final Cookie cookie) {
    // A new javax cookie is built field by field: name, value, max age, the secure and HttpOnly
    // flags, and path and domain when set. Other cookie attributes are not carried over.
    javax.servlet.http.Cookie copy = new javax.servlet.http.Cookie(cookie.getName(), cookie.getValue());
    // Copying max age keeps the cookie's meaning. A value of 0 still tells the browser to delete
    // the cookie, and -1 still keeps it for the browser session only.
    copy.setMaxAge(cookie.getMaxAge());
    copy.setSecure(cookie.getSecure());
    copy.setHttpOnly(cookie.isHttpOnly());
    // Path and domain stay unset on the copy when the jakarta cookie has none.
    if (cookie.getPath() != null) {
      copy.setPath(cookie.getPath());
    }
    if (cookie.getDomain() != null) {
      copy.setDomain(cookie.getDomain());
    }
    response.addCookie(copy);
  }

  @Override
  public boolean containsHeader(final String name) {
    return response.containsHeader(name);
  }

  @Override
  public String encodeURL(final String url) {
    return response.encodeURL(url);
  }

  @Override
  public String encodeRedirectURL(final String url) {
    return response.encodeRedirectURL(url);
  }

  @Override
  public void sendError(final int sc, final String msg) throws IOException {
    response.sendError(sc, msg);
  }

  @Override
  public void sendError(final int sc) throws IOException {
    response.sendError(sc);
  }

  @Override
  public void sendRedirect(final String location) throws IOException {
    // Goes to the javax response, which commits it there. Header or status changes made afterwards
    // may no longer take effect.
    response.sendRedirect(location);
  }

  @Override
  public void setDateHeader(final String name, final long date) {
    response.setDateHeader(name, date);
  }

  @Override
  public void addDateHeader(final String name, final long date) {
    response.addDateHeader(name, date);
  }

  @Override
  public void setHeader(final String name, final String value) {
    response.setHeader(name, value);
  }

  @Override
  public void addHeader(final String name, final String value) {
    response.addHeader(name, value);
  }

  @Override
  public void setIntHeader(final String name, final int value) {
    response.setIntHeader(name, value);
  }

  @Override
  public void addIntHeader(final String name, final int value) {
    response.addIntHeader(name, value);
  }

  @Override
  public void setStatus(final int sc) {
    response.setStatus(sc);
  }

  @Override
  public int getStatus() {
    return response.getStatus();
  }

  @Override
  public String getHeader(final String name) {
    // Reads back from the javax response, so it reflects headers set through this wrapper as well
    // as headers set directly on the wrapped response.
    return response.getHeader(name);
  }

  @Override
  public Collection<String> getHeaders(final String name) {
    return response.getHeaders(name);
  }

  @Override
  public Collection<String> getHeaderNames() {
    return response.getHeaderNames();
  }
}
