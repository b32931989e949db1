package com.telralix.mercury.plexus.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One URL to fetch into a sink; a failure is kept, not thrown, so the other targets of the batch
 * still run.
 */
public class RetrievalTarget
{
  private final String name;

  private final String url;

  private final OutputStream sink;

  private Exception error;

  public RetrievalTarget(final String name, final String url, final OutputStream sink) {
    this.name = name;
    this.url = url;
    this.sink = sink;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Copies the body of a 200 answer into the sink.
   */
  public void execute(final Transport transport) {
    try (InputStream in = transport.fetch(url, 200)) {
      in.transferTo(sink);
    }
    catch (TransportException | IOException e) {
      error = e;
    }
  }

  public boolean isSuccess() {
    return error == null;
  }

  /**
   * The failure of the fetch, or null.
   */
  public Exception getError() {
    return error;
  }
}
