/*
 * The realm name and the user source share the value Crowd.
 */
package com.telralix.nexus.crowd.internal;

/**
 * Crowd constants.
 */
public class CrowdConstants {
    public static final String CROWD_REALM_NAME = "Crowd";

    public static final String CROWD_USER_SOURCE = "Crowd";
}
