// Stand-in for the outside scanner library: the command line of a policy evaluation: options ("-x value", "-D name=value", "--pki-authentication") and the targets after them.
package com.telralix.insight.scan.cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Parameters
{
  private final Map<String, String> options = new HashMap<>();

  private final Map<String, String> properties = new HashMap<>();

  private final List<String> targets = new ArrayList<>();

  private boolean pkiAuthentication;

  public Parameters(final String[] args) {
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if ("--pki-authentication".equals(arg)) {
        pkiAuthentication = true;
      }
      else if ("-D".equals(arg) && i + 1 < args.length) {
        String[] property = args[++i].split("=", 2);
        properties.put(property[0], property.length > 1 ? property[1] : "");
      }
      else if (arg.startsWith("-") && i + 1 < args.length) {
        options.put(arg.replaceFirst("^-+", ""), args[++i]);
      }
      else {
        targets.add(arg);
      }
    }
  }

  public String get(final String option) {
    return options.get(option);
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public List<String> getTargets() {
    return targets;
  }

  public boolean isPkiAuthentication() {
    return pkiAuthentication;
  }
}
