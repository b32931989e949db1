package com.telralix.nexus.plugins.healthcheck.service;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * HTTP result holder, helps closing the stream properly (as callers may read entity too).
 */
public interface HttpResult
    extends Closeable
{
  int getStatusCode();

  String getStatusText();

  InputStream getInputStream();

  Charset getContentCharset();

  /**
   * True only for status codes 200 through 299. Other results should not be parsed.
   */
  boolean isSuccess();

  @Override
  void close();
}
