package com.rsa.mfasecuridlib.model;

/**
 * How the user confirms a challenge. Parcels carry the ordinal, so the order must not change.
 */
public enum AuthChallengeConfirmationMethodType {
    /** Approve or deny only. */
    NONE,
    /** The user checks that the code shown matches the one on the sign-in page. */
    CODE_MATCH,
    /** The user picks the sign-in page's code among the display codes. */
    CODE_SELECT;

    /**
     * Gives the method named (case ignored) when it is known and, unless it is NONE, a code is
     * there to confirm with; otherwise NONE.
     */
    public static AuthChallengeConfirmationMethodType approveConfirmationMethod(String methodName, String code) {
        if (methodName == null || code == null || code.isEmpty()) {
            return NONE;
        }
        for (AuthChallengeConfirmationMethodType type : values()) {
            if (type.name().equalsIgnoreCase(methodName)) {
                return type;
            }
        }
        return NONE;
    }
}
