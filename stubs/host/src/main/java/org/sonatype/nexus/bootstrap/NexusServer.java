/*
 * Stand-in for the host's start: the bootstrap context with the licensing stand-in and the editions, the
 * choice of the active edition, the main context of the plugins, their lifecycle phases and the HTTP server.
 *
 * main() picks the edition as the product does: the first active one by order (the licensing stand-in
 * refuses every licence, so the professional edition stays off). start(bootstrap, edition) builds the main
 * context for a given edition object: only test code calls it with another edition.
 */
package org.sonatype.nexus.bootstrap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.annotation.WebFilter;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.licensing.product.NoLicenseInstalled;
import org.sonatype.nexus.bootstrap.entrypoint.edition.NexusEdition;
import org.sonatype.nexus.bootstrap.entrypoint.edition.NexusEditionSelector;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.kv.KeyValuePreferencesFactory;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.internal.ViewServlet;
import org.sonatype.nexus.security.internal.FilterChains;
import org.springframework.context.ApplicationContext;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.core.type.filter.RegexPatternTypeFilter;
import org.springframework.util.ClassUtils;

import java.util.regex.Pattern;

public class NexusServer
    implements AutoCloseable
{
  private static final Logger log = LoggerFactory.getLogger(NexusServer.class);

  static {
    // the Java preferences of the plugins are kept in the server's key-value store; chosen now, on this thread
    System.setProperty("java.util.prefs.PreferencesFactory", KeyValuePreferencesFactory.class.getName());
    java.util.prefs.Preferences.userRoot();
  }

  /** Packages of the beans the bootstrap context holds: the editions and the professional licence feature. */
  private static final String[] BOOTSTRAP_PACKAGES = {
      "com.telralix.nexus.bootstrap.entrypoint.edition", "com.telralix.nexus.bootstrap.entrypoint.licensing"};

  /** The Docker path routing (folder 002), which the HTTP connector's configuration names by class. */
  private static final String DOCKER_PATH_CUSTOMIZER =
      "org.sonatype.nexus.repository.docker.internal.DockerPathBasedRequestCustomizer";

  private final AnnotationConfigApplicationContext context;

  private final List<Lifecycle> started = new ArrayList<>();

  private final Server http;

  private NexusServer(final AnnotationConfigApplicationContext context) throws Exception {
    this.context = context;
    startLifecycles();
    this.http = startHttp();
  }

  public static void main(final String[] args) throws Exception {
    NexusServer server = start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::close));
    server.http.join();
  }

  /**
   * Starts the server as the product does: the first active edition by order.
   */
  public static NexusServer start() throws Exception {
    AnnotationConfigApplicationContext bootstrap = bootstrapContext();
    NexusEdition edition = NexusEditionSelector.select(bootstrap.getBeansOfType(NexusEdition.class).values());
    return start(bootstrap, edition);
  }

  /**
   * Builds the bootstrap context: the licensing stand-in, the licence installer, the editions.
   */
  public static AnnotationConfigApplicationContext bootstrapContext() throws IOException {
    AnnotationConfigApplicationContext bootstrap = new AnnotationConfigApplicationContext();
    addSettings(bootstrap.getEnvironment());
    bootstrap.registerBean(NoLicenseInstalled.class);
    bootstrap.registerBean("nexusAutomatedLicenseInstaller", Object.class);
    bootstrap.scan(BOOTSTRAP_PACKAGES);
    bootstrap.refresh();
    return bootstrap;
  }

  /**
   * Starts the main context for the given edition: it is put into the Environment under {@code nexus.edition}
   * before the scan, where {@code @ConditionalOnEdition} reads it.
   */
  public static NexusServer start(final AnnotationConfigApplicationContext bootstrap, final NexusEdition edition)
      throws Exception
  {
    log.info("Starting edition {}", edition.getId());
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    // settings like "60s" become durations, as the server's @Value settings expect
    context.getBeanFactory().setConversionService(
        org.springframework.boot.convert.ApplicationConversionService.getSharedInstance());
    context.setParent(bootstrap);
    ConfigurableEnvironment env = context.getEnvironment();
    env.getPropertySources().addFirst(new MapPropertySource("edition", Map.of("nexus.edition", edition)));
    addSettings(env);
    context.registerBean(NexusEditionSelector.class, () -> new NexusEditionSelector(edition));
    context.setBeanNameGenerator(new UniqueBeanNameGenerator());
    context.scan("com.telralix", "org.sonatype.nexus");
    excludeBootstrapBeans(context);
    context.refresh();
    return new NexusServer(context);
  }

  private static void excludeBootstrapBeans(final AnnotationConfigApplicationContext context) {
    Pattern bootstrapBean = Pattern.compile("com\\.telralix\\.nexus\\.bootstrap\\.entrypoint\\.(edition|licensing)\\..*");
    for (String name : context.getBeanDefinitionNames()) {
      String type = context.getBeanDefinition(name).getBeanClassName();
      if (type != null && bootstrapBean.matcher(type).matches()) {
        context.removeBeanDefinition(name);
      }
    }
  }

  private static void addSettings(final ConfigurableEnvironment env) throws IOException {
    env.getPropertySources().addLast(new ResourcePropertySource(new ClassPathResource("application.properties")));
  }

  public ApplicationContext getContext() {
    return context;
  }

  public int getPort() {
    return ((ServerConnector) http.getConnectors()[0]).getLocalPort();
  }

  /**
   * Starts the {@link ManagedLifecycle} beans phase by phase.
   */
  private void startLifecycles() throws Exception {
    List<Object> beans = new ArrayList<>(context.getBeansWithAnnotation(ManagedLifecycle.class).values());
    beans.sort(Comparator.comparing(bean -> phase(bean).ordinal()));
    for (Object bean : beans) {
      if (bean instanceof Lifecycle lifecycle && phase(bean) != ManagedLifecycle.Phase.OFF) {
        lifecycle.start();
        started.add(0, lifecycle);
      }
    }
  }

  private static ManagedLifecycle.Phase phase(final Object bean) {
    return AnnotationUtils.findAnnotation(ClassUtils.getUserClass(bean), ManagedLifecycle.class).phase();
  }

  /**
   * The servlets of the server: every {@code @Path} bean under {@code /service/rest} with the {@code @Provider}
   * beans, and the repositories' views, with the HTTP basic login against the realms. The server puts the code's
   * servlet filters (the licence check among them) in front of this chain.
   */
  public static ServletContextHandler servlets(final ApplicationContext context) throws Exception {
    ResteasyDeployment deployment = new ResteasyDeployment();
    for (Object bean : context.getBeansWithAnnotation(Path.class).values()) {
      deployment.getResources().add(bean);
    }
    for (Object bean : context.getBeansWithAnnotation(Provider.class).values()) {
      deployment.getProviders().add(bean);
    }
    deployment.getProviders().add(new PermissionFilter());
    deployment.start();

    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.setContextPath("/");
    handler.setAttribute(ResteasyDeployment.class.getName(), deployment);
    ServletHolder rest = new ServletHolder(new HttpServlet30Dispatcher());
    rest.setInitParameter("resteasy.servlet.mapping.prefix", "/service/rest");
    handler.addServlet(rest, "/service/rest/*");
    ViewServlet.register(handler, context.getBean(RepositoryManager.class));
    org.sonatype.nexus.extdirect.internal.ExtDirectServlet.register(handler, context);
    org.sonatype.nexus.rapture.internal.UiPluginResourceServlet.register(handler, context);

    List<Realm> realms = new ArrayList<>(context.getBeansOfType(Realm.class).values());
    if (!realms.isEmpty()) {
      DefaultWebSecurityManager securityManager = new org.sonatype.nexus.security.internal.ActiveRealmsSecurityManager(
          realms, context.getBean(org.sonatype.nexus.security.realm.RealmManager.class));
      SecurityUtils.setSecurityManager(securityManager);
      handler.addFilter(new FilterHolder(new SecurityFilter(securityManager)), "/*", EnumSet.of(DispatcherType.REQUEST));
    }
    FilterChains.install(handler, context);
    return handler;
  }

  /**
   * Puts the code's servlet filters ({@code @WebFilter} beans) in front of the servlets, in their order.
   */
  private void addServletFilters(final ServletContextHandler handler) {
    List<javax.servlet.Filter> filters = new ArrayList<>(context.getBeansOfType(javax.servlet.Filter.class).values());
    filters.removeIf(filter -> AnnotationUtils.findAnnotation(ClassUtils.getUserClass(filter), WebFilter.class) == null);
    AnnotationAwareOrderComparator.sort(filters);
    for (javax.servlet.Filter filter : filters) {
      WebFilter mapping = AnnotationUtils.findAnnotation(ClassUtils.getUserClass(filter), WebFilter.class);
      String[] patterns = mapping.value().length > 0 ? mapping.value() : mapping.urlPatterns();
      for (String pattern : patterns) {
        handler.addFilter(new FilterHolder(filter), pattern, EnumSet.of(DispatcherType.REQUEST));
      }
    }
  }

  /**
   * Serves the servlets behind the code's servlet filters.
   */
  private Server startHttp() throws Exception {
    ServletContextHandler handler = servlets(context);
    addServletFilters(handler);

    Server server = new Server();
    HttpConfiguration configuration = new HttpConfiguration();
    ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(configuration));
    connector.setHost(context.getEnvironment().getProperty("nexus.http.host", "127.0.0.1"));
    connector.setPort(context.getEnvironment().getProperty("nexus.http.port", Integer.class, 8081));
    connector.open();
    addDockerPathRouting(configuration, connector.getLocalPort());
    server.addConnector(connector);
    server.setHandler(handler);
    server.start();
    log.info("Serving on http://{}:{}/", connector.getHost(), connector.getLocalPort());
    return server;
  }

  /**
   * Routes /v2/&lt;repository&gt;/... on the HTTP port (context path "/", no HTTPS port) to the Docker repository.
   */
  private static void addDockerPathRouting(final HttpConfiguration configuration, final int port) throws Exception {
    if (ClassUtils.isPresent(DOCKER_PATH_CUSTOMIZER, null)) {
      configuration.addCustomizer((HttpConfiguration.Customizer) ClassUtils.forName(DOCKER_PATH_CUSTOMIZER, null)
          .getConstructor(String.class, Integer.class, Integer.class).newInstance("/", port, -1));
    }
  }

  @Override
  public void close() {
    try {
      http.stop();
    }
    catch (Exception e) {
      log.warn("Stopping HTTP failed", e);
    }
    for (Lifecycle lifecycle : started) {
      try {
        lifecycle.stop();
      }
      catch (Exception e) {
        log.warn("Stopping {} failed", lifecycle, e);
      }
    }
    ApplicationContext parent = context.getParent();
    context.close();
    if (parent instanceof AnnotationConfigApplicationContext bootstrap) {
      bootstrap.close();
    }
  }

  /**
   * Binds a Shiro subject to each request; a request with basic credentials is logged in with them.
   */
  private static class SecurityFilter
      extends AbstractShiroFilter
  {
    SecurityFilter(final DefaultWebSecurityManager securityManager) {
      setSecurityManager(securityManager);
    }

    @Override
    protected void executeChain(final javax.servlet.ServletRequest request, final javax.servlet.ServletResponse response,
                                final javax.servlet.FilterChain chain) throws IOException, javax.servlet.ServletException
    {
      BasicAuthentication basic = new BasicAuthentication();
      try {
        if (!basic.login(request, response)) {
          return;
        }
      }
      catch (Exception e) {
        throw new javax.servlet.ServletException(e);
      }
      chain.doFilter(request, response);
    }
  }

  /**
   * HTTP basic login, permissive: a request without credentials goes on as the anonymous subject.
   */
  private static class BasicAuthentication
      extends BasicHttpAuthenticationFilter
  {
    boolean login(final javax.servlet.ServletRequest request, final javax.servlet.ServletResponse response)
        throws Exception
    {
      if (!isLoginAttempt(request, response)) {
        return true;
      }
      return executeLogin(request, response) || sendChallenge(request, response);
    }
  }

  /**
   * Names a bean by its class's simple name, as usual, unless a bean of another class has that name already:
   * then by the class's full name (plugins have classes of the same simple name).
   */
  private static class UniqueBeanNameGenerator
      extends AnnotationBeanNameGenerator
  {
    @Override
    public String generateBeanName(final BeanDefinition definition, final BeanDefinitionRegistry registry) {
      String name = super.generateBeanName(definition, registry);
      if (registry.containsBeanDefinition(name) && definition.getBeanClassName() != null
          && !definition.getBeanClassName().equals(registry.getBeanDefinition(name).getBeanClassName())) {
        return definition.getBeanClassName();
      }
      return name;
    }
  }
}
