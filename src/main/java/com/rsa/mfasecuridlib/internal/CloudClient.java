/*
 * Sends a JSON body by POST and turns each outcome into an MfaException with an MfaCloud code.
 * post checks the joined address and opens the connection. When asked, it installs a trust manager
 * and hostname verifier that accept anything, then writes the body. It returns the parsed answer
 * only for status 200; any other status goes through refusal, which looks for an "error" name in
 * the answer. Exceptions are sorted by type into timeout, certificate, unreachable and
 * invalid-answer codes, and the connection is disconnected in finally on every path. The class
 * holds no state beyond constants and the shared ACCEPT_ANY manager.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.MfaCloud;
import com.rsa.mfasecuridlib.exception.MfaException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * JSON over HTTP(S) to the authentication server and the token provisioning service. Every
 * failure becomes an MfaException whose status is one of the {@link MfaCloud} codes.
 */
public final class CloudClient {
    private static final String TAG = "com.rsa.mfasecuridlib.internal.CloudClient";
    /**
     * Connecting is capped at 15 s and each read at 30 s; when either runs out, the result is a
     * SocketTimeoutException, which post maps to CONNECTION_TIMEOUT.
     */
    static final int CONNECT_TIMEOUT_MS = 15_000;
    static final int READ_TIMEOUT_MS = 30_000;

    private CloudClient() {
    }

    /**
     * POSTs the body to baseUrl + path and returns the answer.
     *
     * @param trustAnyCertificate true only after the user accepted the server's certificate
     */
    public static JSONObject post(String baseUrl, String path, JSONObject body, boolean trustAnyCertificate)
            throws MfaException {
        URL url;
        try {
            // trimSlash drops one trailing slash, so a base ending in "/" and a path starting with
            // "/" join with a single slash; CtkipClient passes an empty path, so its address is
            // used as given.
            url = new URL(trimSlash(baseUrl) + path);
        } catch (MalformedURLException e) {
            throw new MfaException("bad server address", MfaCloud.INVALID_URL);
        }
        String protocol = url.getProtocol();
        // Grouped as (neither http nor https) or empty host, so a well-formed URL with another
        // scheme, such as ftp, is turned away here with the same INVALID_URL code.
        if (!protocol.equals("http") && !protocol.equals("https") || url.getHost().isEmpty()) {
            throw new MfaException("bad server address", MfaCloud.INVALID_URL);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // The replacement socket factory and verifier apply only to HTTPS connections; for a
            // plain http address the flag has no effect.
            if (trustAnyCertificate && connection instanceof HttpsURLConnection) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{ACCEPT_ANY}, new SecureRandom());
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Statuses from 400 up carry their body on the error stream, which may be null; then
            // the text is empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            // Only exactly 200 is parsed; any other status below 400, such as 201 or 204, is
            // handled as a refusal too.
            if (status == 200) {
                return new JSONObject(text);
            }
            throw new MfaException("server refused: " + text, refusal(status, text));
        } catch (SocketTimeoutException e) {
            Logger.error(TAG, "post", e);
            throw new MfaException("timed out", MfaCloud.CONNECTION_TIMEOUT);
        } catch (SSLException e) {
            Logger.error(TAG, "post", e);
            // UNTRUSTED_CERTIFICATE is given only when a certificate, path-validation or handshake
            // exception sits somewhere in the cause chain; other TLS errors count as
            // SERVER_NOT_REACHABLE.
            throw new MfaException("certificate not trusted", isCertificateProblem(e)
                    ? MfaCloud.UNTRUSTED_CERTIFICATE : MfaCloud.SERVER_NOT_REACHABLE);
        } catch (IOException e) {
            Logger.error(TAG, "post", e);
            throw new MfaException("server not reachable", MfaCloud.SERVER_NOT_REACHABLE);
        } catch (JSONException e) {
            throw new MfaException("invalid answer", MfaCloud.INVALID_RESPONSE);
        } catch (java.security.GeneralSecurityException e) {
            throw new MfaException("TLS unavailable", MfaCloud.SERVER_NOT_REACHABLE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The code of an error answer: its "error" name, else the class of its HTTP status. */
    static int refusal(int status, String text) {
        String name = "";
        try {
            name = new JSONObject(text).optString("error");
        } catch (JSONException ignored) {
            // not JSON: decided by the status alone
        }
        // An error name that codeOf maps to INVALID_RESPONSE counts as unknown, and the status
        // decides instead. For example, a 503 with such a name gives SERVICE_UNAVAILABLE, and a
        // 404 gives INVALID_RESPONSE.
        int code = MfaCloud.codeOf(name);
        if (code != MfaCloud.INVALID_RESPONSE) {
            return code;
        }
        return status >= 500 ? MfaCloud.SERVICE_UNAVAILABLE : MfaCloud.INVALID_RESPONSE;
    }

    private static boolean isCertificateProblem(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateException || t instanceof java.security.cert.CertPathValidatorException
                    || t instanceof javax.net.ssl.SSLHandshakeException) {
                return true;
            }
        }
        return false;
    }

    public static String trimSlash(String url) {
        String u = url.trim();
        // Only one trailing slash is removed: a base ending in "//" keeps one of them.
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    private static String read(InputStream in) throws IOException {
        // The try-with-resources closes the stream it was given once the last read is done; the
        // collected bytes are decoded as UTF-8.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** Used only for a server whose certificate the user chose to accept. */
    private static final X509TrustManager ACCEPT_ANY = new X509TrustManager() {
        // Neither check method throws for any chain, and getAcceptedIssuers lists no issuers; post
        // pairs this manager with a hostname verifier that returns true for every host.
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };
}
