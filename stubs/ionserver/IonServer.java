/*
 * Stand-in for the ION server: the Ixravio back end that the app reaches at the region URLs of
 * assets/buildsettings.json (prod http://localhost:8765, nonprod http://127.0.0.1:8765: one server here,
 * each environment keeping its own device maps). It cannot be had here, so this small HTTP
 * server on loopback answers the paths, methods, headers and bodies that the app's own requests use
 * (AccessCodeActivity, ProvisioningApiClient, DeviceStorageUtil, PinApiClient, the two
 * authentication managers, SSOLoginManager, SSOAuthzManager, ActivityHeartbeatTask, VersionChecker,
 * AeonOperationsLogsClient, IonSessionHelper, TenantManagementActivity) from in-memory state:
 * tenants, users, access codes, sessions (cookie _ion_server_session), PINs, device maps,
 * log batches and app versions. The identity provider's sign-in page is a plain form.
 *
 * Start: java -cp ~/.m2/repository/com/google/code/gson/gson/2.13.2/gson-2.13.2.jar \
 *            stubs/ionserver/IonServer.java [port, default 8765] [seed.json]
 * Tests: IonServer server = IonServer.start(8765); server.seed(json); ... server.stop();
 */
package ionserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class IonServer implements HttpHandler {
    public static final int DEFAULT_PORT = 8765;
    static final String COOKIE = "_ion_server_session";
    /** CertUtil.getKeyStorePassword(): the app opens the client certificate with it. */
    static final char[] KEYSTORE_PASSWORD = "504417222700450131744571849785079".toCharArray();
    static final int MAX_PIN_ATTEMPTS = 5;
    static final Gson GSON = new Gson();
    static final SecureRandom RANDOM = new SecureRandom();

    /** A tenant; its fields are those of the app's TenantCredential (regionId: numeric string) and idpLogoutUrl (its IdP's logout page). */
    public static class Tenant {
        public String tenantId, regionId = "1", tenantDisplay, tenantColor, tenantDomain, tenantLocation, idsp,
                idspDescription, unlockRestrictionMode = "enabled", idpLogoutUrl;
        public boolean prod = true, sso;
        public Map<String, Object> capabilities = new HashMap<>();
        public Map<String, Boolean> features = new HashMap<>();
    }

    public static class User {
        public String tenantId, username, password, firstName, lastName, pin;
        public int pinAttempts;
    }

    /** An access code of a tenant; username null means a shared (userless) badge. */
    public static class AccessCode {
        public String code, tenantId, username, deviceId;
        public boolean claimed;
    }

    public enum VersionState { @SerializedName("current") CURRENT, @SerializedName("expiring") EXPIRING, @SerializedName("expired") EXPIRED }

    static class Version {
        String version;
        VersionState state = VersionState.CURRENT;
        int daysTillExpired;
    }

    static class Session {
        final String id = token(), csrf = token(), unlockSecret = token(), cat = token();
        Tenant tenant;
        User user;
        boolean sso, shared, locked, ended;
    }

    /** What a one-time SSO code stands for until api/v2/authn/session/create exchanges it. */
    static class Grant {
        Tenant tenant;
        User user;
        Session session;
    }

    static class Seed {
        List<Tenant> tenants = List.of();
        List<User> users = List.of();
        List<AccessCode> accessCodes = List.of();
        List<Version> versions = List.of();
    }

    final Map<String, Tenant> tenants = new HashMap<>();
    final Map<String, User> users = new HashMap<>();
    final Map<String, AccessCode> codes = new HashMap<>();
    final Map<String, Version> versions = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Grant> grants = new HashMap<>();
    final Map<String, Map<String, String>> deviceMaps = new HashMap<>();
    final Set<String> authorizations = new LinkedHashSet<>();
    final List<String> logBatches = new ArrayList<>();
    private final HttpServer http;

    private IonServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static IonServer start(int port) throws IOException {
        return new IonServer(port);
    }

    public static void main(String[] args) throws IOException {
        IonServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        if (args.length > 1) {
            server.seed(Files.readString(Paths.get(args[1])));
        }
        System.out.println("ION server stand-in on " + server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Adds to the state (an entry with a known key replaces the old one):
     * {"tenants": [{"tenantId", "regionId" (numeric, default "1"), "tenantDisplay", "tenantColor" ("#rrggbb"),
     *   "tenantDomain", "tenantLocation", "idsp", "idspDescription", "prod" (default true), "sso",
     *   "unlockRestrictionMode" (default "enabled"), "idpLogoutUrl", "capabilities": {}, "features": {}}],
     *  "users": [{"tenantId", "username", "password", "firstName", "lastName", "pin"}],
     *  "accessCodes": [{"code", "tenantId", "username" (absent: a shared badge)}],
     *  "versions": [{"version", "state": "current" | "expiring" | "expired", "daysTillExpired"}]}
     */
    public synchronized void seed(String json) {
        Seed s = GSON.fromJson(json, Seed.class);
        s.tenants.forEach(t -> tenants.put(t.tenantId, t));
        s.users.forEach(u -> users.put(u.tenantId + "/" + u.username, u));
        s.accessCodes.forEach(c -> codes.put(c.code, c));
        s.versions.forEach(v -> versions.put(v.version, v));
    }

    // ---- kept state, for tests

    public synchronized List<String> logBatches() {
        return new ArrayList<>(logBatches);
    }

    /** The device map kept for the prod environment (host localhost; nonprod is reached as 127.0.0.1). */
    public synchronized Map<String, String> deviceMap(String deviceId) {
        Map<String, String> map = deviceMaps.get("localhost:" + port() + " " + deviceId);
        return map == null ? null : new HashMap<>(map);
    }

    public synchronized Set<String> claimedCodes() {
        Set<String> claimed = new LinkedHashSet<>();
        codes.values().stream().filter(c -> c.claimed).forEach(c -> claimed.add(c.code));
        return claimed;
    }

    /** "deviceId/tenantId" of each device authorized by a claimed code. */
    public synchronized Set<String> authorizations() {
        return new LinkedHashSet<>(authorizations);
    }

    /** "unlocked", "locked", "ended", or null for an unknown session id. */
    public synchronized String sessionState(String sessionId) {
        Session s = sessions.get(sessionId);
        return s == null ? null : s.ended ? "ended" : s.locked ? "locked" : "unlocked";
    }

    public synchronized User user(String tenantId, String username) {
        return users.get(tenantId + "/" + username);
    }

    // ---- HTTP

    @Override
    public synchronized void handle(HttpExchange x) throws IOException {
        try {
            route(x);
        } catch (JsonParseException | IllegalStateException e) {
            fail(x, 400, "bad request: " + e.getMessage());
        } catch (RuntimeException | GeneralSecurityException e) {
            fail(x, 500, e.toString());
        } finally {
            x.close();
        }
    }

    /** Requests that need a live session: without one they get 401. */
    static final String NEEDS_SESSION = "POST /devices/claim/access_codes/[^/]+|DELETE /devices/authorization"
            + "|GET /authn/([^/]+/session_complete|session)|DELETE (/api/v2)?/authn/(session|pin)|GET /api/v2/authn/retrieve_cat"
            + "|POST (/authn/pin_(create|validation)|/api/v2/authn/(pin/create|pin/validate|session/pin/unlock|session/lock))";

    private void route(HttpExchange x) throws IOException, GeneralSecurityException {
        String path = x.getRequestURI().getRawPath();
        String[] p = path.split("/");
        String route = x.getRequestMethod() + " " + path;
        Map<String, String> query = form(x.getRequestURI().getRawQuery());
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        Session any = cookieSession(x);
        Session s = any == null || any.ended ? null : any;
        Version app = versions.get(x.getRequestHeaders().getFirst("Ixravio-App-Version"));

        if (app != null && app.state == VersionState.EXPIRED && !path.startsWith("/application/versions/")
                && !path.equals("/aeon-operations/logs")) {
            fail(x, 412, "app version expired"); // IonCommonResponseHandler runs the version check
        } else if (s == null && route.matches(NEEDS_SESSION)) {
            fail(x, 401, "unauthorized");
        } else if (route.matches("GET /devices/access_codes/[^/]+/region")) {
            AccessCode c = codes.get(dec(p[3]));
            if (c == null) {
                send(x, 404, errors(101, "access code not found"));
            } else {
                send(x, 200, GSON.toJsonTree(List.of(json("id", tenants.get(c.tenantId).regionId))));
            }
        } else if (route.matches("GET /devices/access_codes/[^/]+")) {
            // TenantCredential: the tenant, the code and a new client certificate
            AccessCode c = codes.get(dec(p[3]));
            if (c == null) {
                send(x, 404, errors(101, "access code not found"));
            } else if (c.claimed) {
                send(x, 410, errors(102, "access code already claimed"));
            } else {
                Tenant t = tenants.get(c.tenantId);
                JsonObject credential = GSON.toJsonTree(t).getAsJsonObject();
                credential.addProperty("accessCode", c.code);
                credential.addProperty("credential", certificate(c, t));
                send(x, 200, credential);
            }
        } else if (route.matches("POST /devices/claim/access_codes/[^/]+")) {
            AccessCode c = codes.get(dec(p[4]));
            String device = x.getRequestHeaders().getFirst("IXRAVIO-DEVICE-ID");
            if (c == null || !c.tenantId.equals(s.tenant.tenantId)) {
                send(x, 404, errors(101, "access code not found"));
            } else if (c.claimed) {
                send(x, 410, errors(102, "access code already claimed"));
            } else if (c.username != null && !c.username.equals(s.user.username)) {
                send(x, 422, errors(105, "access code intended for another user"));
            } else {
                c.claimed = true;
                c.deviceId = device != null ? device : c.deviceId;
                s.shared = c.username == null;
                authorizations.add(c.deviceId + "/" + c.tenantId);
                send(x, 200, json("idsp", tenants.get(c.tenantId).idsp, "tenantId", c.tenantId,
                        "username", c.username == null ? "" : c.username, "deviceId", c.deviceId));
            }
        } else if (route.equals("DELETE /devices/authorization")) {
            if (authorizations.remove(x.getRequestHeaders().getFirst("IXRAVIO-DEVICE-ID") + "/" + s.tenant.tenantId)) {
                send(x, 204, null);
            } else {
                fail(x, 404, "device not authorized for the tenant");
            }
        } else if (route.matches("PUT /devices/[^/]+/items/DEVICE_STORAGE")) {
            // one map per environment: the two are one server here, told apart by the host they are called by
            deviceMaps.put(x.getRequestHeaders().getFirst("Host") + " " + dec(p[2]), GSON.fromJson(body, new TypeToken<Map<String, String>>() { }.getType()));
            send(x, 204, null);
        } else if (route.matches("GET /devices/[^/]+/items/DEVICE_STORAGE")) {
            Map<String, String> map = deviceMaps.get(x.getRequestHeaders().getFirst("Host") + " " + dec(p[2]));
            if (map == null) {
                fail(x, 404, "no device storage");
            } else {
                send(x, 200, json("value", GSON.toJson(map)));
            }
        } else if (route.matches("GET /application/versions/[^/]+")) {
            Version v = versions.getOrDefault(dec(p[3]), new Version()); // a version never marked is current
            send(x, 200, json("version", dec(p[3]), "latest_version", v.state == VersionState.CURRENT,
                    "days_till_expired", v.state == VersionState.EXPIRING ? v.daysTillExpired : 0));
        } else if (route.equals("POST /aeon-operations/logs")) {
            JsonElement batch = JsonParser.parseString(body);
            if (batch.isJsonArray() || batch.isJsonObject()) {
                logBatches.add(body);
                send(x, 204, null);
            } else {
                fail(x, 400, "no log batch");
            }
        } else if (route.matches("(GET|POST) /authn/[^/]+/login")) {
            // ION web login (LoginActivity's LoginWebView): ends with the cookie set on .../session_complete
            Tenant t = tenants.get(dec(p[2]));
            User u = t == null ? null : check(t, form(body));
            if (t == null) {
                fail(x, 404, "unknown tenant");
            } else if (x.getRequestMethod().equals("GET") || u == null) {
                page(x, u == null && !x.getRequestMethod().equals("GET") ? 401 : 200, false);
            } else {
                cookie(x, open(t, u, false));
                redirect(x, "/authn/" + p[2] + "/session_complete");
            }
        } else if (route.matches("GET /authn/([^/]+/session_complete|session)")) {
            send(x, 200, authn(x, s));
        } else if (route.equals("GET /api/v2/authn/session")) {
            JsonObject status = json("status", any == null ? "invalid_session" : any.ended ? "terminated_session"
                    : any.locked ? "locked" : "unlocked");
            if (s != null) {
                status.addProperty("userHasPin", s.user.pin != null);
                status.addProperty("unlockRestrictionMode", s.tenant.unlockRestrictionMode);
            }
            send(x, 200, status);
        } else if (route.matches("DELETE (/api/v2)?/authn/session")) {
            s.ended = true;
            send(x, s.tenant.idpLogoutUrl == null ? 204 : 200,
                    s.tenant.idpLogoutUrl == null ? null : json("follow_up_url", s.tenant.idpLogoutUrl));
        } else if (route.matches("POST (/authn/pin_create|/api/v2/authn/pin/create)")) {
            String pin = str(obj(body), "pin");
            if (s.locked) {
                fail(x, 423, "session locked");
            } else if (pin == null || !pin.matches("\\d{4}")) {
                fail(x, 422, "PIN_INVALID");
            } else if (obvious(pin)) {
                fail(x, 422, "PIN_BLACKLISTED");
            } else {
                s.user.pin = pin;
                s.user.pinAttempts = 0;
                send(x, 204, null);
            }
        } else if (route.matches("POST (/authn/pin_validation|/api/v2/authn/pin/validate|/api/v2/authn/session/pin/unlock)")) {
            // PinEntryFragment: a wrong PIN is a 404 that names no cause, too many wrong PINs a 404 naming it
            // (the body is not left empty: the JDK's HttpURLConnection, unlike Android's, gives no stream then)
            String pin = str(obj(body), "pin");
            if (s.user.pinAttempts < MAX_PIN_ATTEMPTS && s.user.pin != null && s.user.pin.equals(pin)) {
                s.user.pinAttempts = 0;
                s.locked = false;
                send(x, 204, null);
            } else if (s.user.pinAttempts < MAX_PIN_ATTEMPTS && ++s.user.pinAttempts < MAX_PIN_ATTEMPTS) {
                send(x, 404, new JsonObject());
            } else {
                fail(x, 404, "PIN_ATTEMPTS_EXCEEDED");
            }
        } else if (route.matches("DELETE (/api/v2)?/authn/pin")) {
            s.user.pin = null;
            s.user.pinAttempts = 0;
            send(x, 204, null);
        } else if (route.matches("GET /api/v2/authn/sso/inquiry/[^/]+")) {
            Tenant t = tenants.get(dec(p[6]));
            if (t == null) {
                fail(x, 404, "unknown tenant");
            } else {
                send(x, 200, json("ssoEnabled", t.sso));
            }
        } else if (route.matches("(GET|POST) /api/v2/authn/(login(/[^/]+)?|reauth/[^/]+)")) {
            // SSO sign-in page (custom tab): redirects to <appId>://authn?code=... (or ?disableSSO=true); the page of
            // every region (no tenant in the path) names the tenant and user signed in to: tenantId, idsp, principalUri
            Map<String, String> f = form(body);
            Tenant t = tenants.get(p.length > 5 ? dec(p[5]) : f.get("tenant"));
            String appId = query.get("appId");
            User u = t == null ? null : check(t, f);
            if (appId == null) {
                fail(x, 400, "no appId");
            } else if (p.length > 5 && t == null) {
                fail(x, 404, "unknown tenant");
            } else if (t != null && !t.sso) {
                redirect(x, appId + "://authn?disableSSO=true");
            } else if (x.getRequestMethod().equals("GET") || u == null) {
                page(x, u == null && !x.getRequestMethod().equals("GET") ? 401 : 200, p.length <= 5);
            } else {
                Grant g = new Grant();
                g.tenant = t;
                g.user = u;
                g.session = p[4].equals("reauth") ? sessions.get(query.get("assize")) : null;
                if (g.session != null && g.session.user == u) {
                    g.session.locked = false; // the app only checks the session after an unlocking sign-in
                }
                String code = token();
                grants.put(code, g);
                redirect(x, appId + "://authn?code=" + code + (p.length > 5 ? "" : "&tenantId=" + enc(t.tenantId)
                        + (t.idsp == null ? "" : "&idsp=" + enc(t.idsp)) + "&principalUri=" + globalId(t, u)));
            }
        } else if (route.equals("POST /api/v2/authn/session/create")) {
            JsonObject in = obj(body);
            Grant g = grants.remove(String.valueOf(str(in, "code")));
            if (g == null || !g.tenant.tenantId.equals(str(in, "tenant_id"))) {
                fail(x, 401, "invalid_grant");
            } else {
                Session n = g.session != null && !g.session.ended && g.session.user == g.user ? g.session
                        : open(g.tenant, g.user, true);
                n.locked = false;
                n.shared = "true".equals(str(in, "shared"));
                cookie(x, n);
                send(x, 200, authn(x, n));
            }
        } else if (route.equals("POST /api/v2/authn/session/lock")) {
            s.locked = true;
            send(x, 204, null);
        } else if (route.equals("POST /api/v2/authn/session/unlock")) {
            if (s == null || !s.unlockSecret.equals(form(body).get("secret"))) {
                fail(x, 401, "unauthorized");
            } else {
                s.locked = false;
                send(x, 204, null);
            }
        } else if (route.equals("GET /api/v2/authn/retrieve_cat")) {
            if (s.locked) {
                fail(x, 423, "session locked");
            } else {
                send(x, 200, json("cat", s.cat));
            }
        } else if (route.equals("POST /session-api/v2/activity")) {
            JsonObject in = obj(body);
            Session a = sessions.get(String.valueOf(str(in, "session_id")));
            if (a == null || a.ended || !a.csrf.equals(str(in, "csrf_token"))) {
                fail(x, 401, "unauthorized");
            } else {
                send(x, 200, json("unlock_by_secret", a.tenant.unlockRestrictionMode));
            }
        } else if (route.equals("POST /session-api/v2/slo")) {
            Session a = sessions.get(String.valueOf(str(obj(body), "session_id")));
            if (a == null || a.ended) {
                fail(x, 404, "unknown session");
            } else {
                a.ended = true;
                send(x, 200, a.tenant.idpLogoutUrl == null ? json("result", "logged_out")
                        : json("result", "browser_required", "logout_url", a.tenant.idpLogoutUrl));
            }
        } else {
            fail(x, 404, "not found");
        }
    }

    private User check(Tenant t, Map<String, String> f) {
        User u = users.get(t.tenantId + "/" + f.get("username"));
        return u != null && u.password != null && u.password.equals(f.get("password")) ? u : null;
    }

    private Session open(Tenant t, User u, boolean sso) {
        Session s = new Session();
        s.tenant = t;
        s.user = u;
        s.sso = sso;
        u.pinAttempts = 0;
        sessions.put(s.id, s);
        return s;
    }

    private Session cookieSession(HttpExchange x) {
        // IonSessionHelper sets its own Cookie header besides the one of the cookie store
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1].replace("\"", ""))) {
                    return sessions.get(kv[1].replace("\"", ""));
                }
            }
        }
        return null;
    }

    /** AuthnResponse / SSOAuthnResponse of a session. */
    private static JsonObject authn(HttpExchange x, Session s) {
        Tenant t = s.tenant;
        String id = globalId(t, s.user);
        JsonObject user = json("openId", id, "globalId", id, "username", s.user.username, "firstName", s.user.firstName,
                "lastName", s.user.lastName, "emailAddresses", List.of(), "idsp", t.idsp, "hasPin", s.user.pin != null,
                "exceededMaxAttempts", s.user.pinAttempts >= MAX_PIN_ATTEMPTS, "sharedProvision", s.shared);
        return json("user", user, "capabilities", t.capabilities, "features", t.features, "tenant", t.tenantId,
                "badgeColor", t.tenantColor, "idspDescription", t.idspDescription, "status", s.locked ? "locked" : "unlocked",
                "authzURI", "http://" + x.getRequestHeaders().getFirst("Host") + "/", "sessionId", s.id, "csrfToken", s.csrf,
                "unlockSecret", s.unlockSecret, "unlockRestrictionMode", t.unlockRestrictionMode, "isSSOSession", s.sso);
    }

    /** The client certificate as CertUtil.loadCertificate reads it: base64 PKCS12, key "ixravio certificate". */
    private static String certificate(AccessCode c, Tenant t) throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        BigInteger serial = new BigInteger(64, RANDOM);
        byte[] sha256WithRsa = der(0x30, der(0x06, new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 0x0B}),
                new byte[] {5, 0});
        byte[] name = new X500Principal("CN=" + t.tenantId).getEncoded();
        DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
        Instant now = Instant.now();
        byte[] validity = der(0x30, der(0x17, utc.format(now).getBytes(UTF_8)),
                der(0x17, utc.format(now.plus(3650, ChronoUnit.DAYS)).getBytes(UTF_8)));
        byte[] tbs = der(0x30, der(0x02, serial.toByteArray()), sha256WithRsa, name, validity, name, keys.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der(0x30, tbs, sha256WithRsa, der(0x03, bits))));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("ixravio certificate", keys.getPrivate(), KEYSTORE_PASSWORD, new Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, KEYSTORE_PASSWORD);
        c.deviceId = serial.toString(16); // CertUtil.getCertificateSerialNumber: the IXRAVIO-DEVICE-ID
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(part);
        }
        int n = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 128) {
            out.write(n);
        } else {
            int bytes = n < 256 ? 1 : n < 65536 ? 2 : 3;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(n >> (8 * i));
            }
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    /** All one digit, or a straight run up or down. */
    private static boolean obvious(String pin) {
        boolean same = true, up = true, down = true;
        for (int i = 1; i < pin.length(); i++) {
            int step = pin.charAt(i) - pin.charAt(i - 1);
            same &= step == 0;
            up &= step == 1;
            down &= step == -1;
        }
        return same || up || down;
    }

    private static void send(HttpExchange x, int status, JsonElement json) throws IOException {
        if (json == null) {
            x.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.toString().getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }

    private static void fail(HttpExchange x, int status, String error) throws IOException {
        send(x, status, json("error", error));
    }

    private static void page(HttpExchange x, int status, boolean askTenant) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><html><body><form method=\"post\">"
                + (askTenant ? "<input name=\"tenant\" placeholder=\"Tenant\">" : "")
                + "<input name=\"username\" placeholder=\"User name\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"Password\">"
                + "<button type=\"submit\">Sign in</button></form>"
                + (status == 401 ? "<p>Wrong user name or password.</p>" : "") + "</body></html>").getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }

    private static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().set("Location", location);
        x.sendResponseHeaders(302, -1);
    }

    private static void cookie(HttpExchange x, Session s) {
        x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s.id + "; Path=/");
    }

    /** A JSON object of the given keys and values. */
    private static JsonObject json(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    /** ProvisioningApiClient.ProvisioningErrors */
    private static JsonObject errors(int code, String message) {
        return json("errors", List.of(json("code", code, "message", message)));
    }

    private static JsonObject obj(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> m = new HashMap<>();
        if (encoded != null) {
            for (String kv : encoded.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    m.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
                }
            }
        }
        return m;
    }

    /** The user's globalId (and openId) in its tenant. */
    private static String globalId(Tenant t, User u) {
        return UUID.nameUUIDFromBytes((t.tenantId + "/" + u.username).getBytes(UTF_8)).toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8);
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    static String token() {
        return new BigInteger(128, RANDOM).toString(36);
    }
}
