/*
 * Stand-in for the host's MyBatis support: a DAO method may return an Iterable (a list) or a Continuation (a page
 * whose next token is that of its last element).
 */
package org.sonatype.nexus.datastore.mybatis;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.sonatype.nexus.common.entity.Continuation;

public class ContinuationObjectFactory
    extends DefaultObjectFactory
{
  @Override
  public <T> T create(final Class<T> type, final List<Class<?>> argTypes, final List<Object> args) {
    if (type == Continuation.class) {
      return type.cast(new ContinuationArrayList<>());
    }
    if (type == Iterable.class) {
      return type.cast(new ArrayList<>());
    }
    return super.create(type, argTypes, args);
  }

  @Override
  public <T> boolean isCollection(final Class<T> type) {
    return Iterable.class.isAssignableFrom(type);
  }
}
