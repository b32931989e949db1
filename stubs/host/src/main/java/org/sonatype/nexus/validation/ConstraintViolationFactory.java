/*
 * Stand-in for the host's validation support: makes the violation of a property path with a message.
 */
package org.sonatype.nexus.validation;

import java.util.Collections;
import java.util.Iterator;

import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

import org.springframework.stereotype.Component;

@Component
public class ConstraintViolationFactory
{
  public ConstraintViolation<?> createViolation(final String path, final String message) {
    return new Violation(path, message);
  }

  private record Violation(String path, String message)
      implements ConstraintViolation<Object>, Path
  {
    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public String getMessageTemplate() {
      return message;
    }

    @Override
    public Object getRootBean() {
      return null;
    }

    @Override
    public Class<Object> getRootBeanClass() {
      return Object.class;
    }

    @Override
    public Object getLeafBean() {
      return null;
    }

    @Override
    public Object[] getExecutableParameters() {
      return new Object[0];
    }

    @Override
    public Object getExecutableReturnValue() {
      return null;
    }

    @Override
    public Path getPropertyPath() {
      return this;
    }

    @Override
    public Object getInvalidValue() {
      return null;
    }

    @Override
    public ConstraintDescriptor<?> getConstraintDescriptor() {
      return null;
    }

    /**
     * An unsupported type gives a ClassCastException here, whereas Bean Validation specifies a
     * ValidationException.
     */
    @Override
    public <U> U unwrap(final Class<U> type) {
      return type.cast(this);
    }

    /**
     * The path has no nodes here, so only toString carries the path text.
     */
    @Override
    public Iterator<Node> iterator() {
      return Collections.emptyIterator();
    }

    @Override
    public String toString() {
      return path;
    }
  }
}
