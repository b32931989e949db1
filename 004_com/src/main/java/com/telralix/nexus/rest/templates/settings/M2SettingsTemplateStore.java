/*
 * Contract for keeping Maven settings templates by id: add, update and remove report rule
 * violations as InvalidConfigurationException, and the two reads can also fail with
 * LicensingException when the licensed feature is missing.
 */
package com.telralix.nexus.rest.templates.settings;

import java.io.IOException;
import java.util.List;

import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.licensing.LicensingException;

public interface M2SettingsTemplateStore
{
  void addTemplate(M2SettingsTemplate template) throws IOException, InvalidConfigurationException;

  void updateTemplate(M2SettingsTemplate template) throws IOException, InvalidConfigurationException;

  M2SettingsTemplate getTemplate(String id) throws IOException, LicensingException;

  void removeTemplate(String id) throws IOException, InvalidConfigurationException;

  List<M2SettingsTemplate> getTemplates() throws IOException, LicensingException;
}
