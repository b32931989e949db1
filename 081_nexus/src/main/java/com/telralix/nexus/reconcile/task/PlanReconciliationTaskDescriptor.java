/*
 * Describes the task that creates a reconcile plan, binding TYPE_ID to PlanReconciliationTask and
 * building its form once, from the edition the selector reports at construction. The cloud edition
 * gets a plan-options label and no blob store selector or name field; other editions get a blob
 * store selector and a name field. Both variants offer a notify-only checkbox, the repository
 * selector, a scope switch, since-days, since-hours and since-minutes fields, and start and end
 * dates. When a configuration is completed, completeConfiguration fills in a default lookback of
 * minutes if the scope is duration and no since value was given.
 */
package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.i18n.I18N;
import org.sonatype.nexus.bootstrap.entrypoint.edition.NexusEditionSelector;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.AlertBannerFormField;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.ItemselectFormField;
import org.sonatype.nexus.formfields.StaticInfoFormField;
import org.sonatype.nexus.formfields.TaskScopeFormField;
import org.sonatype.nexus.formfields.TemplateFormField;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Descriptor for the task that creates a reconcile plan for repair.
 */
@ConditionalOnEdition(pro = true, community = true)
@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class PlanReconciliationTaskDescriptor
    extends TaskDescriptorSupport
{
  private static final String PLAN_OPTIONS_LABEL_ID = "planOptionsLabelId";

  public static final String TYPE_ID = "blobstore.planReconciliation";

  static final Messages messages = I18N.create(Messages.class);

  private final NexusEditionSelector nexusEditionSelector;

  /**
   * Key of the checkbox that starts checked on new tasks.
   */
  public static final String ONLY_NOTIFY = "onlyNotify";

  @Autowired
  public PlanReconciliationTaskDescriptor(final NexusEditionSelector nexusEditionSelector) {
    super(TYPE_ID, PlanReconciliationTask.class, messages.name(), true, true);

    this.nexusEditionSelector = nexusEditionSelector;

    getFormFields().addAll(createFormFields());
  }

  @Override
  public void completeConfiguration(final TaskConfiguration config) {
    // The base completion runs first, so the duration default below is applied to an already
    // completed configuration.
    super.completeConfiguration(config);

    // A configuration with no taskScope is treated as "duration", the same default the scope field
    // uses.
    final String scope = config.getString("taskScope", "duration");

    // Applies only when all three since fields are blank by StringUtils.isBlank. For example,
    // scope "duration" with sinceDays "", sinceHours unset and sinceMinutes "  " gets sinceMinutes
    // set to the default. sinceHours "2" or scope "dates" leaves the configuration unchanged.
    if (scope.equals("duration") &&
        StringUtils.isBlank(config.getString("sinceDays")) &&
        StringUtils.isBlank(config.getString("sinceHours")) &&
        StringUtils.isBlank(config.getString("sinceMinutes"))) {
      config.setInteger("sinceMinutes", ReconcileTaskSupport.DEFAULT_DURATION_IN_MINUTES_VALUE);
    }
  }

  private List<FormField> createFormFields() {
    return isCloudEdition() ? createCloudFormFields() : createSelfHostedFormFields();
  }

  private boolean isCloudEdition() {
    // Compares the edition id with a literal; Objects.equals returns false instead of throwing on
    // a null id.
    return Objects.equals(nexusEditionSelector.getCurrent().getId(), "nexus-cloud-edition");
  }

  /**
   * Adds the bottom banner and the plan-options label; leaves out the blob store selector and the
   * name field.
   */
  private List<FormField> createCloudFormFields() {
    return List.of(
        createTopAlertBanner(),
        createBottomAlertBanner(),
        createOnlyNotifyCheckbox(),
        createPlanOptionsInfo(),
        createRepositorySelector(),
        createTaskScopeField(),
        createSinceDaysField(),
        createSinceHoursField(),
        createSinceMinutesField(),
        createStartDateField(),
        createEndDateField());
  }

  /**
   * Replaces the plan-options label with the blob store selector and adds the name field after the
   * scope switch; List.of preserves this order on the form.
   */
  private List<FormField> createSelfHostedFormFields() {
    return List.of(
        createTopAlertBanner(),
        createBottomAlertBanner(),
        createOnlyNotifyCheckbox(),
        createBlobstoreSelector(),
        createRepositorySelector(),
        createTaskScopeField(),
        createTaskNameField(),
        createSinceDaysField(),
        createSinceHoursField(),
        createSinceMinutesField(),
        createStartDateField(),
        createEndDateField());
  }

  private AlertBannerFormField createTopAlertBanner() {
    return new AlertBannerFormField(
        AlertBannerFormField.Position.TOP, messages.planReconciliationTopPanelMessage());
  }

  private AlertBannerFormField createBottomAlertBanner() {
    return new AlertBannerFormField(
        AlertBannerFormField.Position.BOTTOM, messages.planReconciliationBottomPanelMessage());
  }

  /**
   * withInitialValue(true) makes new tasks start in notify-only mode until the user unchecks it.
   */
  private CheckboxFormField createOnlyNotifyCheckbox() {
    return new CheckboxFormField(
        ONLY_NOTIFY,
        messages.onlyNotifyLabel(),
        messages.onlyNotifyHelpText(),
        false).withInitialValue(true);
  }

  private StaticInfoFormField createPlanOptionsInfo() {
    return new StaticInfoFormField(PLAN_OPTIONS_LABEL_ID, messages.planOptionsLabel(),
        messages.planOptionsHelpText());
  }

  /**
   * An empty selection shows "(All Blob Stores)"; options are keyed by name, and a change triggers
   * the client handler that filters repositories. The value is stored as a string.
   */
  private ItemselectFormField createBlobstoreSelector() {
    return new ItemselectFormField(
        "blobstoreName",
        messages.blobstoreNameLabel(),
        messages.blobstoreNameHelpText(),
        false,
        "(All Blob Stores)")
        .withStoreApi("coreui_Blobstore.read")
        .withIdMapping("name")
        .withButtons("add", "remove")
        .withFromTitle("Available")
        .withToTitle("Selected")
        .withSelectionPlaceholderText("(All Blob Stores)")
        .withListener("change", "filterRepositoryBySelectedBlobstore")
        .withValueAsString(true);
  }

  private ItemselectFormField createRepositorySelector() {
    return new ItemselectFormField(
        "repositoryName",
        messages.repositoryNameLabel(),
        messages.repositoryNameHelpText(),
        false)
        .withStoreApi("coreui_Repository.readReferences")
        .withButtons("add", "remove")
        .withFromTitle("Available")
        .withToTitle("Selected")
        .withValueAsString(true);
  }

  private TaskScopeFormField createTaskScopeField() {
    // Defaults to "duration", which is also the value completeConfiguration assumes when the key
    // is missing.
    return new TaskScopeFormField("taskScope", true, "duration");
  }

  private TemplateFormField<String> createTaskNameField() {
    // Pre-fills the task name with a literal here; the descriptor's registered name comes from
    // messages.name().
    return new TemplateFormField<>("name", false, "Repair - Data Repair Plan");
  }

  private TemplateFormField<String> createSinceDaysField() {
    return new TemplateFormField<>("sinceDays", false, null);
  }

  private TemplateFormField<String> createSinceHoursField() {
    return new TemplateFormField<>("sinceHours", false, null);
  }

  private TemplateFormField<Integer> createSinceMinutesField() {
    // Uses the same default constant that completeConfiguration writes, so the form and the
    // server-side fallback propose the same lookback.
    return new TemplateFormField<>("sinceMinutes", false, ReconcileTaskSupport.DEFAULT_DURATION_IN_MINUTES_VALUE);
  }

  private TemplateFormField<String> createStartDateField() {
    return new TemplateFormField<>("reconcileStartDate", false, null);
  }

  private TemplateFormField<String> createEndDateField() {
    return new TemplateFormField<>("reconcileEndDate", false, null);
  }
}
