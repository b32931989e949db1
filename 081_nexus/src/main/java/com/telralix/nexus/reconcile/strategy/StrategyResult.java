/*
 * Immutable pair of an issue Type and an Action, compared by value. noAction gives the NONE/NONE
 * pair, which isTypeNone recognises by its type alone.
 */
package com.telralix.nexus.reconcile.strategy;

import com.google.common.base.Preconditions;
import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.Type;

import java.util.Objects;

/**
 * Result of a given Strategy.
 */
public class StrategyResult
{
  private final Type type;
  private final Action action;

  public StrategyResult(final Type type, final Action action) {
    // A null type or action fails at construction with a NullPointerException from Guava's
    // checkNotNull.
    this.type = Preconditions.checkNotNull(type);
    this.action = Preconditions.checkNotNull(action);
  }

  public static StrategyResult noAction() {
    return new StrategyResult(Type.NONE, Action.NONE);
  }

  public Type getType() {
    return type;
  }

  public Action getAction() {
    return action;
  }

  public boolean isTypeNone() {
    return type == Type.NONE;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Because the check compares getClass, a subclass instance never equals a StrategyResult.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StrategyResult that = (StrategyResult) o;
    return type == that.type && action == that.action;
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, action);
  }
}
