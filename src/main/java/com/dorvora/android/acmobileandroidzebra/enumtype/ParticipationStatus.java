package com.dorvora.android.acmobileandroidzebra.enumtype;

/**
 * Enumeration for the participation states for a course item
 */
public enum ParticipationStatus {

    /**
     * The user is currently participating in the course
     */
    joined,

    /**
     * The user has been forced to join a course
     */
    forced_joined,

    /**
     * The user is not participating in the course
     */
    not_joined
}
