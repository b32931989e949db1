/*
 * Holds one acceptance flag, false until set; withAccepted returns this instance so calls can
 * chain.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

public class EulaStatusDTO {

    private boolean accepted = false;

    public EulaStatusDTO withAccepted(final boolean accepted) {
        this.accepted = accepted;
        return this;
    }

    public boolean isAccepted() {
        return accepted;
    }
}
