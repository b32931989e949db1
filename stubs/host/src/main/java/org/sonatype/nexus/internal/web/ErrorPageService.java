/*
 * Stand-in for the host's error pages: answers a failed request with its status and a plain text message.
 */
package org.sonatype.nexus.internal.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

@Component
public class ErrorPageService
{
  public record ErrorInfo(int status, String message, @Nullable Throwable cause)
  {
    public ErrorInfo(final int status, final String message) {
      this(status, message, null);
    }
  }

  public void writeErrorResponse(final ErrorInfo error, final HttpServletRequest request,
                                 final HttpServletResponse response) throws IOException
  {
    response.setStatus(error.status());
    response.setContentType("text/plain;charset=UTF-8");
    response.getOutputStream().write(String.valueOf(error.message()).getBytes(StandardCharsets.UTF_8));
  }
}
