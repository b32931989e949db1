/*
 * Describes the no-system-scope rule with a fixed id, name and description. Its component hint and
 * id are the same string as the hint of the evaluator that checks POMs for system-scoped
 * dependencies.
 */
package com.telralix.nexus.staging.rule;

import org.codehaus.plexus.component.annotations.Component;

@Component(role = StagingRuleType.class, hint = "no-system-scope-in-pom-staging")
public class NoSystemScopeDependencyInPOMStagingRuleType
    extends StagingRuleType
    implements NoSystemScopeDependencyInPOMStagingRuleConst
{
    @Override
    public String getDescription() {
        return "Validate that POM does not contains any dependency with scope \"system\"";
    }

    @Override
    public String getId() {
        return "no-system-scope-in-pom-staging";
    }

    @Override
    public String getName() {
        return "POM must not contain 'system' scoped dependencies";
    }

}
