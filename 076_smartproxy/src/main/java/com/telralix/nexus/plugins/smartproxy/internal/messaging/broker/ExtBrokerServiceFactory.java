/*
 * Builds broker services in three ordered passes: built-in defaults, then the configuration
 * script, then fixed overrides. The script runs after the defaults, so it can change any of them
 * through the bound service and owner. The overrides run last, which keeps the DLQ inspection and
 * handshake plugins in place whatever the script sets. The temp and store directories sit under
 * the broker directory taken from the owner configuration.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging.broker;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.plugins.smartproxy.SmartProxyConfiguration;
import com.telralix.nexus.plugins.smartproxy.internal.Uris;
import com.telralix.nexus.plugins.smartproxy.internal.handshake.HandshakeBrokerPlugin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import org.apache.activemq.broker.BrokerPlugin;
import org.codehaus.groovy.jsr223.GroovyScriptEngineFactory;
import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ByteSize;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.ScriptAccessible;
import org.sonatype.sisu.goodies.common.Time;
import org.sonatype.sisu.goodies.common.io.Closer;

/**
 * Factory to create {@link ExtBrokerService} instances.
 */
@Named
public class ExtBrokerServiceFactory
    extends ComponentSupport
{
  private final File baseDir;

  private final BrokerServiceConfigurationLoader configLoader;

  private final HandshakeBrokerPlugin handshakePlugin;

  @Inject
  public ExtBrokerServiceFactory(final SmartProxyConfiguration ownerConfig,
                                 final BrokerServiceConfigurationLoader configLoader,
                                 final HandshakeBrokerPlugin handshakePlugin)
  {
    this.baseDir = ownerConfig.getBrokerDir();
    log.debug("Base directory: {}", baseDir);

    this.configLoader = Preconditions.checkNotNull(configLoader);
    this.handshakePlugin = Preconditions.checkNotNull(handshakePlugin);
  }

  /**
   * Each call builds a new, unstarted service. Later passes overwrite earlier settings, so the
   * order of the passes matters.
   */
  public ExtBrokerService create() throws Exception {
    final ExtBrokerService service = new ExtBrokerService();
    configureDefaults(service);
    configureViaScript(service);
    configureOverrides(service);
    return service;
  }

  public File getBaseDir() {
    return baseDir;
  }

  public File getTempDir() {
    return resolveFile("temp");
  }

  public File getStoreDir() {
    return resolveFile("store");
  }

  /**
   * Resolves relative locations against the base directory; for example, "store" gives
   * baseDir/store. Scripts reach this through the owner binding.
   */
  @ScriptAccessible
  public File resolveFile(@NonNls final String location) {
    return new File(getBaseDir(), location);
  }

  protected void configureDefaults(final ExtBrokerService service) throws Exception {
    // invariants
    service.setUseShutdownHook(false);
    service.setAdvisorySupport(false);

    // management config
    service.setUseJmx(true);
    // JMX stays enabled, but no separate JMX connector is created.
    service.getManagementContext().setCreateConnector(false);

    // persistence config
    service.setPersistent(true);
    service.setDataDirectoryFile(getBaseDir());
    // Temp data and the temp store share one directory, and ExtPListStore empties that directory
    // each time it starts.
    service.setTmpDataDirectory(getTempDir());

    // temp store
    ExtPListStore tstore = new ExtPListStore();
    tstore.setJournalMaxFileLength(ByteSize.megaBytes(32));
    tstore.setDirectory(getTempDir());
    // Both stores fail rather than wait when their database is locked, so a second broker pointed
    // at the same directories does not start.
    tstore.setFailIfDatabaseIsLocked(true);
    service.setTempDataStore(tstore);

    // persistent store
    ExtKahaDbPersistenceAdapter pa = new ExtKahaDbPersistenceAdapter();
    pa.setJournalMaxFileLength(ByteSize.megaBytes(32));
    pa.setDirectory(getStoreDir());
    pa.setChecksumJournalFiles(true);
    pa.setCheckForCorruptJournalFiles(true);
    pa.getStore().setFailIfDatabaseIsLocked(true);
    service.setPersistenceAdapter(pa);

    // usage config
    service.getSystemUsage().setSendFailIfNoSpace(true);
    // Because sendFailIfNoSpace was set just above, sends fail instead of blocking once these
    // limits are reached.
    service.setMemoryUsageLimit(ByteSize.megaBytes(64));
    service.setTempUsageLimit(ByteSize.gigaBytes(50));
    service.setStoreUsageLimit(ByteSize.gigaBytes(100));

    // destination policy
    ExtPolicyEntry entry;

    // A named entry replaces the default for the destinations it matches rather than inheriting
    // from it. That is why every entry below also gets configureDefaults.
    entry = service.getDestinationPolicy().defaultEntry();
    configureDefaults(entry);

    // task queue
    entry = service.getDestinationPolicy().forQueue("nexus.task");
    // With a prefetch of zero, consumers of this queue receive messages only when they ask, so one
    // consumer does not hold tasks ahead of time.
    entry.setQueuePrefetch(0); // no prefetch
    configureDefaults(entry);

    // set some gc settings to release non-active destinations
    entry = service.getDestinationPolicy().forTopic("VirtualTopic.>");
    entry.setGcInactiveDestinations(true);
    entry.setInactiveTimeoutBeforeGC(Time.days(1));
    configureDefaults(entry);

    entry = service.getDestinationPolicy().forQueue("Consumer.*.VirtualTopic.>");
    entry.setGcInactiveDestinations(true);
    entry.setInactiveTimeoutBeforeGC(Time.days(1));
    configureDefaults(entry);
  }

  @ScriptAccessible
  public void configureDefaults(final ExtPolicyEntry entry) {
    // Base settings shared by every entry created here, and open to the script for entries it
    // adds.
    entry.setOptimizedDispatch(true);

    // do not send expired messages to the DLQ
    entry.getDeadLetterStrategy().setProcessExpired(false);

    // disable producer flow control
    entry.setProducerFlowControl(false);
  }

  protected void configureViaScript(final ExtBrokerService service) throws Exception {
    URL url = configLoader.getUrl();
    log.info("Configuring via: {}", url);
    // The file extension picks the script engine; for example, broker.groovy gives "groovy", which
    // is registered explicitly below.
    String ext = Uris.extensionOf(url.toURI());

    log.debug("Loading script engine for extension: {}", ext);
    ScriptEngineManager engineManager = new ScriptEngineManager(getClass().getClassLoader());
    engineManager.registerEngineExtension("groovy", new GroovyScriptEngineFactory());

    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    // The context class loader is swapped for engine lookup and evaluation, and the finally block
    // restores it even when either one fails.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    try {
      ScriptEngine engine = engineManager.getEngineByExtension(ext);
      Preconditions.checkState(engine != null, "Unable to load scripting engine for extension: %s", ext);
      assert engine != null;
      log.debug("Using script engine: {}", engine);

      ScriptContext context = new SimpleScriptContext();
      // The script sees this factory as owner, the logger as log and the unstarted service as
      // service; whatever it sets on service carries into create.
      Bindings bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);
      bindings.put("owner", this);
      bindings.put("log", log);
      bindings.put("service", service);

      Reader input = new InputStreamReader(configLoader.getUrl().openStream());
      try {
        engine.eval(input, context);
      }
      finally {
        Closer.close(input);
      }
    }
    finally {
      Thread.currentThread().setContextClassLoader(cl);
    }
  }

  /**
   * Rebuilds the plugin array with DlqInspectionPlugin and the handshake plugin first, followed by
   * any plugins the script set. If the script set none, only these two remain.
   */
  protected void configureOverrides(final ExtBrokerService service) {
    List<BrokerPlugin> plugins = Lists.newArrayList();

    // install our DLQ inspection plugin, to see whats getting DLQ'd
    plugins.add(new DlqInspectionPlugin());

    // install our handshake plugin
    plugins.add(handshakePlugin);

    // add others from config
    if (service.getPlugins() != null) {
      Collections.addAll(plugins, service.getPlugins());
    }

    service.setPlugins(plugins.toArray(new BrokerPlugin[plugins.size()]));
  }
}
