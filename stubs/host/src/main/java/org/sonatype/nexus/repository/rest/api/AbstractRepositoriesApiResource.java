/*
 * Stand-in for the host's repository REST base of one format and type (the subclass's @Path ends with
 * "/<format>/<type>"): create (POST), update (PUT /{repositoryName}) and read (GET /{repositoryName}) a
 * repository. It takes the repository admin permission nexus:repository-admin:<format>:<name>:<action>;
 * a refused configuration is answered 400 with the reason.
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.subject.Subject;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.api.model.AbstractApiRepository;
import org.sonatype.nexus.repository.rest.api.model.AbstractRepositoryApiRequest;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;
import org.sonatype.nexus.rest.Resource;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.core.annotation.AnnotationUtils;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class AbstractRepositoriesApiResource<T extends AbstractRepositoryApiRequest>
    extends ComponentSupport
    implements Resource
{
  private AbstractRepositoryApiRequestToConfigurationConverter<T> configurationConverter;

  private RepositoryManager repositoryManager;

  private RoutingRuleStore routingRuleStore;

  private BeanFactory beanFactory;

  private SecretsService secretsService;

  @Autowired
  public void setSecretsService(final SecretsService secretsService) {
    this.secretsService = secretsService;
  }

  @Autowired
  public void setRepositoryRuntime(final RepositoryManager repositoryManager, final RoutingRuleStore routingRuleStore,
                                   final BeanFactory beanFactory)
  {
    this.repositoryManager = repositoryManager;
    this.routingRuleStore = routingRuleStore;
    this.beanFactory = beanFactory;
  }

  public void setConfigurationConverter(final AbstractRepositoryApiRequestToConfigurationConverter<T> converter) {
    this.configurationConverter = converter;
  }

  @POST
  @RequiresAuthentication
  public Response createRepository(@NotNull @Valid final T request) {
    ensurePermitted(request.getName(), "add");
    try {
      repositoryManager.create(keepSecrets(configurationConverter.convert(request)));
    }
    catch (IllegalArgumentException e) {
      throw refused(e);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new WebApplicationException(e, 500);
    }
    return Response.status(Response.Status.CREATED).build();
  }

  @PUT
  @Path("/{repositoryName}")
  @RequiresAuthentication
  public Response updateRepository(@NotNull @Valid final T request, @PathParam("repositoryName") final String repositoryName) {
    ensurePermitted(repositoryName, "edit");
    ensureOfResource(repositoryName);
    if (!repositoryName.equals(request.getName())) {
      throw refused(new IllegalArgumentException("Renaming a repository is not supported"));
    }
    try {
      repositoryManager.update(keepSecrets(configurationConverter.convert(request)));
    }
    catch (IllegalArgumentException e) {
      throw refused(e);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new WebApplicationException(e, 500);
    }
    return Response.noContent().build();
  }

  @GET
  @Path("/{repositoryName}")
  @RequiresAuthentication
  public AbstractApiRepository getRepository(@PathParam("repositoryName") final String repositoryName) {
    ensurePermitted(repositoryName, "read");
    return adapter().adapt(ensureOfResource(repositoryName));
  }

  /**
   * The format and type of this resource, from its path ".../<format>/<type>".
   */
  private String[] formatAndType() {
    String[] segments = AnnotationUtils.findAnnotation(getClass(), Path.class).value().split("/");
    return new String[]{segments[segments.length - 2], segments[segments.length - 1]};
  }

  private Repository ensureOfResource(final String repositoryName) {
    Repository repository = repositoryManager.get(repositoryName);
    String[] formatAndType = formatAndType();
    if (repository == null || !repository.getConfiguration().getRecipeName()
        .equals(formatAndType[0] + "-" + formatAndType[1])) {
      throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_PLAIN)
          .entity("Repository " + repositoryName + " of " + formatAndType[0] + "-" + formatAndType[1] + " not found")
          .build());
    }
    return repository;
  }

  private ApiRepositoryAdapter adapter() {
    try {
      return BeanFactoryAnnotationUtils.qualifiedBeanOfType(beanFactory, ApiRepositoryAdapter.class, formatAndType()[0]);
    }
    catch (NoSuchBeanDefinitionException e) {
      return new SimpleApiRepositoryAdapter(routingRuleStore);
    }
  }

  private void ensurePermitted(final String repositoryName, final String action) {
    Subject subject = SecurityUtils.getSubject();
    if (subject.getPrincipal() == null) {
      throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
          .header("WWW-Authenticate", "Basic realm=\"Repository Manager\"").build());
    }
    String permission = String.join(":", "nexus", "repository-admin", formatAndType()[0], repositoryName, action);
    if (!subject.isPermitted(permission)) {
      throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).build());
    }
  }

  /**
   * The remote's credentials kept as the configuration import keeps them: the password as a secret, the bearer
   * token as bearerTokenId.
   */
  @SuppressWarnings("unchecked")
  private Configuration keepSecrets(final Configuration configuration) {
    if (configuration.getAttributes().getOrDefault("httpclient", Map.of()).get("authentication")
        instanceof Map<?, ?> map) {
      Map<String, Object> authentication = (Map<String, Object>) map;
      if (authentication.get("password") instanceof String password) {
        authentication.put("password", secretsService.encrypt("repository", password.toCharArray(), null));
      }
      if (authentication.containsKey("bearerToken")) {
        authentication.put("bearerTokenId", authentication.remove("bearerToken"));
      }
    }
    return configuration;
  }

  private static WebApplicationException refused(final IllegalArgumentException e) {
    return new WebApplicationException(e, Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN)
        .entity(e.getMessage()).build());
  }
}
