/*
 * Keeps the staging configuration (auto-staging flag, profiles, profile order and rule sets) as an
 * in-memory model, loaded lazily from staging.xml on first use and written back whole after each
 * change. Methods that add or replace profiles or the order work under one reentrant lock. They
 * build a validation context from the stored profiles, check the intended result, and throw
 * InvalidConfigurationException before touching the model. Only then do they change the model and
 * call save. List and read methods hand out clones or immutable copies instead of the cached
 * objects.
 */
package com.telralix.nexus.staging.persist;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.persist.model.io.xpp3.NexusStagingXpp3Reader;
import com.telralix.nexus.staging.persist.model.io.xpp3.NexusStagingXpp3Writer;
import com.telralix.nexus.staging.persist.upgrade.StagingConfigurationUpgrader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Configuration;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.util.FileUtils;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UnsupportedConfigurationVersionException;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.configuration.validation.ValidationRequest;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.configuration.ConfigurationIdGenerator;

/**
 * Default implementation of {@link StagingConfiguration}.
 */
@Component(role = StagingConfiguration.class, hint = "default")
public class DefaultStagingConfiguration
    extends AbstractLogEnabled
    implements StagingConfiguration
{
  /**
   * Location of staging.xml under the Nexus work directory; the .bak and .invalid copies are
   * written beside it.
   */
  @Configuration(value = "${nexus-work}/conf/staging.xml")
  private File configurationFile;

  /**
   * Cached model, null until first loaded and reset to null by clearCache so the next access
   * rereads the file.
   */
  private com.telralix.nexus.staging.persist.model.Configuration configuration;

  @Requirement(role = StagingConfigurationValidator.class)
  private StagingConfigurationValidator validator;

  @Requirement(role = StagingConfigurationUpgrader.class)
  private StagingConfigurationUpgrader upgrader;

  @Requirement(role = ConfigurationIdGenerator.class)
  private ConfigurationIdGenerator idGenerator;

  /**
   * Reentrant because locked public methods call getConfiguration and save, which take the same
   * lock again.
   */
  private ReentrantLock lock = new ReentrantLock();

  public boolean isAutoStagingEnabled() {
    return getConfiguration().isAutoStagingEnabled();
  }

  /**
   * Changes only the in-memory model without locking; the flag reaches disk with the next save
   * from any other change.
   */
  public void setAutoStagingEnabled(final boolean val) {
    getConfiguration().setAutoStagingEnabled(val);
  }

  public void addProfileOrder(final String profileId)
      throws InvalidConfigurationException
  {
    lock.lock();
    try {
      ValidationResponse vr;

      // Validates a copy with the new ID appended, so a rejected ID leaves the stored order
      // untouched; e.g. order [a, b] plus c is checked as [a, b, c], and c must be a known profile
      // ID.
      List<String> order = new ArrayList<String>(getConfiguration().getProfileOrder());
      order.add(profileId);

      vr = validator.validateProfileOrder(initializeContext(), order);

      if (vr.getValidationErrors().size() > 0) {
        throw new InvalidConfigurationException(vr);
      }

      getConfiguration().addProfileOrder(profileId);

      save();
    }
    finally {
      lock.unlock();
    }
  }

  public List<String> listProfileOrder() {
    lock.lock();
    try {
      // Copied under the lock so callers cannot modify the model's list or see later changes.
      return ImmutableList.copyOf(getConfiguration().getProfileOrder());
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * No validation; saves whether or not the ID was listed.
   */
  public void removeProfileOrder(final String profileId) {
    lock.lock();
    try {
      getConfiguration().removeProfileOrder(profileId);

      save();
    }
    finally {
      lock.unlock();
    }
  }

  public void setProfileOrder(final List<String> order)
      throws InvalidConfigurationException
  {
    lock.lock();
    try {
      ValidationResponse vr;

      // The whole replacement must be known profile IDs without repeats, or nothing changes.
      vr = validator.validateProfileOrder(initializeContext(), order);

      if (vr.getValidationErrors().size() > 0) {
        throw new InvalidConfigurationException(vr);
      }

      getConfiguration().setProfileOrder(order);

      save();
    }
    finally {
      lock.unlock();
    }
  }

  public void createProfile(final CProfile profile)
      throws InvalidConfigurationException
  {
    lock.lock();
    try {
      // The generated ID is set on the caller's object before validation, so it remains set even
      // if the profile is rejected.
      profile.setId(idGenerator.generateId());
      StagingValidationContext ctx = initializeContext();
      List<String> order = new ArrayList<String>(getConfiguration().getProfileOrder());
      order.add(profile.getId());

      // validateProfile also records the new ID in ctx, which is what lets the following order
      // check accept the appended ID.
      ValidationResponse vr = validator.validateProfile(ctx, profile, false);

      if (vr.getValidationErrors().size() > 0) {
        throw new InvalidConfigurationException(vr);
      }

      vr = validator.validateProfileOrder(ctx, order);

      if (vr.getValidationErrors().size() > 0) {
        throw new InvalidConfigurationException(vr);
      }

      getConfiguration().addProfile(profile);
      getConfiguration().addProfileOrder(profile.getId());

      save();
    }
    finally {
      lock.unlock();
    }
  }

  public void deleteProfile(final String profileId) {
    lock.lock();
    try {
      // Removal inside the for-each is followed at once by return, so the loop never advances over
      // the changed list; an unknown ID writes nothing.
      for (CProfile profile : getConfiguration().getProfiles()) {
        if (profile.getId().equals(profileId)) {
          getConfiguration().removeProfileOrder(profileId);
          getConfiguration().removeProfile(profile);

          save();

          return;
        }
      }
    }
    finally {
      lock.unlock();
    }
  }

  public List<CProfile> listProfiles() {
    lock.lock();
    try {
      // copyOf forces the lazy transform while the lock is held, so each element is cloned from
      // the current model.
      return ImmutableList.copyOf(Lists.transform(getConfiguration().getProfiles(),
          new Function<CProfile, CProfile>()
          {
            public CProfile apply(final CProfile input) {
              return input.clone();
            }
          }
      ));
    }
    finally {
      lock.unlock();
    }
  }

  public CProfile readProfile(final String profileId) {
    lock.lock();
    try {
      for (CProfile profile : getConfiguration().getProfiles()) {
        if (profile.getId().equals(profileId)) {
          return profile.clone();
        }
      }
      return null;
    }
    finally {
      lock.unlock();
    }
  }

  public void updateProfile(final CProfile profile)
      throws InvalidConfigurationException
  {
    lock.lock();
    try {
      // With update=true the duplicate-ID check is skipped and the GROUP mode rules are checked
      // against the stored profiles.
      ValidationResponse vr = validator.validateProfile(initializeContext(), profile, true);

      if (vr.getValidationErrors().size() > 0) {
        throw new InvalidConfigurationException(vr);
      }

      boolean stored = false;

      // Replacement is remove-then-append, so the updated profile moves to the end of the profile
      // list; the separate order list is untouched.
      for (Iterator<CProfile> cpi = getConfiguration().getProfiles().iterator(); cpi.hasNext(); ) {
        CProfile cp = cpi.next();

        if (cp.getId().equals(profile.getId())) {
          cpi.remove();

          stored = true;

          break;
        }
      }

      // When no stored profile has this ID, nothing is added or saved and no error is raised.
      if (stored) {
        getConfiguration().addProfile(profile);

        save();
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * The unlocked null check is a fast path; it is repeated after locking so only one thread loads
   * the file.
   */
  private com.telralix.nexus.staging.persist.model.Configuration getConfiguration() {
    if (configuration != null) {
      return configuration;
    }

    lock.lock();
    Reader streamReader = null;
    FileInputStream inputStream = null;

    try {
      if (configuration != null) {
        return configuration;
      }

      Reader fileReader = new FileReader(configurationFile);
      Xpp3Dom dom = Xpp3DomBuilder.build(fileReader);

      // A file whose version element differs from the current model version is upgraded first. The
      // old file is copied to .bak and the upgraded model is saved over staging.xml, so the read
      // below parses the upgraded file.
      if (!"1.0.8".equals(dom.getChild("version").getValue())) {
        configuration = upgrader.loadOldConfiguration(configurationFile);
        File backup = new File(configurationFile.getParentFile(), configurationFile.getName() + ".bak");
        FileUtils.copyFile(configurationFile, backup);
        save();
      }
      inputStream = new FileInputStream(configurationFile);
      NexusStagingXpp3Reader reader = new NexusStagingXpp3Reader();
      streamReader = new InputStreamReader(inputStream);
      configuration = reader.read(streamReader);

      ValidationResponse vr = validator.validateModel(new ValidationRequest(configuration));

      // Any validation error discards the whole file: it is copied aside with .invalid appended,
      // and an empty model at the current version is saved in its place. Warnings alone keep the
      // loaded model.
      if (vr.getValidationErrors().size() > 0) {
        getLogger().warn(
            "Staging configuration found to be invalid, resetting it to empty configuration "
                + "(current file copied with \".invalid\" extension appended)!",
            new InvalidConfigurationException(vr));
        // backup invalid one
        FileUtils.copyFile(configurationFile, new File(configurationFile.getParentFile(), configurationFile.getName()
            + ".invalid"));
        // store default one
        configuration = new com.telralix.nexus.staging.persist.model.Configuration();
        configuration.setVersion("1.0.8");
        save();
      }
    }
    catch (FileNotFoundException e) {
      // A missing file is the first-run case: an empty model at the current version is created and
      // written out.
      configuration = new com.telralix.nexus.staging.persist.model.Configuration();
      configuration.setVersion("1.0.8");
      save();
    }
    catch (IOException e) {
      // These failures are only logged, and the method returns whatever configuration holds, which
      // may still be null.
      getLogger().error("IOException while retrieving configuration file", e);
    }
    catch (XmlPullParserException e) {
      getLogger().error("Invalid XML Configuration", e);
    }
    catch (ConfigurationIsCorruptedException e) {
      getLogger().error("Invalid XML Configuration", e);
    }
    catch (UnsupportedConfigurationVersionException e) {
      getLogger().error("Invalid XML Configuration", e);
    }
    finally {
      if (streamReader != null) {
        try {
          streamReader.close();
        }
        catch (IOException e) {
          // ignore this
        }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        }
        catch (IOException e) {
          // ignore this
        }
      }

      lock.unlock();
    }

    return configuration;
  }

  /**
   * Overwrites staging.xml with the entire cached model, creating parent directories first. I/O
   * failures are logged, not thrown, so callers carry on as if the write succeeded.
   */
  public void save() {
    lock.lock();

    configurationFile.getParentFile().mkdirs();

    Writer fileWriter = null;

    try {
      fileWriter = new OutputStreamWriter(new FileOutputStream(configurationFile));

      NexusStagingXpp3Writer writer = new NexusStagingXpp3Writer();

      writer.write(fileWriter, configuration);
    }
    catch (IOException e) {
      getLogger().error("IOException while storing configuration file", e);
    }
    finally {
      if (fileWriter != null) {
        try {
          fileWriter.flush();
          fileWriter.close();
        }
        catch (IOException e) {
          // ignore this
        }
      }

      lock.unlock();
    }
  }

  /**
   * Takes no lock; the next getConfiguration call rereads and revalidates the file.
   */
  public void clearCache() {
    configuration = null;
  }

  /**
   * Snapshot of every stored profile ID, its name, and the IDs of GROUP-mode profiles, which the
   * validator uses to stop a mode change to or from GROUP.
   */
  public StagingValidationContext initializeContext() {
    StagingValidationContext context = new StagingValidationContext();
    for (CProfile profile : getConfiguration().getProfiles()) {
      context.addProfileId(profile.getId());
      context.addProfileName(profile.getId(), profile.getName());
      // group profiles are additionally tracked by their own ID
      if (AcceptMode.GROUP.name().equals(profile.getMode())) {
        context.addGroupProfileId(profile.getId());
      }
    }
    return context;
  }

  public void createRuleSet(final CStagingRuleSet ruleset) {
    lock.lock();
    try {
      // Rule sets get a generated ID and are stored without validation.
      ruleset.setId(idGenerator.generateId());

      getConfiguration().addRuleSet(ruleset);

      save();
    }
    finally {
      lock.unlock();
    }
  }

  public void deleteRuleSet(final String id) {
    lock.lock();
    try {
      for (CStagingRuleSet ruleSet : getConfiguration().getRuleSets()) {
        if (ruleSet.getId().equals(id)) {
          getConfiguration().removeRuleSet(ruleSet);

          save();

          return;
        }
      }
    }
    finally {
      lock.unlock();
    }
  }

  public List<CStagingRuleSet> listRuleSets() {
    lock.lock();
    try {
      return ImmutableList.copyOf(Lists.transform(getConfiguration().getRuleSets(),
          new Function<CStagingRuleSet, CStagingRuleSet>()
          {
            public CStagingRuleSet apply(final CStagingRuleSet input) {
              return input.clone();
            }
          }
      ));
    }
    finally {
      lock.unlock();
    }
  }

  public CStagingRuleSet readRuleSet(final String id) {
    lock.lock();
    try {
      for (CStagingRuleSet ruleSet : getConfiguration().getRuleSets()) {
        if (ruleSet.getId().equals(id)) {
          return ruleSet.clone();
        }
      }
      return null;
    }
    finally {
      lock.unlock();
    }
  }

  public void updateRuleSet(final CStagingRuleSet ruleset) {
    // Unlike updateProfile there is only a null check, no validation. The match is replaced by
    // remove-then-append, and an unknown ID is ignored.
    Preconditions.checkNotNull(ruleset);
    lock.lock();
    try {
      boolean stored = false;

      for (Iterator<CStagingRuleSet> cpi = getConfiguration().getRuleSets().iterator(); cpi.hasNext(); ) {
        CStagingRuleSet cp = cpi.next();

        if (cp.getId().equals(ruleset.getId())) {
          cpi.remove();

          stored = true;

          break;
        }
      }

      if (stored) {
        getConfiguration().addRuleSet(ruleset);

        save();
      }
    }
    finally {
      lock.unlock();
    }
  }
}
