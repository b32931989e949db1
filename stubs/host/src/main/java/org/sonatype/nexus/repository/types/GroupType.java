/*
 * Stand-in for the host's repository types: group.
 */
package org.sonatype.nexus.repository.types;

import org.sonatype.nexus.repository.Type;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(GroupType.NAME)
public class GroupType
    extends Type
{
  public static final String NAME = "group";

  public GroupType() {
    super(NAME);
  }
}
