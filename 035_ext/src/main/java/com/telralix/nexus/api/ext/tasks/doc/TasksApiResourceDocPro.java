/*
 * Declares Swagger documentation for a task REST resource without any implementation: the template
 * lookups return TaskTemplateXO objects that createTask and updateTask accept back as input,
 * checked as non-null and by bean validation.
 */
package com.telralix.nexus.api.ext.tasks.doc;

import com.telralix.nexus.api.ext.tasks.TaskTemplateXO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Response;

import org.sonatype.nexus.scheduling.api.TaskXO;

@Api("Tasks")
public interface TasksApiResourceDocPro
{
  @ApiOperation("List tasks of template tasks. This is the base to create new tasks")
  List<TaskTemplateXO> getTaskTemplates();

  @ApiOperation("Get task template by type. This is the base to create new tasks")
  TaskTemplateXO getTaskTemplate(
          String type
  );

  /**
   * The method returns a raw Response, so the 201 annotation is what documents its TaskXO body.
   */
  @ApiOperation("Create task")
  @ApiResponses(
      @ApiResponse(code = 201, message = "Task created successfully", response = TaskXO.class)
  )
  Response createTask(
      @NotNull @Valid
          TaskTemplateXO taskXo
  );

  /**
   * Unlike createTask, this identifies the task through a separate type string alongside the
   * template.
   */
  @ApiOperation("Update an existing task")
  void updateTask(
          String type,
      @NotNull @Valid
          TaskTemplateXO taskXO
  );

  @ApiOperation("Delete task by id")
  Response deleteTaskById(
          String id
  );
}
