/*
 * Stores the list of procured repositories in procurement.xml inside the application's
 * configuration directory and serves CRUD operations on it. The file is loaded lazily on first
 * access, upgraded from version 1.1.0 to 2.8.0 if needed, validated, and cached. If the file does
 * not exist, an empty model is created and written. Create, update and delete validate their input
 * against the IDs already present, change the cached model, and then write the whole model back
 * through save. All of these steps share one reentrant lock. clearCache drops the cached model so
 * the next access reads the file again.
 */
package com.telralix.nexus.procurement.persist;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;
import com.telralix.nexus.procurement.persist.model.Configuration;
import com.telralix.nexus.procurement.persist.model.io.xpp3.NexusProcurementXpp3Reader;
import com.telralix.nexus.procurement.persist.model.io.xpp3.NexusProcurementXpp3Writer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.configuration.validation.ValidationRequest;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.configuration.ConfigurationIdGenerator;
import org.sonatype.nexus.configuration.ModelUtils;
import org.sonatype.nexus.configuration.ModelloUtils;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * The default implementation of ProcurementConfiguration
 */
@Named
@Singleton
public class DefaultProcurementConfiguration
    extends ComponentSupport
    implements ProcurementConfiguration
{
  /**
   * The model reader. It reads the "version" field of the procurement configuration and knows how to read the model.
   */
  private static class ProcurementModelReader
      extends ModelloUtils.ModelloModelReader<Configuration>
      implements ModelUtils.Versioned
  {
    /**
     * Reads the model version from the "version" field in the XML, so ModelloUtils can decide
     * whether an upgrade is needed before parsing.
     */
    private final ModelloUtils.VersionedInFieldXmlModelloModelHelper versionHelper =
        new ModelloUtils.VersionedInFieldXmlModelloModelHelper("version");

    private final NexusProcurementXpp3Reader modelloReader = new NexusProcurementXpp3Reader();

    @Override
    public Configuration doRead(final Reader reader)
        throws IOException, XmlPullParserException
    {
      // Parses the full model with the generated reader once the version check has passed.
      return modelloReader.read(reader);
    }

    @Override
    public String readVersion(final InputStream input)
        throws IOException, ModelUtils.CorruptModelException
    {
      return versionHelper.readVersion(input);
    }
  }

  /**
   * The model writer: is just a facade over the Modello-generated writer.
   */
  private static class ProcurementModelWriter
      extends ModelloUtils.ModelloModelWriter<Configuration>
  {
    private final NexusProcurementXpp3Writer modelloWriter = new NexusProcurementXpp3Writer();

    @Override
    public void write(final Writer writer, final Configuration model)
        throws IOException
    {
      modelloWriter.write(writer, model);
    }
  }

  /**
   * Performs the upgrade of procurement configuration from 1.1.0 to 2.8.0 version.
   */
  private static class Procurement110To280Upgrader
      extends ModelloUtils.ModelloModelUpgrader
  {
    /**
     * Handles files whose version field is "1.1.0" and produces "2.8.0", the version
     * getConfiguration asks load for.
     */
    protected Procurement110To280Upgrader() {
      super("1.1.0", "2.8.0");
    }

    @Override
    public void doUpgrade(final Reader r, final Writer w)
        throws IOException, XmlPullParserException
    {
      // The structure is read as is, and only the version stamp is changed to toVersion() before
      // the model is written back out.
      final Configuration conf = new NexusProcurementXpp3Reader().read(r);
      conf.setVersion(toVersion());
      new NexusProcurementXpp3Writer().write(w, conf);
    }
  }

  /**
   * The file.
   */
  private final File configurationFile;

  /**
   * The validator, never null.
   */
  private final ProcurementConfigurationValidator validator;

  /**
   * ID generator, is just a component.
   */
  private final ConfigurationIdGenerator idGenerator;

  /**
   * The model reader.
   */
  private final ProcurementModelReader procurementModelReader = new ProcurementModelReader();

  /**
   * The model writer.
   */
  private final ProcurementModelWriter procurementModelWriter = new ProcurementModelWriter();

  /**
   * The procurement config upgrader 110-280.
   */
  private final Procurement110To280Upgrader procurement110To280Upgrader = new Procurement110To280Upgrader();

  /**
   * The procurement configuration, read from file, or empty if no configuration file.
   */
  private Configuration configuration;

  /**
   * Reentrant because public methods take the lock and then call getConfiguration,
   * initializeContext and save, which take it again on the same thread. A non-reentrant lock would
   * deadlock on those nested calls.
   */
  private ReentrantLock lock = new ReentrantLock();

  @Inject
  public DefaultProcurementConfiguration(final ApplicationConfiguration applicationConfiguration,
                                         final ProcurementConfigurationValidator validator,
                                         final ConfigurationIdGenerator idGenerator)
  {
    // The file location is fixed at construction, under the application configuration directory.
    this.configurationFile = new File(applicationConfiguration.getConfigurationDirectory(), "procurement.xml");
    this.validator = Preconditions.checkNotNull(validator);
    this.idGenerator = Preconditions.checkNotNull(idGenerator);
  }

  public File getConfigurationFile() {
    return configurationFile;
  }

  /**
   * Returns true if repository is Procured.
   */
  @Override
  public boolean isRepositoryProcured(final String repositoryId) {
    // Any load or validation failure is logged and treated as "not procured", so callers such as
    // the configuration modifier never see an exception.
    try {
      List<CProcuredRepository> repositories = listProcuredRepositories();
      for (CProcuredRepository repo : repositories) {
        if (repo.getRepositoryId().equals(repositoryId)) {
          return true;
        }
      }
    }
    catch (Exception e) {
      log.warn("Could not get the list of procured reposes!", e);
    }
    return false;
  }

  @Override
  public void createProcuredRepository(final CProcuredRepository procuredRepository)
      throws InvalidConfigurationException, IOException
  {
    lock.lock();
    try {
      // update=false makes the validator reject an ID already in use. The context is seeded with
      // the IDs currently stored.
      final ValidationResponse vr = validator.validateProcuredRepository(initializeContext(), procuredRepository, false);
      if (vr.getValidationErrors().size() > 0) {
        throw new InvalidConfigurationException(vr);
      }

      // Changes the cached model first. save then writes the entire model, not just this entry.
      getConfiguration().addProcuredRepository(procuredRepository);

      save();
    }
    finally {
      lock.unlock();
    }
  }

  @Override
  public List<CProcuredRepository> listProcuredRepositories()
      throws InvalidConfigurationException, IOException
  {
    // A read-only view over the cached list, so changes made later through this class show through
    // it.
    return Collections.unmodifiableList(getConfiguration().getProcuredRepositories());
  }

  @Override
  public CProcuredRepository readProcuredRepository(final String procuredRepositoryId)
      throws InvalidConfigurationException, IOException
  {
    // Null or empty IDs short-circuit to null without loading the configuration.
    if (Strings.isNullOrEmpty(procuredRepositoryId)) {
      return null;
    }

    for (CProcuredRepository repo : getConfiguration().getProcuredRepositories()) {
      if (procuredRepositoryId.equals(repo.getRepositoryId())) {
        return repo;
      }
    }

    // procured repository by ID does not exists
    return null;
  }

  @Override
  public void updateProcuredRepository(final CProcuredRepository procuredRepository)
      throws InvalidConfigurationException, IOException
  {
    lock.lock();
    try {
      // update=true skips the "already in use" check, because the ID being updated is expected to
      // exist.
      final ValidationResponse vr = validator.validateProcuredRepository(initializeContext(), procuredRepository, true);
      if (vr.getValidationErrors().size() > 0) {
        throw new InvalidConfigurationException(vr);
      }

      // Replacement is done by removing the stored entry and adding the new one, which moves it to
      // the end of the list. If no entry has this ID, nothing changes and nothing is saved.
      final CProcuredRepository stored = readProcuredRepository(procuredRepository.getRepositoryId());

      if (stored != null) {
        getConfiguration().removeProcuredRepository(stored);
        getConfiguration().addProcuredRepository(procuredRepository);

        save();
      }
    }
    finally {
      lock.unlock();
    }
  }

  @Override
  public void deleteProcuredRepository(final String procuredRepositoryId)
      throws InvalidConfigurationException, IOException
  {
    lock.lock();
    try {
      // Deleting an unknown or empty ID is a no-op and does not write the file.
      final CProcuredRepository stored = readProcuredRepository(procuredRepositoryId);
      if (stored != null) {
        getConfiguration().removeProcuredRepository(stored);

        save();
      }
    }
    finally {
      lock.unlock();
    }
  }

  @Override
  public CProcuredArtifact instantiateProcuredArtifact() {
    lock.lock();
    try {
      // Takes the lock so that ID generation is serialized with the other operations. The artifact
      // is not added to any repository here.
      final CProcuredArtifact result = new CProcuredArtifact();
      // set an ID
      result.setId(idGenerator.generateId());
      return result;
    }
    finally {
      lock.unlock();
    }
  }

  private Configuration getConfiguration()
      throws InvalidConfigurationException, IOException
  {
    // Fast path: once the model is cached, it is returned without locking or touching the file.
    if (configuration != null) {
      return configuration;
    }
    lock.lock();
    try {
      // Loads the file, expecting version "2.8.0", and applies the 1.1.0-to-2.8.0 upgrader when
      // the file's version field says 1.1.0.
      final Configuration configuration = ModelloUtils.load(
          "2.8.0", configurationFile, procurementModelReader,
          new ModelloUtils.ModelloModelUpgrader[]{procurement110To280Upgrader});

      // A model that fails validation is not cached, so every later call retries the load and
      // fails the same way until the file is corrected.
      final ValidationResponse vr = validator.validateModel(new ValidationRequest(configuration));
      if (vr.getValidationErrors().size() > 0) {
        throw new InvalidConfigurationException(vr);
      }

      this.configuration = configuration;
    }
    catch (final FileNotFoundException e) {
      // A missing file yields an empty model, which is cached and immediately written so that
      // procurement.xml exists afterward.
      this.configuration = new Configuration();
      save();
    }
    catch (IOException e) {
      // An IO or corrupt-model error leaves the cache unset and reaches the caller.
      log.error("IOException while retrieving configuration file", e);
      throw e;
    }
    catch (ModelUtils.CorruptModelException e) {
      log.error("Invalid XML Configuration", e);
      throw e;
    }
    finally {
      lock.unlock();
    }
    return this.configuration;
  }

  @Override
  public void save()
      throws IOException
  {
    lock.lock();
    // Writes whatever model is currently cached. Nothing is reloaded or validated here.
    log.debug("Saving configuration: {}", configurationFile);
    try {
      ModelloUtils.save(configuration, configurationFile, procurementModelWriter);
    }
    finally {
      lock.unlock();
    }
  }

  @Override
  public void clearCache() {
    // The next getConfiguration call reloads procurement.xml from disk.
    configuration = null;
  }

  private ProcurementValidationContext initializeContext()
      throws InvalidConfigurationException, IOException
  {
    // Seeds the validation context with every stored repository ID, so the validator can detect
    // duplicates when creating an entry.
    ProcurementValidationContext context = new ProcurementValidationContext();

    for (CProcuredRepository repo : getConfiguration().getProcuredRepositories()) {
      context.addProcuredRepositoryId(repo.getRepositoryId());
    }

    return context;
  }
}
