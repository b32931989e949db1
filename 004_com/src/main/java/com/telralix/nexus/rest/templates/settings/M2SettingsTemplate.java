package com.telralix.nexus.rest.templates.settings;

import java.io.Serializable;

/**
 * A Maven settings.xml template: its id, its text with placeholders, and whether it may be changed.
 */
public class M2SettingsTemplate
    implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String id;

  private String settingsXmlText;

  private boolean readonly;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getSettingsXmlText() {
    return settingsXmlText;
  }

  public void setSettingsXmlText(final String settingsXmlText) {
    this.settingsXmlText = settingsXmlText;
  }

  public boolean isReadonly() {
    return readonly;
  }

  public void setReadonly(final boolean readonly) {
    this.readonly = readonly;
  }
}
