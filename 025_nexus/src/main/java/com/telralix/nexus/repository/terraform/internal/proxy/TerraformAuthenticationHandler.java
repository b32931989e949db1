/*
 * Guards Terraform proxy requests in the handler chain: it turns off session creation, stores a
 * token-sanitized copy of the path for logging, asks the helper whether the request is
 * authenticated, and then either answers 401 with the helper's message or rewrites the path and
 * passes control on. The path is rewritten only after a successful check, so later handlers see
 * the rewritten path.
 */
package com.telralix.nexus.repository.terraform.internal.proxy;

import com.telralix.nexus.repository.terraform.internal.security.TerraformUrlAuthenticationHelper;

import javax.annotation.Nonnull;

import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handles authentication for Terraform proxy repository requests.
 */
@Component
@Scope("prototype")
public class TerraformAuthenticationHandler
        implements Handler {

    private static final Logger log = LoggerFactory.getLogger(TerraformAuthenticationHandler.class);

    private final TerraformUrlAuthenticationHelper authenticationHelper;

    @Autowired
    public TerraformAuthenticationHandler(TerraformUrlAuthenticationHelper authenticationHelper) {
        this.authenticationHelper = authenticationHelper;
    }

    @Override
    @Nonnull
    public Response handle(@Nonnull Context context) throws Exception {
        // Disables session creation for all Terraform requests
        context.getRequest().getAttributes().set(DefaultSubjectContext.SESSION_CREATION_ENABLED, Boolean.FALSE);
        
        // Sanitize the request URI for security
        String originalPath = context.getRequest().getPath();
        // The raw path is never logged here; both debug messages use this sanitized copy.
        String sanitizedPath = TerraformUrlAuthenticationHelper.sanitizeToken(originalPath);
        // Other code can read this attribute under the key "sanitizedRequestUri", so renaming the
        // key breaks those readers.
        context.getRequest().getAttributes().set("sanitizedRequestUri", sanitizedPath);

        // Validate authentication
        boolean isAuthenticated = authenticationHelper.isAuthenticated(
            context, context.getRepository());

        // Returning here ends the chain, so no later handler runs for a failed request.
        if (!isAuthenticated) {
            log.debug("Authentication failed for Terraform request: {}", sanitizedPath);
            return HttpResponses.unauthorized(authenticationHelper.getAuthenticationErrorMessage());
        }

        // Path rewriting removes the token from the URL for downstream handlers
        authenticationHelper.rewritePathWithoutToken(context);
        log.debug("Authentication successful for Terraform request: {}", sanitizedPath);

        // Hands the rewritten request to the next handler and returns its response unchanged.
        return context.proceed();
    }
}
