/*
 * Abstract base for staging rule types that adds nothing to its parent.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.rule.AbstractRuleType;

public abstract class StagingRuleType
    extends AbstractRuleType
{

}
