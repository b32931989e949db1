/*
 * Serves the REST endpoints under /v1/tasks for listing task templates and for deleting, updating
 * and creating scheduled tasks through the TaskScheduler. Template reads take the descriptors from
 * the scheduler's task factory and turn each into a TaskTemplateXO. Update and create both check
 * the payload with TaskTemplateValidator first. They then fill a TaskConfiguration from the
 * request, turn the requested frequency into a Schedule with ScheduleHelper, and pass both to
 * scheduleTask. The allowScriptCreation flag decides whether an update may change a script task's
 * source.
 */
package com.telralix.nexus.api.ext.tasks;

import com.codahale.metrics.annotation.Timed;
import com.telralix.nexus.api.ext.tasks.doc.TasksApiResourceDocPro;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.groups.Default;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptor;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskUtils;
import org.sonatype.nexus.scheduling.api.TaskXO;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.validation.Validate;
import org.sonatype.nexus.validation.group.Create;
import org.sonatype.nexus.validation.group.Update;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.api.ext.tasks.TaskTemplateXO.toTaskTemplateXO;
import static java.util.stream.Collectors.toList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.CONFLICT;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static org.sonatype.nexus.scheduling.api.TaskXO.fromTaskInfo;

@Component
@Singleton
@Path(TasksApiResourcePro.RESOURCE_URI)
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@ConditionalOnEdition(pro = true, cloud = true)
public class TasksApiResourcePro
    extends ComponentSupport
    implements Resource, TasksApiResourceDocPro
{
  public static final String RESOURCE_URI = "/v1/tasks";

  public static final String TEMPLATES_URI = "/templates";

  public static final String TASK_NOT_FOUND = "Task id=%s not found";

  /**
   * Formatted with the task name and then its id for the 409 sent on delete, e.g. "Task Cleanup
   * id=abc is running and cannot be deleted".
   */
  public static final String TASK_IS_RUNNING = "Task %s id=%s is running and cannot be deleted";

  private final ScheduleHelper scheduleHelper;

  private final TaskScheduler taskScheduler;

  private final TaskTemplateValidator taskTemplateValidator;

  /**
   * Read from nexus.scripts.allowCreation and false when the property is unset; only updateTask
   * reads it.
   */
  private final boolean allowScriptCreation;

  private final TaskUtils taskUtils;

  @Inject
  public TasksApiResourcePro(
        final TaskScheduler taskScheduler,
        final ScheduleHelper scheduleHelper,
        @Value("${nexus.scripts.allowCreation:false}") final boolean allowScriptCreation,
        final TaskTemplateValidator taskTemplateValidator,
        final TaskUtils taskUtils)
  {
    this.taskScheduler = checkNotNull(taskScheduler);
    this.scheduleHelper = checkNotNull(scheduleHelper);
    this.allowScriptCreation = allowScriptCreation;
    this.taskTemplateValidator = checkNotNull(taskTemplateValidator);
    this.taskUtils = taskUtils;
  }

  @Override
  @GET
  @Path(TEMPLATES_URI)
  @RequiresAuthentication
  @RequiresPermissions("nexus:tasks:read")
  @Timed
  public List<TaskTemplateXO> getTaskTemplates() {
    // Every descriptor is converted, and any for which toTaskTemplateXO returns null is dropped by
    // the filter, so it is absent from the list.
    return taskScheduler.getTaskFactory()
        .getDescriptors()
        .stream()
        .map(t -> toTaskTemplateXO(t))
        .filter(Objects::nonNull)
        .collect(toList());
  }

  @Override
  @DELETE
  @Path("{id}")
  @RequiresAuthentication
  @RequiresPermissions("nexus:tasks:delete")
  @Timed
  public Response deleteTaskById(@PathParam("id") final String taskId) {
    // An unknown id gives a 404 before anything is removed.
    TaskInfo taskToDelete = taskScheduler.getTaskById(taskId);
    if (taskToDelete == null) {
      throw new WebApplicationMessageException(NOT_FOUND, String.format("Task '%s' not found", taskId),
          APPLICATION_JSON);
    }

    // remove() returning false is reported as 409 Conflict using the task's name; a true result
    // answers 204 No Content with no body.
    boolean result = taskToDelete.remove();
    if (!result) {
      throw new WebApplicationMessageException(CONFLICT, String.format(TASK_IS_RUNNING, taskToDelete.getName(), taskId),
          APPLICATION_JSON);
    }
    else {
      return Response.noContent().build();
    }
  }

  @Override
  @GET
  @Path(TEMPLATES_URI + "/{typeId}")
  @RequiresAuthentication
  @RequiresPermissions("nexus:tasks:read")
  @Timed
  public TaskTemplateXO getTaskTemplate(@PathParam("typeId") final String typeId) {
    // Linear search over all descriptors by exact, case-sensitive id match; if none matches,
    // orElseThrow sends a 404 naming the requested type.
    TaskDescriptor taskDescriptor = taskScheduler.getTaskFactory()
        .getDescriptors()
        .stream()
        .filter(d -> d.getId().equals(typeId))
        .findAny()
        .orElseThrow(
            () -> new WebApplicationMessageException(NOT_FOUND, String.format(
                "No task template found for type '%s'", typeId), APPLICATION_JSON));
    return toTaskTemplateXO(taskDescriptor);
  }

  @Override
  @PUT
  @Path("/{taskId}")
  @RequiresAuthentication
  @RequiresPermissions("nexus:tasks:update")
  @Validate(groups = {Update.class, Default.class})
  @Timed
  public void updateTask(@PathParam("taskId") final String taskId, @Valid @NotNull final TaskTemplateXO taskXO) {
    TaskInfo task = taskScheduler.getTaskById(taskId);
    if (task == null) {
      throw new WebApplicationMessageException(NOT_FOUND, String.format("Task '%s' not found", taskId), APPLICATION_JSON);
    }
    else {
      // The payload is validated before the running-state check, so an invalid body on a running
      // task fails validation rather than with 409.
      taskTemplateValidator.checkValid(taskXO, task);
      if (task.getCurrentState().getState().isRunning()) {
        throw new WebApplicationMessageException(CONFLICT, "Task cannot be edited while it is being executed or it is in line to be executed",
            APPLICATION_JSON);
      }

      // script tasks may only change their source when script creation is allowed
      if (task.getTypeId().equals("scripts")) {
        // A null original source lets any new source through. An unchanged source passes even when
        // creation is disallowed. An update with no "source" key (null) against an existing source
        // is rejected while the flag is false.
        final String originalSource = task.getConfiguration().getString("source");
        final String updateSource = taskXO.getProperties().get("source");
        if (!allowScriptCreation && originalSource != null && !originalSource.equals(updateSource)) {
          throw new ValidationErrorsException("Script source updates are not allowed");
        }
      }

      // A fresh configuration of the stored type is seeded with the task's current configuration,
      // so settings the request leaves out keep their stored values.
      TaskConfiguration taskConfiguration = taskScheduler.createTaskConfigurationInstance(task.getTypeId());
      taskConfiguration.apply(task.getConfiguration());
      taskConfiguration.setEnabled(taskXO.getEnabled());
      taskConfiguration.setName(taskXO.getName());
      taskConfiguration.setAlertEmail(taskXO.getAlertEmail());
      taskConfiguration.setNotificationCondition(taskXO.getNotificationCondition());

      // Each request property overwrites the string value with the same key; stored properties
      // whose keys are absent from the request stay as they were.
      taskXO.getProperties().forEach(taskConfiguration::setString);

      // The frequency is converted only after all checks pass, and the merged configuration is
      // then scheduled with it.
      Schedule schedule = scheduleHelper.asSchedule(taskXO.getFrequency());

      taskScheduler.scheduleTask(taskConfiguration, schedule);
    }
  }

  @Override
  @POST
  @RequiresAuthentication
  @RequiresPermissions("nexus:tasks:create")
  @Validate(groups = {Create.class, Default.class})
  @Timed
  public Response createTask(@Valid @NotNull final TaskTemplateXO taskTemplateXO) {
    // The order of checks in create is validator, schedule conversion, configuration lookup by
    // type, exposure check, then taskUtils validation. A failure at any step stops the request
    // before anything is scheduled.
    taskTemplateValidator.checkValid(taskTemplateXO);

    Schedule schedule = scheduleHelper.asSchedule(taskTemplateXO.getFrequency());
    TaskConfiguration taskConfiguration = taskScheduler.createTaskConfigurationInstance(taskTemplateXO.getType());

    // Types whose configuration is not exposed are rejected here, even though a configuration
    // instance could be built for them.
    if (!taskConfiguration.isExposed()) {
      throw new ValidationErrorsException("This task is not allowed to be created");
    }

    String taskName = taskTemplateXO.getName();
    String taskType = taskTemplateXO.getType();
    Map<String, String> taskProperties = taskTemplateXO.getProperties();
    // Gets the name, type, properties and already-converted schedule, so the schedule is checked
    // together with the rest of the request.
    taskUtils.validateTaskCreationForAPI(taskName, taskType, taskProperties, schedule);

    // Properties are copied first. The named fields and the type id are then set from the
    // template's own getters.
    taskTemplateXO.getProperties().forEach(taskConfiguration::setString);
    taskConfiguration.setAlertEmail(taskTemplateXO.getAlertEmail());
    taskConfiguration.setNotificationCondition(taskTemplateXO.getNotificationCondition());
    taskConfiguration.setName(taskTemplateXO.getName());
    taskConfiguration.setEnabled(taskTemplateXO.getEnabled());
    taskConfiguration.setTypeId(taskTemplateXO.getType());

    TaskInfo task = taskScheduler.scheduleTask(taskConfiguration, schedule);
    // The response body is built from the TaskInfo the scheduler returns, plus its external state.
    // The client gets 201 Created with the new task rather than an echo of the request.
    TaskXO taskXO = fromTaskInfo(task, taskScheduler.toExternalTaskState(task));

    return Response.status(Response.Status.CREATED).entity(taskXO).type(APPLICATION_JSON).build();
  }
}
