package com.prinevia.api.v5;

import core.DefendImpl;

import annotations.NeverNull;

public class ZDefendActivation {

    /**
     * Passes an empty endpoint domain to DefendImpl.login; the two-argument form forwards the
     * caller's domain unchanged.
     */
    public static void loginWithLicense(@NeverNull String licenseKey) {
        DefendImpl.login(licenseKey, "");
    }

    public static void loginWithLicense(@NeverNull String licenseKey, @NeverNull String endpointDomain) {
        DefendImpl.login(licenseKey, endpointDomain);
    }

    public static void logout() {
        DefendImpl.logout();
    }

}
