package com.rsa.mfasecuridlib.internal;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The token links the SDK reads: {@code mfatoken://ctf?ctfData=<token data>} carries a token
 * (see CtfMethodSpecification), {@code mfatoken://ctkip?url=<server>&activationCode=<code>}
 * names the provisioning server that issues one.
 */
public final class CtfUriValidator {
    public static final String SCHEME = "mfatoken";

    private CtfUriValidator() {
    }

    public static boolean isCtfUri(URI uri) {
        return SCHEME.equalsIgnoreCase(uri.getScheme()) && "ctf".equalsIgnoreCase(uri.getHost());
    }

    public static boolean isCtfQuery(String query) {
        String data = parameter(query, "ctfData");
        return data != null && data.matches("[A-Za-z0-9_-]+");
    }

    public static boolean isCtkipUri(URI uri) {
        return SCHEME.equalsIgnoreCase(uri.getScheme()) && "ctkip".equalsIgnoreCase(uri.getHost());
    }

    public static boolean isCtkipQuery(String query) {
        String url = parameter(query, "url");
        if (url == null) {
            return false;
        }
        try {
            URI server = new URI(url);
            return server.getHost() != null
                    && ("https".equalsIgnoreCase(server.getScheme()) || "http".equalsIgnoreCase(server.getScheme()));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** @return The value of the first name=value pair of the (decoded) query, or null. */
    public static String parameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return pair.substring(equals + 1);
            }
        }
        return null;
    }
}
