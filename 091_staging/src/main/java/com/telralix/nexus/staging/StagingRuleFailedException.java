/*
 * Exception raised when staging rules fail for a repository; it carries the rule-set result and
 * the repository name. Its message lists every individual rule failure from that result.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.rule.StagingRule;
import com.telralix.rule.RuleResult;
import com.telralix.rule.RuleSetResult;

public class StagingRuleFailedException extends Exception {
    /** serialVersionUID */
    private static final long serialVersionUID = 5032907624213024415L;

    private RuleSetResult<StagingRule> result;

    private String repositoryName;

    public StagingRuleFailedException(String message, RuleSetResult<StagingRule> result, String repositoryName) {
        super(message);

        this.result = result;
        this.repositoryName = repositoryName;
    }

    public StagingRuleFailedException(String message, Throwable cause, RuleSetResult<StagingRule> result, String repositoryName) {
        super(message, cause);

        this.result = result;
        this.repositoryName = repositoryName;
    }

    public StagingRuleFailedException(Throwable cause, RuleSetResult<StagingRule> result, String repositoryName) {
        super(cause);

        this.result = result;
        this.repositoryName = repositoryName;
    }

    public RuleSetResult<StagingRule> getResult() {
        return result;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    /**
     * Appends each failure string of each failing rule, followed by ", ", inside brackets. For
     * example, "Close failed" with failures "a" and "b" gives "Close failed: [a, b, ]", and a null
     * result gives "Close failed: []". With the cause-only constructor, the base message is the
     * cause's toString.
     */
    @Override
    public String getMessage() {
        StringBuilder msg = new StringBuilder();
        msg.append(super.getMessage());
        msg.append(": [");
        if(result != null && result.getFailures() != null) {
            for(RuleResult r : result.getFailures()) {
                for(String fail : r.getFailures()) {
                    msg.append(fail).append(", ");
                }
            }
        }
        msg.append(']');
        return msg.toString();
    }

    
}
