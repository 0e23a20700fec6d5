/*
 * Stand-in for the authentication cloud that the SDK talks to (the vendor's service can't be had
 * here). A small JSON-over-HTTP server on 127.0.0.1 (any free port) that keeps its own tenants,
 * users, registration codes, tokens to provision (CTKIP), sign-in challenges and their answers, and
 * the push messages it hands to the FCM stand-in (stubs/com/google/firebase/messaging). It does the
 * work on that state: a wrong code is refused, an answer is recorded, a deleted authenticator is
 * gone. A second listener serves the same routes over HTTPS with a self-signed certificate, so that
 * a provisioning URL can name a server the device does not trust.
 *
 * Start: java -cp target/classes:<android-all jar> cloudstub.CloudServer [port]
 * (prints its address, a registration code, provisioning URLs and the admin routes), or
 * CloudServer.start(0) in-process, as the tests do.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Holds all records in insertion-ordered maps guarded by the instance monitor, which the seeding
 * methods and the route handlers lock. start binds plain HTTP on loopback and publishes the
 * address as a system property. Each request then goes through handle, which parses the JSON body
 * and dispatches on the first path segment in route. It answers a Refusal with its status and
 * {"error": name}, and any other JSON or runtime failure with 400 INVALID_FORMAT. Challenges time
 * out lazily, whenever expire reads them. Only push tokens issued by the fcm route get a queue, so
 * raiseChallenge pushes to those alone, and its notifyAll wakes poll's waits.
 */
public final class CloudServer {
    /** System property under which a started server publishes its address for the other stand-ins. */
    public static final String URL_PROPERTY = "cloudstub.url";
    /** Wrong access PINs or activation codes allowed before a code is locked. */
    static final int MAX_ATTEMPTS = 3;
    static final long CHALLENGE_LIFETIME_MS = 120_000;

    static final class User {
        final String uid, email, tenant;
        String migrationSecret;
        User(String uid, String email, String tenant) {
            this.uid = uid; this.email = email; this.tenant = tenant;
        }
    }

    static final class RegCode {
        final String uid, accessPin;
        final long expiresAt;
        int attempts;
        boolean used;
        RegCode(String uid, String accessPin, long expiresAt) {
            this.uid = uid; this.accessPin = accessPin; this.expiresAt = expiresAt;
        }
    }

    static final class Device {
        final String id, uid, bindingId;
        String pushToken;
        boolean fido;
        Device(String id, String uid, String bindingId) {
            this.id = id; this.uid = uid; this.bindingId = bindingId;
        }
    }

    static final class Token {
        final String serial, activationCode, password;
        final long expiresAt;
        String boundTo;
        int attempts;
        Token(String serial, String activationCode, String password, long expiresAt) {
            this.serial = serial; this.activationCode = activationCode; this.password = password;
            this.expiresAt = expiresAt;
        }
    }

    static final class Challenge {
        final String id, uid, application, payload, code;
        final long expiresAt;
        String status = "PENDING", answeredBy;
        Challenge(String id, String uid, String application, String payload, String code, long expiresAt) {
            this.id = id; this.uid = uid; this.application = application; this.payload = payload;
            this.code = code; this.expiresAt = expiresAt;
        }
    }

    // tenant name -> features and PIN policy; the tenant name is what users type as account name
    private final Map<String, JSONObject> tenants = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, RegCode> codes = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<String, Challenge> challenges = new LinkedHashMap<>();
    private final Map<String, Deque<JSONObject>> pushQueues = new LinkedHashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private HttpsServer https;

    public static CloudServer start(int port) throws IOException {
        CloudServer server = new CloudServer();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server.http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.http.createContext("/", server::handle);
        server.http.setExecutor(Executors.newCachedThreadPool(daemon()));
        server.http.start();
        System.setProperty(URL_PROPERTY, server.url());
        return server;
    }

    public synchronized void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * The same routes over HTTPS with a certificate no device trusts, started on first use; null
     * without the JDK's keytool.
     */
    public synchronized String secureUrl() {
        if (https == null) {
            try {
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
                https.createContext("/", this::handle);
                https.setExecutor(Executors.newCachedThreadPool(daemon()));
                https.start();
            } catch (Exception e) {
                https = null;
                return null;
            }
        }
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    // ---- state set up by the tests and the start command ----

    public synchronized void addTenant(String name, boolean fido, boolean qrCode, int pinRequired) {
        JSONObject t = new JSONObject();
        try {
            t.put("name", name).put("Fido", fido).put("QRCode", qrCode).put("FidoBle", fido)
                    .put("pinRequired", pinRequired).put("pinMinLength", 4);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        tenants.put(name, t);
    }

    /** The tenant's policy asks its devices to update their operating system (sent with each sync). */
    public synchronized void setForceUpdate(String tenant, boolean forceUpdate) throws JSONException {
        tenants.get(tenant).put("ForceUpdate", forceUpdate);
    }

    public synchronized void addUser(String uid, String email, String tenant) {
        users.put(uid, new User(uid, email, tenant));
    }

    /** A user of the older app, who may move over with this secret. */
    public synchronized void setMigrationSecret(String uid, String secret) {
        users.get(uid).migrationSecret = secret;
    }

    public synchronized String addRegistrationCode(String uid, String accessPin, long lifetimeMs) {
        String code = digits(12);
        codes.put(code, new RegCode(uid, accessPin, System.currentTimeMillis() + lifetimeMs));
        return code;
    }

    /** A token to provision; returns the path of its provisioning URL (after the server address). */
    public synchronized String addToken(String activationCode, String password, long lifetimeMs) {
        String serial = digits(12);
        tokens.put(serial, new Token(serial, activationCode, password, System.currentTimeMillis() + lifetimeMs));
        return "/ctkip/" + serial;
    }

    /** Raises a sign-in challenge for the user and sends a push to each of the user's devices. */
    public synchronized String raiseChallenge(String uid, String application) {
        return raiseChallenge(uid, application, true);
    }

    /**
     * Raises a sign-in challenge; without a push it is the request a sign-in page shows as a QR code
     * ({@link #signInQrCode}).
     */
    public synchronized String raiseChallenge(String uid, String application, boolean pushed) {
        String id = UUID.randomUUID().toString();
        Challenge c = new Challenge(id, uid, application, hex(bytes(16)), digits(2),
                System.currentTimeMillis() + CHALLENGE_LIFETIME_MS);
        challenges.put(id, c);
        for (Device d : devices.values()) {
            if (pushed && d.uid.equals(uid) && d.pushToken != null && pushQueues.containsKey(d.pushToken)) {
                JSONObject push = new JSONObject();
                try {
                    push.put("challengeId", id).put("uid", uid).put("payload", c.payload)
                            .put("details", application).put("approvalMode", "APPROVE")
                            .put("confirmationMethod", "CODE_MATCH").put("confirmationValue", c.code);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                pushQueues.get(d.pushToken).add(push);
            }
        }
        notifyAll();
        return id;
    }

    public synchronized String challengeStatus(String id) {
        Challenge c = challenges.get(id);
        if (c != null) {
            expire(c);
        }
        return c == null ? null : c.status;
    }

    /** The link the sign-in page shows as a QR code: qrData is the request as base64url JSON. */
    public synchronized String signInQrCode(String challengeId) throws JSONException {
        Challenge c = challenges.get(challengeId);
        JSONObject data = new JSONObject().put("tenantId", users.get(c.uid).tenant).put("uid", c.uid)
                .put("challengeId", c.id).put("payload", c.payload);
        return "mfatoken://signin?qrData="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8));
    }

    public synchronized int deviceCount(String uid) {
        int n = 0;
        for (Device d : devices.values()) {
            n += d.uid.equals(uid) ? 1 : 0;
        }
        return n;
    }

    /** The push token the device registered or last sent; null for an unknown device. */
    public synchronized String pushToken(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? null : d.pushToken;
    }

    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    // ---- HTTP ----

    /** An error the client is meant to branch on: HTTP status plus a name in {"error": ...}. */
    static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            answer = route(path.split("/"), in);
        } catch (Refusal r) {
            status = r.status;
            answer = error(r.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = error("INVALID_FORMAT");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject route(String[] p, JSONObject in) throws Refusal, JSONException {
        String first = p.length > 1 ? p[1] : "";
        switch (first) {
            case "register":
                return p.length > 2 && p[2].equals("email") ? registerByEmail(in) : registerByCode(in);
            case "ctkip":
                return provision(p.length > 2 ? p[2] : "", in);
            case "migrate":
                return p.length > 2 && p[2].equals("wipe") ? wipe(in) : migrate(in);
            case "fcm":
                return p.length > 2 && p[2].equals("poll") ? poll(in) : fcmToken();
            case "admin":
                if (p.length > 2 && p[2].equals("challenge")) {
                    String id = raiseChallenge(in.getString("uid"), in.optString("application", "Sign-in"), !in.optBoolean("qr"));
                    return new JSONObject().put("challengeId", id).put("qrCode", in.optBoolean("qr") ? signInQrCode(id) : null);
                }
                return new JSONObject().put("status", challengeStatus(in.getString("challengeId")));
            case "authenticators":
                if (p.length < 4) {
                    throw new Refusal(404, "NOT_FOUND");
                }
                return authenticator(p[2], p[3], in);
            default:
                throw new Refusal(404, "NOT_FOUND");
        }
    }

    private synchronized JSONObject registerByCode(JSONObject in) throws Refusal, JSONException {
        RegCode code = codes.get(in.optString("code"));
        if (code == null) {
            throw new Refusal(400, "INVALID_DATA");
        }
        if (code.used || code.expiresAt < System.currentTimeMillis()) {
            throw new Refusal(410, "EXPIRED");
        }
        if (code.attempts >= MAX_ATTEMPTS) {
            throw new Refusal(403, "MAX_ATTEMPTS");
        }
        if (code.accessPin != null && !code.accessPin.equals(in.optString("accessPin"))) {
            code.attempts++;
            throw new Refusal(403, code.attempts >= MAX_ATTEMPTS ? "MAX_ATTEMPTS" : "INVALID_DATA");
        }
        JSONObject registered = withOtp(enrol(users.get(code.uid), in));
        code.used = true;
        return registered;
    }

    private synchronized JSONObject registerByEmail(JSONObject in) throws Refusal, JSONException {
        String email = in.optString("email"), tenant = in.optString("accountName");
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email) && u.tenant.equalsIgnoreCase(tenant)) {
                return withOtp(enrol(u, in));
            }
        }
        throw new Refusal(404, "REGISTRATION_FAILED");
    }

    /** A registration gives the account a time-based token: a new serial number and seed. */
    private JSONObject withOtp(JSONObject registered) throws JSONException {
        byte[] seed = new byte[20];
        random.nextBytes(seed);
        String serial = String.format("%012d", Math.floorMod(random.nextLong(), 1_000_000_000_000L));
        return registered.put("otp", new JSONObject().put("serial", serial).put("seed", hex(seed))
                .put("digits", 8).put("interval", 30));
    }

    /** Adds a device for the user unless this device already holds one in the tenant. */
    private JSONObject enrol(User user, JSONObject in) throws Refusal, JSONException {
        String binding = in.getString("bindingId");
        for (Device d : devices.values()) {
            User other = users.get(d.uid);
            if (d.bindingId.equals(binding) && other.tenant.equals(user.tenant)) {
                throw new Refusal(409, d.uid.equals(user.uid) ? "ALREADY_EXISTS" : "ALREADY_EXISTS_IN_ANOTHER_AUTH");
            }
        }
        Device device = new Device(UUID.randomUUID().toString(), user.uid, binding);
        device.pushToken = in.optString("pushToken", null);
        devices.put(device.id, device);
        return describe(device);
    }

    private JSONObject describe(Device d) throws JSONException {
        User u = users.get(d.uid);
        return new JSONObject().put("authenticatorId", d.id).put("uid", u.uid).put("email", u.email)
                .put("tenant", u.tenant).put("fido", d.fido).put("policies", tenants.get(u.tenant));
    }

    private synchronized JSONObject authenticator(String id, String action, JSONObject in) throws Refusal, JSONException {
        Device d = devices.get(id);
        if (d == null) {
            throw new Refusal(404, "NOT_FOUND");
        }
        switch (action) {
            case "sync":
                return describe(d);
            case "delete":
                devices.remove(id);
                return new JSONObject();
            case "update":
                if (in.has("pushToken")) {
                    d.pushToken = in.getString("pushToken");
                }
                if (in.optBoolean("fido")) {
                    if (!tenants.get(users.get(d.uid).tenant).getBoolean("Fido")) {
                        throw new Refusal(403, "FEATURE_DISABLED");
                    }
                    d.fido = true;
                }
                return describe(d);
            case "report":
                reports.add(in.put("authenticatorId", id));
                return new JSONObject();
            case "challenges":
                JSONArray list = new JSONArray();
                for (Challenge c : challenges.values()) {
                    expire(c);
                    if (c.uid.equals(d.uid) && c.status.equals("PENDING")) {
                        list.put(new JSONObject().put("challengeId", c.id).put("application", c.application)
                                .put("payload", c.payload).put("confirmationMethod", "CODE_MATCH")
                                .put("confirmationValue", c.code).put("createdAt", c.expiresAt - CHALLENGE_LIFETIME_MS));
                    }
                }
                return new JSONObject().put("challenges", list);
            case "respond":
                Challenge c = challenges.get(in.optString("challengeId"));
                if (c == null || !c.uid.equals(d.uid)) {
                    throw new Refusal(404, "NOT_FOUND");
                }
                expire(c);
                if (!c.status.equals("PENDING")) {
                    throw new Refusal(410, "EXPIRED");
                }
                String answer = in.getString("answer");
                if (!answer.matches("APPROVED|DENIED|CANCELLED|TIMED_OUT")) {
                    throw new Refusal(400, "INVALID_DATA");
                }
                c.status = answer;
                c.answeredBy = id;
                return new JSONObject().put("status", answer);
            default:
                throw new Refusal(404, "NOT_FOUND");
        }
    }

    private static void expire(Challenge c) {
        if (c.status.equals("PENDING") && c.expiresAt < System.currentTimeMillis()) {
            c.status = "TIMED_OUT";
        }
    }

    /**
     * Two-pass key transport: the client sends its nonce and the code the token asks for; the
     * server answers with its nonce and the serial. Both sides derive the seed as
     * HMAC-SHA256(activation code or password, client nonce | server nonce), so it never travels.
     */
    private synchronized JSONObject provision(String serial, JSONObject in) throws Refusal, JSONException {
        Token t = tokens.get(serial);
        if (t == null) {
            throw new Refusal(404, "INVALID_DATA");
        }
        if (t.expiresAt < System.currentTimeMillis()) {
            throw new Refusal(410, "EXPIRED");
        }
        String binding = in.getString("bindingId");
        if (t.boundTo != null) {
            throw new Refusal(409, t.boundTo.equals(binding) ? "DUPLICATE_TOKEN" : "EXPIRED");
        }
        if (t.attempts >= MAX_ATTEMPTS) {
            throw new Refusal(403, "MAX_ATTEMPTS");
        }
        String secret;
        if (t.activationCode != null) {
            if (!in.has("activationCode")) {
                throw new Refusal(401, "ACTIVATION_CODE_REQUIRED");
            }
            secret = t.activationCode;
            if (!secret.equals(in.getString("activationCode"))) {
                t.attempts++;
                throw new Refusal(403, "INVALID_ACTIVATION_CODE");
            }
        } else if (t.password != null) {
            if (!in.has("password")) {
                throw new Refusal(401, "PASSWORD_REQUIRED");
            }
            secret = t.password;
            if (!secret.equals(in.getString("password"))) {
                t.attempts++;
                throw new Refusal(403, "INVALID_PASSWORD");
            }
        } else {
            secret = serial;
        }
        String serverNonce = hex(bytes(16));
        t.boundTo = binding;
        return new JSONObject().put("serial", serial).put("serverNonce", serverNonce)
                .put("seedCheck", hex(seed(secret, in.getString("clientNonce"), serverNonce)).substring(0, 8))
                .put("digits", 8).put("interval", 60).put("expiresAt", t.expiresAt);
    }

    static byte[] seed(String secret, String clientNonce, String serverNonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return java.util.Arrays.copyOf(mac.doFinal((clientNonce + serverNonce).getBytes(StandardCharsets.UTF_8)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves a user of the older app to a new device when the secret matches. */
    private synchronized JSONObject migrate(JSONObject in) throws Refusal, JSONException {
        User u = users.get(in.optString("uid"));
        if (u == null || u.migrationSecret == null || !u.migrationSecret.equals(sha256(in.optString("secret")))) {
            throw new Refusal(403, "INVALID_DATA");
        }
        return enrol(u, in);
    }

    /** Removes the older app's record of the user; only after the user has a device here. */
    private synchronized JSONObject wipe(JSONObject in) throws Refusal, JSONException {
        User u = users.get(in.optString("uid"));
        if (u == null || u.migrationSecret == null) {
            throw new Refusal(404, "NOT_FOUND");
        }
        if (deviceCount(u.uid) == 0) {
            throw new Refusal(409, "NOT_MIGRATED");
        }
        u.migrationSecret = null;
        return new JSONObject();
    }

    private synchronized JSONObject fcmToken() throws JSONException {
        String token = hex(bytes(20));
        pushQueues.put(token, new ArrayDeque<>());
        return new JSONObject().put("token", token);
    }

    /** Long poll: waits up to "waitMs" for push messages sent to the token. */
    private synchronized JSONObject poll(JSONObject in) throws Refusal, JSONException {
        Deque<JSONObject> queue = pushQueues.get(in.optString("token"));
        if (queue == null) {
            throw new Refusal(404, "NOT_FOUND");
        }
        long until = System.currentTimeMillis() + in.optLong("waitMs", 10_000);
        while (queue.isEmpty() && System.currentTimeMillis() < until) {
            try {
                wait(Math.max(1, until - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        JSONArray messages = new JSONArray();
        while (!queue.isEmpty()) {
            messages.put(queue.poll());
        }
        return new JSONObject().put("messages", messages);
    }

    // ---- helpers ----

    private static JSONObject error(String name) {
        try {
            return new JSONObject().put("error", name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    public static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "cloudstub");
            t.setDaemon(true);
            return t;
        };
    }

    /** A key pair and self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
    private static SSLContext selfSignedContext() throws Exception {
        Path dir = Files.createTempDirectory("cloudstub");
        Path store = dir.resolve("tls.p12");
        char[] pass = "cloudstub".toCharArray();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "tls", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "cloudstub", "-keypass", "cloudstub")
                .redirectErrorStream(true).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Starts a server with one tenant, one user and what each job needs, and prints them. */
    public static void main(String[] args) throws Exception {
        CloudServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.addTenant("demo", true, true, 0);
        s.addUser("user-1", "user@demo.example", "demo");
        s.setMigrationSecret("user-1", sha256("via-secret"));
        String code = s.addRegistrationCode("user-1", "1234", 86_400_000L);
        System.out.println("cloud stand-in at " + s.url());
        System.out.println("registration code " + code + ", access PIN 1234, URL " + s.url());
        System.out.println("e-mail registration: user@demo.example, account name demo");
        System.out.println("provisioning link: mfatoken://ctkip?url=" + s.url() + s.addToken("11223344", null, 86_400_000L)
                + "&activationCode=11223344");
        System.out.println("provisioning URL (password secret): " + s.url() + s.addToken(null, "secret", 86_400_000L));
        if (s.secureUrl() != null) {
            System.out.println("provisioning URL, untrusted certificate: " + s.secureUrl() + s.addToken(null, null, 86_400_000L));
        }
        System.out.println("raise a sign-in challenge: curl -d '{\"uid\":\"user-1\"}' " + s.url() + "/admin/challenge");
        System.out.println("raise one shown as a QR code: curl -d '{\"uid\":\"user-1\",\"qr\":true}' " + s.url() + "/admin/challenge");
        Thread.currentThread().join();
    }
}
