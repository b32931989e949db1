/*
 * Models a policy action whose kind is always "notify", optionally given a target and target type.
 */
package com.telralix.clm.dto.model.policy;

public class NotifyAction extends Action
{
    public NotifyAction()
    {
        super("notify");
    }

    public NotifyAction(final String target, final String targetType)
    {
        super("notify", target);
        setTargetType(targetType);
    }
}
