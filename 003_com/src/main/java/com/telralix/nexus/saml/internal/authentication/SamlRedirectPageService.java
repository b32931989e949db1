/*
 * Renders a templated HTML page that carries the SAML request and relay state to the identity
 * provider's sign-on address. The login filter uses it for the POST binding. The constructor fixes
 * the template, and render fills in its parameters and writes the page.
 */
package com.telralix.nexus.saml.internal.authentication;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sonatype.nexus.common.template.TemplateHelper;
import org.sonatype.nexus.common.template.TemplateParameters;
import org.sonatype.nexus.internal.web.PageServiceSupport;
import org.sonatype.nexus.servlet.XFrameOptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides html content to redirect the client to the IDP
 */
@ConditionalOnEdition(pro = true)
@Component
class SamlRedirectPageService
    extends PageServiceSupport
{
  private static final String TEMPLATE_RESOURCE = "redirectSamlPage.vm";

  @Autowired
  public SamlRedirectPageService(
      final TemplateHelper templateHelper,
      final XFrameOptions xFrameOptions)
  {
    super(templateHelper, xFrameOptions, TEMPLATE_RESOURCE);
  }

  /**
   * The filter calls this only after it has saved the authentication request, so the identity
   * provider's later reply can be matched against it.
   */
  void render(
      final HttpServletRequest request,
      final HttpServletResponse response,
      final String idpUrl,
      final String samlRequest,
      final String relayState) throws IOException
  {
    log.trace("Creating POST page to IDP {} with request {}", idpUrl, samlRequest);
    final TemplateParameters params = templateHelper.parameters();
    params.set("idpUrl", idpUrl);
    params.set("samlRequest", samlRequest);
    params.set("relayState", relayState);
    // The page is sent as a plain 200 response rather than a redirect, because the POST binding
    // needs the browser to submit a form.
    response.setStatus(200);
    writeResponseWithoutCaching(params, request, response);
  }
}
