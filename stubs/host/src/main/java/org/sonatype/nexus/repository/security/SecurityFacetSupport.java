/*
 * Stand-in for the host's security facet base: a request needs the view permission of the repository for its
 * action (GET, HEAD, OPTIONS: read; POST: add; PUT: edit; DELETE: delete).
 */
package org.sonatype.nexus.repository.security;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Request;

public abstract class SecurityFacetSupport
    extends FacetSupport
    implements SecurityFacet
{
  private final RepositoryFormatSecurityContributor securityContributor;

  private final VariableResolverAdapter variableResolverAdapter;

  private final ContentPermissionChecker contentPermissionChecker;

  protected SecurityFacetSupport(
      final RepositoryFormatSecurityContributor securityContributor,
      final VariableResolverAdapter variableResolverAdapter,
      final ContentPermissionChecker contentPermissionChecker)
  {
    this.securityContributor = securityContributor;
    this.variableResolverAdapter = variableResolverAdapter;
    this.contentPermissionChecker = contentPermissionChecker;
  }

  @Override
  public void ensurePermitted(final Request request) {
    Repository repository = getRepository();
    String action = action(request);
    if (!contentPermissionChecker.isPermitted(repository.getName(), repository.getFormat().getValue(), action,
        variableResolverAdapter.fromRequest(request, repository))) {
      String message = "Not permitted: " + action + " of " + repository.getName();
      throw contentPermissionChecker.isAuthenticated() ? new AuthorizationException(message)
          : new UnauthenticatedException(message);
    }
  }

  protected String action(final Request request) {
    return switch (request.getAction()) {
      case "GET", "HEAD", "OPTIONS" -> "read";
      case "POST" -> "add";
      case "DELETE" -> "delete";
      default -> "edit";
    };
  }
}
