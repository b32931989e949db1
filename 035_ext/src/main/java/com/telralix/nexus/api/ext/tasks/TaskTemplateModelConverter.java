/*
 * Rewrites the generated Swagger model in place so that the body of PUT /v1/tasks/{taskId} is
 * described by a copy of the TaskTemplateXO definition that has no "type" field. It finds the
 * first body parameter of that PUT and checks that its schema points at TaskTemplateXO. It then
 * clones that definition without the type property, registers the clone as UpdateTaskTemplateXO
 * and points the body at it with a $ref. If any piece is missing, it logs at debug level and
 * leaves the document unchanged.
 */
package com.telralix.nexus.api.ext.tasks;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.Property;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.swagger.SwaggerContributor;

@ConditionalOnEdition(pro = true, cloud = true, community = true)
@Singleton
@Named
public class TaskTemplateModelConverter
    implements SwaggerContributor
{
  private static final Logger log = LoggerFactory.getLogger(TaskTemplateModelConverter.class);

  private static final String UPDATE_TASK_PATH = "/v1/tasks/{taskId}";

  private static final String TASK_TEMPLATE_XO = "TaskTemplateXO";
  private static final String UPDATE_TASK_TEMPLATE_XO = "UpdateTaskTemplateXO";
  /**
   * This is the Swagger 2 prefix for local model references, so the resulting $ref reads
   * "#/definitions/UpdateTaskTemplateXO".
   */
  private static final String DEFINITIONS_PREFIX = "#/definitions/";

  @Override
  public void contribute(final Swagger swagger) {
    if (swagger == null || MapUtils.isEmpty(swagger.getPaths())) {
      return;
    }

    Path updateTaskPath = swagger.getPath(UPDATE_TASK_PATH);
    // Only the PUT operation of this path is changed; the path's other operations keep their
    // schemas.
    if (updateTaskPath == null || updateTaskPath.getPut() == null) {
      log.debug("Update task path or PUT operation not found");
      return;
    }

    Operation putOperation = updateTaskPath.getPut();
    customizeUpdateTaskSchema(swagger, putOperation);
  }

  private void customizeUpdateTaskSchema(final Swagger swagger, final Operation putOperation) {
    // Only the first body parameter is considered.
    Parameter bodyParam = putOperation.getParameters().stream()
        .filter(param -> param instanceof BodyParameter)
        .findFirst()
        .orElse(null);

    if (bodyParam == null) {
      log.debug("No body parameter found for PUT operation");
      return;
    }

    BodyParameter bodyParameter = (BodyParameter) bodyParam;
    Model schema = bodyParameter.getSchema();

    if (schema == null) {
      log.debug("No schema found for body parameter");
      return;
    }

    String ref = schema.getReference();
    // A reference that already points at UpdateTaskTemplateXO also ends with TaskTemplateXO and
    // passes this check. The clone is then rebuilt from that definition, which gives the same
    // result again.
    if (StringUtils.isBlank(ref) || !ref.endsWith(TASK_TEMPLATE_XO)) {
      log.debug("Body parameter is not referencing TaskTemplateXO");
      return;
    }

    // This keeps the text after the last slash, so "#/definitions/TaskTemplateXO" yields
    // "TaskTemplateXO".
    String originalModelName = ref.substring(ref.lastIndexOf('/') + 1);

    if (swagger.getDefinitions() == null) {
      log.debug("No definitions found in Swagger");
      return;
    }

    Model originalModel = swagger.getDefinitions().get(originalModelName);

    // The instanceof test also returns early when the definition is absent, because null is not an
    // instance.
    if (!(originalModel instanceof ModelImpl)) {
      log.debug("Original TaskTemplateXO model not found or not a ModelImpl");
      return;
    }

    ModelImpl modelImpl = (ModelImpl) originalModel;
    ModelImpl updateModel = cloneModelWithoutTypeField(modelImpl);
    updateModel.setDescription("Task template for updating existing tasks (type field is immutable)");

    // Any existing UpdateTaskTemplateXO definition is replaced, while the TaskTemplateXO
    // definition itself stays untouched for other operations.
    swagger.getDefinitions().put(UPDATE_TASK_TEMPLATE_XO, updateModel);

    RefModel refModel = new RefModel();
    refModel.set$ref(DEFINITIONS_PREFIX + UPDATE_TASK_TEMPLATE_XO);
    bodyParameter.setSchema(refModel);

    log.debug("Successfully created UpdateTaskTemplateXO schema for update operation");
  }

  /**
   * Besides the properties and the required list, only type, description, example and title are
   * copied. The Property objects are the same instances as in the original, so editing one of them
   * changes both models. LinkedHashMap keeps the original property order.
   */
  private ModelImpl cloneModelWithoutTypeField(final ModelImpl original) {
    ModelImpl clone = new ModelImpl();
    clone.setType(original.getType());
    clone.setDescription(original.getDescription());
    clone.setExample(original.getExample());
    clone.setTitle(original.getTitle());

    if (original.getProperties() != null) {
      Map<String, Property> clonedProperties = new LinkedHashMap<>();
      original.getProperties().forEach((key, value) -> {
        if (!"type".equals(key)) {
          clonedProperties.put(key, value);
        }
      });
      clone.setProperties(clonedProperties);
    }

    // "type" is also dropped from the required list, so the clone does not require a property it
    // no longer declares.
    if (original.getRequired() != null) {
      original.getRequired().stream()
          .filter(field -> !"type".equals(field))
          .forEach(clone::addRequired);
    }

    return clone;
  }
}
