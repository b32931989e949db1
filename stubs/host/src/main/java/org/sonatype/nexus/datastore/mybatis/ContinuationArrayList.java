/*
 * Stand-in for the host's MyBatis support: a page of results whose next token is that of its last element.
 */
package org.sonatype.nexus.datastore.mybatis;

import java.util.ArrayList;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.ContinuationAware;

public class ContinuationArrayList<E>
    extends ArrayList<E>
    implements Continuation<E>
{
  @Override
  public String nextContinuationToken() {
    return isEmpty() || !(get(size() - 1) instanceof ContinuationAware last) ? null : last.nextContinuationToken();
  }
}
