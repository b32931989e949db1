/*
 * Stand-in for the host's template helper: a template read from the class path with its $name references
 * replaced by the parameters' values.
 */
package org.sonatype.nexus.common.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
public class TemplateHelper
{
  public TemplateParameters parameters() {
    return new TemplateParameters();
  }

  public String render(final URL template, final TemplateParameters parameters) {
    try (InputStream in = template.openStream()) {
      return parameters.render(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      throw new UncheckedIOException("Template " + template + " not read", e);
    }
  }
}
