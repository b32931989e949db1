/*
 * Holds how a task's last run ended: its end state, duration and start time. from copies them from
 * a LastRunState and returns null when given null.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.scheduling.LastRunState;
import org.sonatype.nexus.scheduling.TaskState;

public class TaskLastRunStateXO {
    private TaskState endState;

    /**
     * A primitive, so a new instance reads 0 until it is set.
     */
    private long runDuration;

    private Date runStarted;

    // Getters / Setters

    public TaskState getEndState() {
        return endState;
    }

    public void setEndState(TaskState endState) {
        this.endState = endState;
    }

    public long getRunDuration() {
        return runDuration;
    }

    public void setRunDuration(long runDuration) {
        this.runDuration = runDuration;
    }

    public Date getRunStarted() {
        return runStarted;
    }

    public void setRunStarted(Date runStarted) {
        this.runStarted = runStarted;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TaskLastRunStateXO that = (TaskLastRunStateXO) o;
        // The duration is compared as a primitive and the end state with ==. Only the start date
        // goes through Objects.equals, which treats two nulls as equal.
        return getRunDuration() == that.getRunDuration() && getEndState() == that.getEndState() &&
                Objects.equals(getRunStarted(), that.getRunStarted());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getEndState(), getRunDuration(), getRunStarted());
    }

    /**
     * Null in gives null out. Otherwise every field is set from the matching getter.
     */
    public static TaskLastRunStateXO from(@Nullable LastRunState lastRunState) {
        if (lastRunState == null) {
            return null;
        }

        TaskLastRunStateXO xo = new TaskLastRunStateXO();
        xo.setEndState(lastRunState.getEndState());
        xo.setRunDuration(lastRunState.getRunDuration());
        xo.setRunStarted(lastRunState.getRunStarted());

        return xo;
    }
}
