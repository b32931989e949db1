/*
 * Stand-in for the host's form fields: a choice among entries a store API lists (entry id and name taken from
 * the mapped properties).
 */
package org.sonatype.nexus.formfields;

public class ComboboxFormField<T>
    extends AbstractFormField<T>
{
  public ComboboxFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  @Override
  public String getType() {
    return "combobox";
  }

  public ComboboxFormField<T> withStoreApi(final String storeApi) {
    getAttributes().put("storeApi", storeApi);
    return this;
  }

  public ComboboxFormField<T> withIdMapping(final String idMapping) {
    getAttributes().put("idMapping", idMapping);
    return this;
  }

  public ComboboxFormField<T> withNameMapping(final String nameMapping) {
    getAttributes().put("nameMapping", nameMapping);
    return this;
  }
}
