/*
 * Stand-in for the host's form fields: a choice of several entries a store API lists, moved between an "available"
 * and a "selected" list.
 */
package org.sonatype.nexus.formfields;

import java.util.List;

public class ItemselectFormField
    extends AbstractFormField<String>
{
  public ItemselectFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  public ItemselectFormField(
      final String id,
      final String label,
      final String helpText,
      final boolean required,
      final String emptyText)
  {
    this(id, label, helpText, required);
    getAttributes().put("emptyText", emptyText);
  }

  @Override
  public String getType() {
    return "itemselect";
  }

  public ItemselectFormField withStoreApi(final String storeApi) {
    return with("storeApi", storeApi);
  }

  public ItemselectFormField withIdMapping(final String idMapping) {
    return with("idMapping", idMapping);
  }

  public ItemselectFormField withButtons(final String... buttons) {
    return with("buttons", List.of(buttons));
  }

  public ItemselectFormField withFromTitle(final String fromTitle) {
    return with("fromTitle", fromTitle);
  }

  public ItemselectFormField withToTitle(final String toTitle) {
    return with("toTitle", toTitle);
  }

  public ItemselectFormField withSelectionPlaceholderText(final String text) {
    return with("selectionPlaceholderText", text);
  }

  public ItemselectFormField withListener(final String event, final String handler) {
    return with("listener." + event, handler);
  }

  public ItemselectFormField withValueAsString(final boolean valueAsString) {
    return with("valueAsString", valueAsString);
  }

  private ItemselectFormField with(final String key, final Object value) {
    getAttributes().put(key, value);
    return this;
  }
}
