/*
 * Build constants; ConfigController.setGenericBase64JWT reads IS_RELEASE_VER and refuses to run
 * when it is true.
 */
package com.prinevia.config;

public class Version {
    public static final String VERSION_BUILDID = "15410";
    public static final String VERSION_MAJOR = "4";
    public static final String VERSION_MINOR = "22.8";
    public static final String VERSION_FLAVOR = "Multi";
    public static final Boolean IS_RELEASE_VER = Boolean.TRUE;

}
