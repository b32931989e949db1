/*
 * Stand-in for the host's ExtDirect router at /service/extdirect: takes one call, or an array of calls, as the
 * ExtDirect client posts them ({"action", "method", "data", "tid", "type": "rpc"}), finds the @DirectAction bean of
 * the action and its @DirectMethod of that name and number of arguments, checks the method's Shiro annotations
 * against the request's subject, converts "data" to the method's parameters with the REST layer's ObjectMapper and
 * answers {"type": "rpc", "tid", "action", "method", "result"}; a refused or failed call answers
 * {"type": "exception", ..., "message"}.
 */
package org.sonatype.nexus.extdirect.internal;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.validation.ConstraintViolationException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.softwarementors.extjs.djn.config.annotations.DirectAction;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;
import org.apache.shiro.authz.AuthorizationException;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.rest.jackson2.internal.ObjectMapperProvider;
import org.sonatype.nexus.security.internal.AuthorizingAnnotations;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class ExtDirectServlet
    extends HttpServlet
{
  private static final Logger log = LoggerFactory.getLogger(ExtDirectServlet.class);

  private final ApplicationContext context;

  private final ObjectMapper mapper;

  /** Bean name of each action; the beans themselves are made on their first call. */
  private final Map<String, String> actions = new HashMap<>();

  ExtDirectServlet(final ApplicationContext context) {
    this.context = context;
    this.mapper = context.getBean(ObjectMapperProvider.class).get();
    for (String name : context.getBeanNamesForAnnotation(DirectAction.class)) {
      DirectAction action = context.findAnnotationOnBean(name, DirectAction.class);
      String actionName = action.action();
      if (actionName.isEmpty()) {
        actionName = ClassUtils.getUserClass(context.getType(name)).getSimpleName();
      }
      actions.put(actionName, name);
    }
  }

  public static void register(final ServletContextHandler handler, final ApplicationContext context) {
    handler.addServlet(new ServletHolder(new ExtDirectServlet(context)), "/service/extdirect/*");
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    JsonNode calls;
    try {
      calls = mapper.readTree(request.getInputStream());
    }
    catch (IOException e) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not an ExtDirect request: " + e.getMessage());
      return;
    }
    if (calls == null || !(calls.isObject() || calls.isArray())) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not an ExtDirect request");
      return;
    }
    JsonNode answer;
    if (calls.isArray()) {
      ArrayNode answers = mapper.createArrayNode();
      calls.forEach(call -> answers.add(call(call)));
      answer = answers;
    }
    else {
      answer = call(calls);
    }
    response.setContentType("application/json");
    response.setCharacterEncoding("UTF-8");
    mapper.writeValue(response.getOutputStream(), answer);
  }

  private ObjectNode call(final JsonNode call) {
    String action = call.path("action").asText();
    String methodName = call.path("method").asText();
    ObjectNode answer = mapper.createObjectNode();
    answer.set("tid", call.get("tid"));
    answer.put("action", action);
    answer.put("method", methodName);
    try {
      String beanName = actions.get(action);
      if (beanName == null) {
        throw new IllegalArgumentException("No action " + action);
      }
      Object bean = context.getBean(beanName);
      JsonNode data = call.path("data");
      Method method = method(ClassUtils.getUserClass(bean), methodName, data.size());
      AuthorizingAnnotations.check(method, ClassUtils.getUserClass(bean));
      Object[] arguments = new Object[method.getParameterCount()];
      for (int i = 0; i < arguments.length; i++) {
        arguments[i] = mapper.convertValue(data.get(i), mapper.constructType(method.getGenericParameterTypes()[i]));
      }
      ReflectionUtils.makeAccessible(method);
      Object result = method.invoke(bean, arguments);
      answer.put("type", "rpc");
      answer.set("result", mapper.valueToTree(result));
    }
    catch (Exception e) {
      Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
      if (cause instanceof AuthorizationException || cause instanceof ConstraintViolationException) {
        log.debug("Refused {}.{}: {}", action, methodName, cause.getMessage());
      }
      else {
        log.warn("Failed {}.{}", action, methodName, cause);
      }
      answer.put("type", "exception");
      answer.put("message", cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
    }
    return answer;
  }

  private static Method method(final Class<?> type, final String name, final int arguments) {
    for (Method method : ReflectionUtils.getUniqueDeclaredMethods(type)) {
      DirectMethod direct = AnnotationUtils.findAnnotation(method, DirectMethod.class);
      if (direct != null && name.equals(direct.method().isEmpty() ? method.getName() : direct.method())
          && method.getParameterCount() == arguments) {
        return method;
      }
    }
    throw new IllegalArgumentException("No method " + name + " with " + arguments + " arguments");
  }
}
