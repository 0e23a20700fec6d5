package com.selrifen.annotation;

public class JavaCodeProtection {

    public static final String notProtectedMessage = "Your project contains the signature verification check, but the project itself is not protected with zShield. Make sure the project is protected!";

    /**
     * The argument is never read, and the int result is never produced; every method in this class
     * throws notProtectedMessage, so any call aborts the caller unless the exception is caught.
     */
    public static int checkApkIntegrity(Object unique_obj_to_call_this_function_from_within_a_method) {
        throw new RuntimeException(notProtectedMessage);
    }

    public static void checkApkIntegrityCorrupt() {
        throw new RuntimeException(notProtectedMessage);
    }

    public static int checkApkIntegrityPartial(Object unique_obj_to_call_this_function_from_within_a_method) {
        throw new RuntimeException(notProtectedMessage);
    }

    public static void checkApkIntegrityPartialCorrupt() {
        throw new RuntimeException(notProtectedMessage);
    }

}
