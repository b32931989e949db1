/*
 * Stand-in for the host's UI plugin resources: serves /static/rapture/<plugin id>.css and .js, the style sheet and
 * script a UiPluginDescriptor bean says its plugin has, from static/rapture/ on the class path of the descriptor's
 * own module.
 */
package org.sonatype.nexus.rapture.internal;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.sonatype.nexus.rapture.UiPluginDescriptor;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;

public class UiPluginResourceServlet
    extends HttpServlet
{
  private static final String PREFIX = "static/rapture/";

  private final ApplicationContext context;

  UiPluginResourceServlet(final ApplicationContext context) {
    this.context = context;
  }

  public static void register(final ServletContextHandler handler, final ApplicationContext context) {
    handler.addServlet(new ServletHolder(new UiPluginResourceServlet(context)), "/" + PREFIX + "*");
  }

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    String file = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
    for (UiPluginDescriptor descriptor : context.getBeansOfType(UiPluginDescriptor.class).values()) {
      String id = descriptor.getPluginId();
      boolean style = descriptor.hasStyle() && file.equals(id + ".css");
      boolean script = descriptor.hasScript() && file.equals(id + ".js");
      if (!style && !script) {
        continue;
      }
      try (InputStream in = ClassUtils.getUserClass(descriptor).getResourceAsStream("/" + PREFIX + file)) {
        if (in == null) {
          break;
        }
        response.setContentType(style ? "text/css" : "application/javascript");
        in.transferTo(response.getOutputStream());
        return;
      }
    }
    response.sendError(HttpServletResponse.SC_NOT_FOUND);
  }
}
