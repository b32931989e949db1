/*
 * Stand-in for the host's MIME support: the content type of a file by its name.
 */
package org.sonatype.nexus.mime;

import java.net.URLConnection;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class MimeSupport
{
  private static final String DEFAULT = "application/octet-stream";

  public String guessMimeTypeFromPath(@Nullable final String path) {
    if (path == null) {
      return DEFAULT;
    }
    String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
    if (name.endsWith(".js")) {
      return "application/javascript";
    }
    if (name.endsWith(".css")) {
      return "text/css";
    }
    if (name.endsWith(".json")) {
      return "application/json";
    }
    if (name.endsWith(".svg")) {
      return "image/svg+xml";
    }
    String guessed = URLConnection.guessContentTypeFromName(name);
    return guessed != null ? guessed : DEFAULT;
  }
}
