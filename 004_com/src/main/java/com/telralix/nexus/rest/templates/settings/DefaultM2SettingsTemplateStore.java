/*
 * Keeps Maven settings.xml templates in the injected "file" Store under keys built from a prefix
 * and the template id, plus one read-only built-in template under the id "default" that is loaded
 * from a classpath resource. Add, update and remove first run the validator and throw
 * InvalidConfigurationException when its response is invalid. The two reads first check the
 * licensed feature. The built-in template is rebuilt from the resource on each read and is never
 * written to the store, and getTemplates lists it ahead of the stored entries.
 */
package com.telralix.nexus.rest.templates.settings;

import com.google.common.base.Preconditions;
import com.telralix.nexus.rest.templates.settings.validation.M2SettingsTemplateValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.store.DefaultEntry;
import org.sonatype.nexus.store.Entry;
import org.sonatype.nexus.store.Store;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named
@Singleton
public class DefaultM2SettingsTemplateStore
    extends ComponentSupport
    implements M2SettingsTemplateStore
{
  /**
   * Joined to each template id to form its store key: id "corp" is kept as "m2-settings-corp". The
   * same prefix picks template entries out of everything the store returns.
   */
  private static final String TEMPLATE_PREFIX = "m2-settings-";

  /**
   * getTemplate answers this id from the bundled resource before looking in the store.
   */
  private static final String DEFAULT_ID = "default";

  @Inject
  private M2SettingsTemplateValidator validator;

  @Inject
  @Named("file")
  private Store templatesStore;

  @Inject
  private ProductLicenseManager licenseManager;

  @Inject
  @Named("M2SettingsTemplate")
  private Feature feature;

  public void addTemplate(final M2SettingsTemplate template)
      throws IOException, InvalidConfigurationException
  {
    // The flag passed to the validator is false here and true in updateTemplate, which tells the
    // validator whether it is checking a new template or a replacement; the store itself is handed
    // over as well.
    ValidationResponse response = validator.validateModel(template, this, false);
    if (!response.isValid()) {
      throw new InvalidConfigurationException(response);
    }

    Entry newEntry = new DefaultEntry(TEMPLATE_PREFIX + template.getId(), template);
    templatesStore.addEntry(newEntry);
  }

  public void updateTemplate(final M2SettingsTemplate template)
      throws IOException, InvalidConfigurationException
  {
    ValidationResponse response = validator.validateModel(template, this, true);
    if (!response.isValid()) {
      throw new InvalidConfigurationException(response);
    }

    Entry entry = new DefaultEntry(TEMPLATE_PREFIX + template.getId(), template);
    templatesStore.updateEntry(entry);
  }

  public M2SettingsTemplate getTemplate(final String id)
      throws IOException, LicensingException
  {
    // The license check comes before the default-id branch, so an unlicensed caller gets a
    // LicensingException even for "default".
    licenseManager.verifyLicenseAndFeature(feature);

    if (DEFAULT_ID.equals(id)) {
      return getDefaultTemplate();
    }

    Entry entry = templatesStore.getEntry(TEMPLATE_PREFIX + id);
    // An entry whose content is not a template is treated like an absent key and yields null,
    // which the REST layer maps to 404.
    if (entry != null && entry.getContent() instanceof M2SettingsTemplate) {
      return (M2SettingsTemplate) entry.getContent();
    }
    return null;
  }

  public List<M2SettingsTemplate> getTemplates()
      throws IOException, LicensingException
  {
    licenseManager.verifyLicenseAndFeature(feature);

    List<M2SettingsTemplate> templates = new ArrayList<>();
    // The built-in template always comes first, so the list is never empty when the license check
    // passes.
    templates.add(getDefaultTemplate());

    for (Entry entry : filterOnPrefix(templatesStore.getEntries(), TEMPLATE_PREFIX)) {
      if (entry.getContent() instanceof M2SettingsTemplate) {
        templates.add((M2SettingsTemplate) entry.getContent());
      }
      else {
        // A prefixed entry holding some other type is logged and skipped rather than failing the
        // whole listing.
        log.warn("Expected template: '" + entry.getId() + "' to contain a M2SettingsTemplate");
      }
    }

    // Callers get a read-only view and cannot add to or remove from the list.
    return Collections.unmodifiableList(templates);
  }

  public void removeTemplate(final String id)
      throws IOException, InvalidConfigurationException
  {
    // Removal is validated by id alone, since no template object exists to check.
    ValidationResponse response = validator.validateRemoval(id, this);
    if (!response.isValid()) {
      throw new InvalidConfigurationException(response);
    }

    templatesStore.removeEntry(TEMPLATE_PREFIX + id);
  }

  private Collection<Entry> filterOnPrefix(final Collection<Entry> entries, final String prefix) {
    // With a null prefix, every entry is returned in the original collection rather than in a
    // copy.
    if (prefix == null) {
      return entries;
    }

    Collection<Entry> result = new ArrayList<>();

    for (Entry e : entries) {
      if (e.getId().startsWith(prefix)) {
        result.add(e);
      }
    }

    return result;
  }

  private M2SettingsTemplate getDefaultTemplate() {
    String resourceName = "/META-INF/templates/default-settings.xml";
    URL resource = getClass().getResource(resourceName);
    // A missing resource fails fast with IllegalStateException instead of returning a template
    // with no text.
    Preconditions.checkState(resource != null, "Missing default template resource: %s", resourceName);

    String content = null;

    try (InputStream is = getClass().getResourceAsStream(resourceName);
         ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      IOUtils.copy(is, baos);
      // The no-argument toString decodes the bytes with the platform default charset.
      content = baos.toString();
    }
    catch (IOException e) {
      // On a read error the text stays null, and a template with null settings text is still
      // returned.
      log.error("Failed to load default settings.xml");
    }

    M2SettingsTemplate template = new M2SettingsTemplate();
    template.setId(DEFAULT_ID);
    // Marked read-only so that listings and DTOs report it as not editable.
    template.setReadonly(true);
    template.setSettingsXmlText(content);
    return template;
  }
}
