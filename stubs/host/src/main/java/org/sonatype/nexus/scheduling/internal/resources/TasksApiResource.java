/*
 * Stand-in for the host's tasks REST API (/v1/tasks): lists and reads the scheduled tasks, runs one now, stops
 * one's run.
 */
package org.sonatype.nexus.scheduling.internal.resources;

import java.util.Comparator;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.rest.Page;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.api.TaskXO;
import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Component
@Path("/v1/tasks")
@Produces(MediaType.APPLICATION_JSON)
public class TasksApiResource
    implements Resource
{
  private final TaskScheduler taskScheduler;

  public TasksApiResource(final TaskScheduler taskScheduler) {
    this.taskScheduler = taskScheduler;
  }

  /**
   * The visible tasks, of the type when one is given, by name.
   */
  @GET
  @RequiresPermissions("nexus:tasks:read")
  public Page<TaskXO> getTasks(@QueryParam("type") final String type) {
    return new Page<>(taskScheduler.listsTasks().stream()
        .filter(task -> task.getConfiguration().isVisible())
        .filter(task -> type == null || type.equals(task.getTypeId()))
        .sorted(Comparator.comparing(TaskInfo::getName, Comparator.nullsLast(Comparator.naturalOrder())))
        .map(this::toXO)
        .toList(), null);
  }

  @GET
  @Path("{id}")
  @RequiresPermissions("nexus:tasks:read")
  public TaskXO getTaskById(@PathParam("id") final String id) {
    return toXO(find(id));
  }

  @POST
  @Path("{id}/run")
  @RequiresPermissions("nexus:tasks:start")
  public void run(@PathParam("id") final String id) {
    TaskInfo task = find(id);
    try {
      task.runNow();
    }
    catch (IllegalStateException e) {
      throw new WebApplicationMessageException(Status.CONFLICT, e.getMessage(), APPLICATION_JSON);
    }
  }

  @POST
  @Path("{id}/stop")
  @RequiresPermissions("nexus:tasks:stop")
  public void stop(@PathParam("id") final String id) {
    if (!taskScheduler.cancel(find(id).getId(), false)) {
      throw new WebApplicationMessageException(Status.CONFLICT, "Task " + id + " is not running", APPLICATION_JSON);
    }
  }

  private TaskInfo find(final String id) {
    TaskInfo task = taskScheduler.getTaskById(id);
    if (task == null) {
      throw new WebApplicationMessageException(Status.NOT_FOUND, "Task " + id + " not found", APPLICATION_JSON);
    }
    return task;
  }

  private TaskXO toXO(final TaskInfo task) {
    return TaskXO.fromTaskInfo(task, taskScheduler.toExternalTaskState(task));
  }
}
