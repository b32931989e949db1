/*
 * Stand-in for the host's page services: an HTML page made from a template beside the service's class.
 */
package org.sonatype.nexus.internal.web;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.template.TemplateHelper;
import org.sonatype.nexus.common.template.TemplateParameters;
import org.sonatype.nexus.servlet.XFrameOptions;

public abstract class PageServiceSupport
    extends ComponentSupport
{
  protected final TemplateHelper templateHelper;

  private final XFrameOptions xFrameOptions;

  private final URL template;

  protected PageServiceSupport(
      final TemplateHelper templateHelper,
      final XFrameOptions xFrameOptions,
      final String templateResource)
  {
    this.templateHelper = templateHelper;
    this.xFrameOptions = xFrameOptions;
    this.template = getClass().getResource(templateResource);
    if (template == null) {
      throw new IllegalStateException("No template " + templateResource + " beside " + getClass().getName());
    }
  }

  /**
   * Writes the page, marked not to be cached.
   */
  protected void writeResponseWithoutCaching(
      final TemplateParameters parameters,
      final HttpServletRequest request,
      final HttpServletResponse response) throws IOException
  {
    byte[] page = templateHelper.render(template, parameters).getBytes(StandardCharsets.UTF_8);
    response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);
    response.setHeader("X-Frame-Options", xFrameOptions.getValue());
    response.setContentType("text/html;charset=UTF-8");
    response.setContentLength(page.length);
    response.getOutputStream().write(page);
  }
}
