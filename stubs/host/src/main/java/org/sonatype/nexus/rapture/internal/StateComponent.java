/*
 * Stand-in for the host's UI state: the ExtDirect action the web UI polls, answering the named values of every
 * StateContributor bean, merged in the beans' order.
 */
package org.sonatype.nexus.rapture.internal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.softwarementors.extjs.djn.config.annotations.DirectAction;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;
import org.sonatype.nexus.extdirect.DirectComponentSupport;
import org.sonatype.nexus.rapture.StateContributor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
@DirectAction(action = "rapture_State")
public class StateComponent
    extends DirectComponentSupport
{
  private final ObjectProvider<StateContributor> contributors;

  public StateComponent(final ObjectProvider<StateContributor> contributors) {
    this.contributors = contributors;
  }

  @DirectMethod
  public Map<String, Object> get() {
    Map<String, Object> state = new LinkedHashMap<>();
    List<StateContributor> all = contributors.orderedStream().toList();
    for (StateContributor contributor : all) {
      Map<String, Object> values = contributor.getState();
      if (values != null) {
        state.putAll(values);
      }
    }
    return state;
  }
}
