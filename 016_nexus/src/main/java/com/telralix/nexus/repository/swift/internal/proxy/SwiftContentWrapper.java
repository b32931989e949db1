/*
 * Payload decorator that forwards stream, size and close to the wrapped payload but reports the
 * content type given at construction.
 */
package com.telralix.nexus.repository.swift.internal.proxy;

import java.io.IOException;
import java.io.InputStream;

import org.sonatype.nexus.repository.view.Payload;

/**
 * A simple wrapper class that adds content type information to a Payload.
 */
public record SwiftContentWrapper(Payload delegate, String contentType) implements Payload
{
  @Override
  public InputStream openInputStream() throws IOException {
    return delegate.openInputStream();
  }

  @Override
  public long getSize() {
    return delegate.getSize();
  }

  public String getContentType() {
    return contentType;
  }

  @Override
  public void close() throws IOException {
    // Closing the wrapper closes the delegate, so the wrapper takes over responsibility for the
    // delegate's lifecycle.
    delegate.close();
  }
}
