/*
 * Thin static entry points that forward license login and logout to DefendImpl; the one-argument
 * login passes an empty endpoint domain instead.
 */
package com.prinevia.api.v5;

import a5.DefendImpl;

import androidx.annotation.NonNull;

public class ZDefendActivation {

    public static void loginWithLicense(@NonNull String licenseKey) {
        DefendImpl.login(licenseKey, "");
    }

    public static void loginWithLicense(@NonNull String licenseKey, @NonNull String endpointDomain) {
        DefendImpl.login(licenseKey, endpointDomain);
    }

    public static void logout() {
        DefendImpl.logout();
    }

}
