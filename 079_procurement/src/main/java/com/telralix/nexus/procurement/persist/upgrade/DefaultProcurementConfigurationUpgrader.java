/*
 * Upgrades an old procurement XML configuration file to version 1.1.0 by chaining injected
 * upgraders. The file's root must have a version child, and a file already at 1.1.0 is rejected.
 * The upgrader keyed by the file's version loads the file into an upgrade message. Each later step
 * applies the upgrader keyed by the message's current model version until that version reads
 * 1.1.0.
 */
package com.telralix.nexus.procurement.persist.upgrade;

import com.google.common.base.Preconditions;
import com.telralix.nexus.procurement.persist.model.Configuration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UnsupportedConfigurationVersionException;
import org.sonatype.configuration.upgrade.UpgradeMessage;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Responsible for upgrading old configurations.
 */
@Named
@Singleton
public class DefaultProcurementConfigurationUpgrader
        extends ComponentSupport
        implements ProcurementConfigurationUpgrader
{

    /**
     * Keyed by the version string an upgrader starts from.
     */
    private final Map<String, ProcurementUpgrader> upgraders;

    @SuppressWarnings("unchecked")
    @Inject
    public DefaultProcurementConfigurationUpgrader(final Map<String, ProcurementUpgrader> upgraders) {
        // A null map fails at construction rather than on the first upgrade.
        this.upgraders = Preconditions.checkNotNull(upgraders);
    }

    @Override
    public Configuration loadOldConfiguration(final File oldConfigurationFile)
            throws IOException, ConfigurationIsCorruptedException, UnsupportedConfigurationVersionException
    {
        String version = null;
        // The reader only serves to read the version and is closed before upgrading.
        try (Reader fileReader = new FileReader(oldConfigurationFile)) {
            final Xpp3Dom dom = Xpp3DomBuilder.build(fileReader);
            // Only a direct child of the root element is checked.
            final Xpp3Dom versionNode = dom.getChild("version");
            if (versionNode == null) {
                throw new ConfigurationIsCorruptedException(oldConfigurationFile);
            }
            version = versionNode.getValue();

        }
        catch (XmlPullParserException e) {
            // Malformed XML is reported as corruption, not as an IO failure.
            throw new ConfigurationIsCorruptedException(oldConfigurationFile.getAbsolutePath(), e);
        }

        // a file already at the current version is not an old configuration
        if ("1.1.0".equals(version)) {
            throw new ConfigurationIsCorruptedException(oldConfigurationFile);
        }

        UpgradeMessage msg = new UpgradeMessage();

        msg.setModelVersion(version);

        ProcurementUpgrader upgrader = upgraders.get(msg.getModelVersion());

        if (upgrader != null) {
            log.info("Upgrading old Procurement configuration file (version {}) from {}",
                    msg.getModelVersion(), oldConfigurationFile.getAbsolutePath());

            // Only this first upgrader reads the file; later steps work on the message.
            msg.setConfiguration(upgrader.loadConfiguration(oldConfigurationFile)); //load initial configuration

            // With upgraders keyed 1.0.0 (to 1.0.5) and 1.0.5 (to 1.1.0), a 1.0.0 file takes two
            // passes.
            while (!"1.1.0".equals(msg.getModelVersion())) {

                if (upgrader == null) {
                    // The error names the file's original version, not the step that lacked an
                    // upgrader.
                    throw new UnsupportedConfigurationVersionException(version, oldConfigurationFile);
                }

                upgrader.upgrade(msg); //upgrade the configuration to the next version

                upgrader = upgraders.get(msg.getModelVersion());
            }

            log.info("Procurement configuration file upgraded to current version {} successfully.",
                    msg.getModelVersion());

            return (Configuration) msg.getConfiguration();


        }
        else {
            throw new UnsupportedConfigurationVersionException(version, oldConfigurationFile);
        }
    }
}
