/*
 * Presents another payload's bytes, size and close under a different content type: stream, size
 * and close calls all go to the delegate, and only getContentType answers from the record's own
 * contentType field.
 */
package com.telralix.nexus.repository.terraform.internal.proxy;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Payload;

/**
 * Wrapper for Payload that overrides the content type.
 */
public record JsonContentWrapper(Payload delegate, String contentType) implements Payload {

  @Override
  public InputStream openInputStream() throws IOException {
    return delegate.openInputStream();
  }

  @Override
  public long getSize() {
    return delegate.getSize();
  }

  @Override
  @Nullable
  public String getContentType() {
    return contentType;
  }

  @Override
  public void close() throws IOException {
    delegate.close();
  }
}
