/*
 * Registers the task type that executes reconcile plans, binding TYPE_ID to
 * ExecuteReconcilePlanTask and building its form once, in the constructor. The field set depends
 * on the edition the selector reports at that moment. The cloud edition gets a plan-options info
 * label and no blob store selector or name field. Every other edition gets an
 * execution-information label, a blob store selector and a task name field. Both variants share
 * the top banner, the plan information label and field, the repository selector, the task scope
 * and the start and end date fields.
 */
package com.telralix.nexus.reconcile.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.reconcile.formfields.PlanInformationFormField;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Objects;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.nexus.bootstrap.entrypoint.edition.NexusEditionSelector;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.AlertBannerFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.ItemselectFormField;
import org.sonatype.nexus.formfields.StaticInfoFormField;
import org.sonatype.nexus.formfields.TaskScopeFormField;
import org.sonatype.nexus.formfields.TemplateFormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Descriptor for the task that executes a reconcile plan using provided plan IDs.
 */
@ConditionalOnEdition(pro = true, community = true)
@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class ExecuteReconcilePlanTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * Identifier under which the scheduler stores and looks up this task type.
   */
  public static final String TYPE_ID = "blobstore.executeReconciliationPlan";

  public static final String NAME = "Repair - Execute Data Repair Plan";

  private static final String PLAN_OPTIONS_LABEL_ID = "planOptionsLabelId";
  private static final String PLAN_INFORMATION_LABEL_ID = "planInformationLabelId";

  /**
   * Configuration key that ExecuteReconcilePlanTask.syncWithTaskInfo copies from the stored task
   * info into the running configuration.
   */
  public static final String PLAN_IDS_FIELD = "planIds";

  /**
   * Static, so localized texts are resolved once for the class and not per descriptor instance.
   */
  static final Messages messages = I18N.create(Messages.class);

  private final NexusEditionSelector nexusEditionSelector;

  @Autowired
  public ExecuteReconcilePlanTaskDescriptor(final NexusEditionSelector nexusEditionSelector) {
    super(TYPE_ID, ExecuteReconcilePlanTask.class, NAME, true, true);

    this.nexusEditionSelector = nexusEditionSelector;

    // The form is computed only here, so a change of edition after this bean is built does not
    // change its fields.
    getFormFields().addAll(createFormFields());
  }

  private List<FormField> createFormFields() {
    return isCloudEdition() ? createCloudFormFields() : createSelfHostedFormFields();
  }

  private boolean isCloudEdition() {
    // Compares the current edition id with a literal; Objects.equals returns false rather than
    // throwing if the id is null.
    return Objects.equals(nexusEditionSelector.getCurrent().getId(), "nexus-cloud-edition");
  }

  private List<FormField> createCloudFormFields() {
    return List.of(
        createTopAlertBanner(),
        createPlanOptionsInfo(),
        createPlanInformationInfo(),
        createPlanInformationField(),
        createRepositorySelector(),
        createTaskScopeField(),
        createStartDateField(),
        createEndDateField());
  }

  private List<FormField> createSelfHostedFormFields() {
    // List.of keeps this order, which is the order the fields are appended to the form; the name
    // field sits between the start and end dates.
    return List.of(
        createTopAlertBanner(),
        createExecutionInformationInfo(),
        createPlanInformationInfo(),
        createPlanInformationField(),
        createBlobstoreSelector(),
        createRepositorySelector(),
        createTaskScopeField(),
        createStartDateField(),
        createTaskNameField(),
        createEndDateField());
  }

  private AlertBannerFormField createTopAlertBanner() {
    return new AlertBannerFormField(
        AlertBannerFormField.Position.TOP, messages.executePlanTaskTopPanelMessage());
  }

  private StaticInfoFormField createPlanOptionsInfo() {
    return new StaticInfoFormField(PLAN_OPTIONS_LABEL_ID, messages.planOptionsLabel(),
        messages.executePlanOptionsHelpText());
  }

  /**
   * Reuses PLAN_OPTIONS_LABEL_ID with a different label, which works because each edition list
   * contains only one of the two labels.
   */
  private StaticInfoFormField createExecutionInformationInfo() {
    return new StaticInfoFormField(PLAN_OPTIONS_LABEL_ID, messages.executionInformationLabel(),
        messages.executePlanOptionsHelpText());
  }

  private StaticInfoFormField createPlanInformationInfo() {
    return new StaticInfoFormField(PLAN_INFORMATION_LABEL_ID, messages.planInformationLabel(),
        messages.planInformationHelpText());
  }

  private PlanInformationFormField createPlanInformationField() {
    return new PlanInformationFormField("planInformation");
  }

  /**
   * An empty selection shows "(All Blob Stores)". Options come from the blob store read API, keyed
   * by name. The change listener names a client-side handler that narrows the repository list. The
   * selection is stored as a single string.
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

  /**
   * Has no placeholder or listener, unlike the blob store selector; options come from the
   * repository references API and are stored as a string.
   */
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
    // Defaults the scope to "dates", matching the start and end date fields this form offers
    // instead of the since-duration fields.
    return new TaskScopeFormField("taskScope", true, "dates");
  }

  private TemplateFormField<String> createStartDateField() {
    return new TemplateFormField<>("reconcileStartDate", false, null);
  }

  private TemplateFormField<String> createEndDateField() {
    return new TemplateFormField<>("reconcileEndDate", false, null);
  }

  private TemplateFormField<String> createTaskNameField() {
    // Pre-fills the task name with NAME.
    return new TemplateFormField<>("name", false, NAME);
  }
}
