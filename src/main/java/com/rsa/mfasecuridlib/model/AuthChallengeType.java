package com.rsa.mfasecuridlib.model;

/**
 * What a challenge asks of the user. Parcels carry the name, so names must not change.
 */
public enum AuthChallengeType {
    /** User presence: the user approves or denies. */
    UPRequired
}
