/*
 * Copies a task's current scheduler state field by field from a CurrentState into a plain bean:
 * next run, start of the current run, run state and overall state. from turns a null CurrentState
 * into a null result instead of an empty object.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.scheduling.CurrentState;
import org.sonatype.nexus.scheduling.TaskState;

public class TaskCurrentStateXO {
    private Date nextRun;

    private Date runStarted;

    private TaskState runState;

    private TaskState state;

    // Getters / Setters

    public Date getNextRun() {
        return nextRun;
    }

    public void setNextRun(Date nextRun) {
        this.nextRun = nextRun;
    }

    public Date getRunStarted() {
        return runStarted;
    }

    public void setRunStarted(Date runStarted) {
        this.runStarted = runStarted;
    }

    public TaskState getRunState() {
        return runState;
    }

    public void setRunState(TaskState runState) {
        this.runState = runState;
    }

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    // equals / hashCode

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TaskCurrentStateXO that = (TaskCurrentStateXO) o;
        // The dates go through Objects.equals, so two null dates match, while the two TaskState
        // fields are compared with ==.
        return Objects.equals(getNextRun(), that.getNextRun()) &&
                Objects.equals(getRunStarted(), that.getRunStarted()) &&
                getRunState() == that.getRunState() &&
                getState() == that.getState();
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent.
        return Objects.hash(getNextRun(), getRunStarted(), getRunState(), getState());
    }

    /**
     * Callers must handle a null return. For a non-null input, all four fields are set from the
     * matching getters of currentState.
     */
    public static TaskCurrentStateXO from(@Nullable CurrentState currentState) {
        if (currentState == null) {
            return null;
        }

        TaskCurrentStateXO xo = new TaskCurrentStateXO();
        xo.setNextRun(currentState.getNextRun());
        xo.setRunStarted(currentState.getRunStarted());
        xo.setRunState(currentState.getRunState());
        xo.setState(currentState.getState());

        return xo;
    }
}
