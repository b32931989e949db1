/*
 * Applies a user-supplied Logback XML configuration to the running logger context whenever the
 * capability activates, and shows the context's status messages as HTML. Activation needs both the
 * usual update-passivation condition and the reset condition from LoggingConditions. When logging
 * is reset, that condition drops and rises again, so the capability reactivates and onActivate
 * feeds the same XML through Joran again.
 */
package com.telralix.nexus.pluginkit.plugin.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusManager;

import com.google.common.base.Preconditions;
import com.telralix.nexus.pluginkit.support.capability.CapabilitySupport;

import java.io.StringReader;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.LoggerFactory;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.common.io.PrintBuffer;
import org.xml.sax.InputSource;

/**
 * {@link CapabilitySupport} that applies a Logback XML configuration when activated.
 *
 * Activation also depends on {@link LoggingConditions#loggingIsReset()}, so the configuration is applied again
 * after logging has been reset.
 */
public class LoggingCapability
    extends CapabilitySupport<LoggingCapabilityConfiguration>
{
  private final LoggingConditions loggingConditions;

  @Inject
  public LoggingCapability(final LoggingConditions loggingConditions) {
    this.loggingConditions = Preconditions.checkNotNull(loggingConditions);
  }

  @Override
  protected LoggingCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new LoggingCapabilityConfiguration(properties);
  }

  /**
   * TODO: Use SLF4J/LOGBack methods to get context.
   */
  private LoggerContext getLoggerContext() {
    // The cast works only when Logback is the bound SLF4J backend; any other backend gives a
    // ClassCastException.
    return (LoggerContext) LoggerFactory.getILoggerFactory();
  }

  @Override
  protected void onActivate(final LoggingCapabilityConfiguration config) throws Exception {
    LoggerContext lc = getLoggerContext();

    JoranConfigurator configurator = new JoranConfigurator();
    // The configurator must be bound to the context before doConfigure, since it writes appenders
    // and levels into that context.
    configurator.setContext(lc);

    String xml = config.getXml();
    log.trace("Configuring w/XML:\n{}", xml);

    InputSource input = new InputSource(new StringReader(xml));
    // Parse or configuration failures propagate out of onActivate as exceptions, and Logback also
    // records them in the status manager that renderStatus shows.
    configurator.doConfigure(input);
  }

  /**
   * Overridden to add condition that standard logging configuration has been reset.
   */
  @Override
  public Condition activationCondition() {
    return conditions().logical().and(
        conditions().capabilities().passivateCapabilityDuringUpdate(context().id()),
        loggingConditions.loggingIsReset()
    );
  }

  @Override
  protected String renderStatus() throws Exception {
    PrintBuffer buff = new PrintBuffer();
    buff.println("<div style='font-family: monospace;'>");

    LoggerContext lc = getLoggerContext();
    StatusManager statusManager = lc.getStatusManager();
    // Iterates a copy of the status list, so statuses added while rendering don't disturb the
    // loop; WARN lines render orange, ERROR lines red, and other levels unstyled.
    for (Status status : statusManager.getCopyOfStatusList()) {
      String style = null;
      switch (status.getLevel()) {
        case Status.WARN:
          style = "color:orange; font-weight:bold;";
          break;
        case Status.ERROR:
          style = "color:red; font-weight:bold;";
          break;
      }

      if (style != null) {
        buff.formatln("<span style='%s'>%s</span><br/>", style, status);
      }
      else {
        buff.formatln("%s<br/>", status);
      }
    }

    buff.println("</div>");
    return buff.toString();
  }
}
