/*
 * Stand-in for the app's cloud API server: the machines behind gateway.service.example,
 * api.example, uapi.example and the other API hosts named in network/Api.kt and the ApiService
 * pieces (see the project's protocol notes). The real server commands appliances elsewhere; this
 * one speaks the app's real wire protocol on 127.0.0.1 (a free port), keeps every account, device,
 * family, feedback, wine and key in memory, and answers each operation from what it was sent and
 * what it holds. Its starting data is stubs/cloud/cloud-data.json; its RSA key is
 * stubs/cloud/server_private_key.pem (the public half is the app's res/raw/def_public_key).
 *
 * Transport (protocol notes section 1-2): POST body "v01" + D + Base64(RSA-OAEP(aesKey) || nonce ||
 * AES-GCM(json)); the reply is {"code","message","data"} with data sealed the same way for the app
 * key of the channel. Operations live in CloudOps; HostRewrite points OkHttp at this server.
 */
package com.welvonix.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CloudServer {
    /** Overrides of the two data files (system property, else environment variable). */
    public static final String KEY_PROPERTY = "welvonix.cloud.key";
    public static final String DATA_PROPERTY = "welvonix.cloud.data";
    /** Set to the port while a server runs, so code in another class loader finds it too. */
    public static final String PORT_PROPERTY = "welvonix.cloud.port";
    static final String DEFAULT_KEY = "stubs/cloud/server_private_key.pem";
    static final String DEFAULT_DATA = "stubs/cloud/cloud-data.json";

    static final String RSA = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    static final Gson GSON = new Gson();
    private static final Gson ENVELOPE = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile CloudServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final PrivateKey privateKey;
    final String publicPem;
    final CloudOps ops;
    /** D -> device key (register/version), D -> user key (login, refresh, private). */
    private final Map<String, PublicKey> appKeys = new HashMap<>();
    private final Map<String, PublicKey> userKeys = new HashMap<>();
    private String dataOverride;
    private String failNextUrl;

    private CloudServer() throws Exception {
        privateKey = loadPrivateKey(locate(KEY_PROPERTY, "WELVONIX_CLOUD_KEY", DEFAULT_KEY));
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
        PublicKey pub = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
        publicPem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(pub.getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        ops = new CloudOps(publicPem);
        ops.load(readData());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "cloud-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        // The dispatcher thread inherits daemon status from the thread that starts it, so a
        // running server never keeps a finished test or app JVM alive.
        Thread starter = new Thread(http::start, "cloud-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    // ---------------------------------------------------------------- API for tests and the start

    /** Starts the server once per class loader; later calls return the running one. */
    public static synchronized CloudServer start() {
        if (running == null) {
            try {
                running = new CloudServer();
            } catch (Exception e) {
                throw new IllegalStateException("cloud server stand-in failed to start: " + e, e);
            }
            System.setProperty(PORT_PROPERTY, String.valueOf(running.port()));
            System.out.println("[cloud] listening on " + running.baseUrl());
        }
        return running;
    }

    /** Port of the running server (this class loader first, then the system property), else -1. */
    public static int currentPort() {
        CloudServer s = running;
        if (s != null) return s.port();
        return Integer.getInteger(PORT_PROPERTY, -1);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public synchronized void stop() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (CloudServer.class) {
            if (running == this) {
                running = null;
                System.clearProperty(PORT_PROPERTY);
            }
        }
    }

    /** Makes the next call of this operation url fail with a server error. */
    public void failNext(String url) {
        synchronized (ops) {
            failNextUrl = url;
        }
    }

    /** Reloads the data (file, or the text given to useData) and forgets all keys, logins and codes. */
    public void reset() {
        synchronized (ops) {
            appKeys.clear();
            userKeys.clear();
            ops.load(readData());
        }
    }

    /** Data text used by later reset() calls instead of the data file; null goes back to the file. */
    public void useData(String json) {
        synchronized (ops) {
            dataOverride = json;
        }
    }

    /** A fresh copy of the data reset() would load, to edit and hand to useData. */
    public JsonObject dataJson() {
        return readData();
    }

    /** The last verification code sent to an e-mail address or mobile number (as printed), or null. */
    public String lastCode(String address) {
        synchronized (ops) {
            return ops.lastCodes.get(CloudOps.addressKey(address));
        }
    }

    /** Changes the version that register/version report, until the next reset. */
    public void setAppVersion(String appVer, int appForce, String summary) {
        synchronized (ops) {
            ops.appVersion.addProperty("app_ver", appVer);
            ops.appVersion.addProperty("app_force", appForce);
            if (summary != null) ops.appVersion.addProperty("summary", summary);
        }
    }

    /** Puts a device on line (net_stat 1) or off line (0). */
    public void setDeviceOnline(String devSn, boolean online) {
        synchronized (ops) {
            JsonObject d = ops.devices.get(devSn);
            if (d == null) throw new IllegalArgumentException("unknown device " + devSn);
            d.addProperty("net_stat", online ? 1 : 0);
        }
    }

    /** The device as devInfo would return it (DeviceInfoEntity JSON), or null. */
    public JsonObject deviceInfo(String devSn) {
        synchronized (ops) {
            JsonObject d = ops.devices.get(devSn);
            return d == null ? null : ops.infoEntity(d).deepCopy();
        }
    }

    /** Account as held (uid, username, email, mobile, password, avatar, wx_openid), by uid/email/mobile. */
    public JsonObject account(String key) {
        synchronized (ops) {
            JsonObject a = ops.findAccount(key);
            return a == null ? null : a.deepCopy();
        }
    }

    /** Events received by logUserVisit, oldest first. */
    public List<JsonObject> visits() {
        synchronized (ops) {
            return new ArrayList<>(ops.visits);
        }
    }

    /** Bytes of an uploaded file by its returned url (or path), or null. */
    public byte[] uploaded(String url) {
        synchronized (ops) {
            CloudOps.Upload u = ops.uploads.get(CloudOps.pathOf(url));
            return u == null ? null : u.bytes.clone();
        }
    }

    /** Ends every login on the server side (their tokens now get 400103), keeping accounts and keys. */
    public void endSessions() {
        synchronized (ops) {
            ops.sessions.clear();
        }
    }

    /** Forgets the user keys it holds (private replies can't be sealed: 400500), keeping device keys and logins. */
    public void forgetUserKeys() {
        synchronized (ops) {
            userKeys.clear();
        }
    }

    /**
     * A private operation done from another phone: signs in to the account with its password and
     * runs the operation with that session (e.g. another user leaves a family or shows an invite).
     */
    public JsonElement callAs(String account, String password, String url, JsonObject params) {
        synchronized (ops) {
            JsonObject login = new JsonObject();
            login.addProperty("account", account);
            login.addProperty("passwd", password);
            JsonObject p = params.deepCopy();
            p.addProperty("token", CloudOps.str(ops.call("login", "/auth/login/account", login, "other-phone").getAsJsonObject(), "token"));
            return ops.call("private", url, p, "other-phone");
        }
    }

    /** An appliance that joined a network reaches the cloud with its ble_key and dev_key (BleAppliance). */
    public boolean applianceOnline(String bleKey, String devKey) {
        synchronized (ops) {
            return ops.applianceOnline(bleKey, devKey);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("POST".equals(method) && path.startsWith("/proxy/app/")) {
                send(ex, 200, "application/json; charset=utf-8", api(path, new String(body, StandardCharsets.UTF_8)));
            } else if ("POST".equals(method) && path.equals("/proxy/upload/image")) {
                send(ex, 200, "application/json; charset=utf-8", upload(ex, body));
            } else if ("GET".equals(method)) {
                Object[] file;
                synchronized (ops) {
                    file = ops.file(path);
                }
                if (file == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, (String) file[1], (byte[]) file[0]);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            System.out.println("[cloud] internal error: " + t);
            t.printStackTrace(System.out);
            send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] envelope(int code, String message, String data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("data", data);
        return ENVELOPE.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    /** One encrypted POST: decrypt, pick the reply key of the channel, run the operation, seal. */
    private byte[] api(String path, String body) {
        synchronized (ops) {
            String[] opened = open(body);
            if (opened == null) {
                System.out.println("[cloud] " + path + " -> 400500 (undecryptable)");
                return envelope(400500, "decrypt failed", null);
            }
            String dev = opened[0];
            JsonObject req;
            try {
                req = JsonParser.parseString(opened[1]).getAsJsonObject();
            } catch (RuntimeException e) {
                return envelope(400500, "decrypt failed", null);
            }
            String url = CloudOps.str(req, "url");
            String label = path + (url.isEmpty() ? "" : " " + url);
            PublicKey replyKey;
            JsonElement result;
            try {
                if (url.equals(failNextUrl)) {
                    failNextUrl = null;
                    throw new CloudOps.ApiError(500000, "服务繁忙");
                }
                switch (path) {
                    case "/proxy/app/register":
                    case "/proxy/app/version": {
                        replyKey = parseKey(CloudOps.str(req, "app_pub_key"));
                        if (replyKey == null) throw new CloudOps.ApiError(400500, "app_pub_key invalid");
                        appKeys.put(dev, replyKey);
                        JsonObject r = ops.version();
                        if (path.endsWith("register")) r.addProperty("srv_pub_key", publicPem);
                        result = r;
                        break;
                    }
                    case "/proxy/app/post/public": {
                        replyKey = appKeys.get(dev);
                        if (replyKey == null) throw new CloudOps.ApiError(400500, "unknown device");
                        if ("/cert/user/refresh".equals(url)) {
                            ops.account(req);
                            PublicKey user = parseKey(CloudOps.str(req, "user_pub_key"));
                            if (user == null) throw new CloudOps.ApiError(400500, "user_pub_key invalid");
                            userKeys.put(dev, user);
                            JsonObject r = new JsonObject();
                            r.addProperty("mbr_pub_key", publicPem);
                            result = r;
                        } else {
                            result = ops.call("public", url, req, dev);
                        }
                        break;
                    }
                    case "/proxy/app/post/login": {
                        replyKey = parseKey(CloudOps.str(req, "user_pub_key"));
                        if (replyKey == null) throw new CloudOps.ApiError(400500, "数据解密失败");
                        result = ops.call("login", url, req, dev);
                        userKeys.put(dev, replyKey);
                        break;
                    }
                    case "/proxy/app/post/private": {
                        boolean sent = !CloudOps.str(req, "user_pub_key").isEmpty();
                        replyKey = sent ? parseKey(CloudOps.str(req, "user_pub_key")) : userKeys.get(dev);
                        if (replyKey == null) throw new CloudOps.ApiError(400500, "decrypt failed");
                        if (sent) userKeys.put(dev, replyKey);
                        result = ops.call("private", url, req, dev);
                        if (sent) {
                            JsonObject wrap = new JsonObject();
                            wrap.addProperty("mbr_pub_key", publicPem);
                            wrap.add("data", result);
                            result = wrap;
                        }
                        break;
                    }
                    default:
                        throw new CloudOps.ApiError(400404, "接口不存在");
                }
            } catch (CloudOps.ApiError e) {
                System.out.println("[cloud] " + label + " -> " + e.code + " " + e.getMessage());
                return envelope(e.code, e.getMessage(), null);
            }
            System.out.println("[cloud] " + label + " -> 200");
            return envelope(200, "success", seal(replyKey, GSON.toJson(result).getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** Multipart upload (parts catalog, token, file); the reply is plain JSON, not sealed. */
    private byte[] upload(HttpExchange ex, byte[] body) {
        String query = ex.getRequestURI().getRawQuery();
        String token = "";
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith("token=")) token = kv.substring(6);
            }
        }
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileType = "";
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        int b = ctype == null ? -1 : ctype.indexOf("boundary=");
        if (b >= 0) {
            String boundary = ctype.substring(b + 9).replace("\"", "").split(";")[0].trim();
            for (Part part : multipart(body, boundary)) {
                if ("file".equals(part.name)) {
                    file = part.data;
                    fileType = part.type;
                } else {
                    fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            }
        }
        if (token.isEmpty()) token = fields.getOrDefault("token", "");
        synchronized (ops) {
            try {
                JsonObject data = ops.upload(token, fields.getOrDefault("catalog", "image"), fileType, file);
                JsonObject o = new JsonObject();
                o.addProperty("code", 200);
                o.addProperty("message", "");
                o.add("data", data);
                System.out.println("[cloud] /proxy/upload/image -> 200 " + CloudOps.str(data, "file"));
                return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
            } catch (CloudOps.ApiError e) {
                System.out.println("[cloud] /proxy/upload/image -> " + e.code + " " + e.getMessage());
                return envelope(e.code, e.getMessage(), null);
            }
        }
    }

    private static final class Part {
        String name = "";
        String type = "";
        byte[] data;
    }

    private static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            Part part = new Part();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    int n = line.indexOf("name=\"");
                    if (n >= 0) part.name = line.substring(n + 6, line.indexOf('"', n + 6));
                } else if (lower.startsWith("content-type:")) {
                    part.type = line.substring(13).trim();
                }
            }
            int dataStart = headEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2); // CRLF before the next delimiter
            part.data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- crypto

    /**
     * Splits "v01" + D + B and decrypts B with the server key. D is the app's md5 device id (32
     * hex chars); other lengths are tried only when 32 does not decrypt. Returns {D, plaintext}.
     */
    private String[] open(String body) {
        if (body == null || !body.startsWith("v01")) return null;
        for (int len : new int[]{32, 40, 64, 16}) {
            if (body.length() <= 3 + len) continue;
            try {
                byte[] all = Base64.getDecoder().decode(body.substring(3 + len).trim());
                if (all.length < 256 + 12 + 16) continue;
                Cipher rsa = Cipher.getInstance(RSA);
                rsa.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] aesKey = rsa.doFinal(all, 0, 256);
                Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                        new GCMParameterSpec(128, all, 256, 12));
                byte[] plain = gcm.doFinal(all, 268, all.length - 268);
                return new String[]{body.substring(3, 3 + len), new String(plain, StandardCharsets.UTF_8)};
            } catch (Exception ignored) {
                // not this split, or not decryptable
            }
        }
        return null;
    }

    /** Base64(RSA-OAEP(key, aesKey) || nonce12 || AES-256-GCM(plain) with its 16-byte tag). */
    static String seal(PublicKey key, byte[] plain) {
        try {
            byte[] aesKey = new byte[32];
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(aesKey);
            RANDOM.nextBytes(nonce);
            Cipher rsa = Cipher.getInstance(RSA);
            rsa.init(Cipher.ENCRYPT_MODE, key);
            byte[] head = rsa.doFinal(aesKey);
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
            byte[] ct = gcm.doFinal(plain);
            byte[] out = new byte[head.length + 12 + ct.length];
            System.arraycopy(head, 0, out, 0, head.length);
            System.arraycopy(nonce, 0, out, head.length, 12);
            System.arraycopy(ct, 0, out, head.length + 12, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SPKI public key from PEM (either header style) or bare Base64, as the app sends it; else null. */
    static PublicKey parseKey(String pem) {
        if (pem == null || pem.isEmpty()) return null;
        try {
            String b64 = pem.replaceAll("-----(BEGIN|END) (RSA )?PUBLIC KEY-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
        } catch (Exception e) {
            return null;
        }
    }

    private static PrivateKey loadPrivateKey(Path file) throws Exception {
        String pem = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII);
        String b64 = pem.replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    // ---------------------------------------------------------------- data files

    private JsonObject readData() {
        String text = dataOverride;
        try {
            if (text == null) {
                text = new String(Files.readAllBytes(locate(DATA_PROPERTY, "WELVONIX_CLOUD_DATA", DEFAULT_DATA)),
                        StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cloud data file: " + e, e);
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The override if set, else the default path under the working directory or one of its parents. */
    private static Path locate(String property, String env, String def) {
        String v = System.getProperty(property);
        if (v == null || v.isEmpty()) v = System.getenv(env);
        if (v != null && !v.isEmpty()) return Paths.get(v);
        Path dir = Paths.get("").toAbsolutePath();
        for (int i = 0; dir != null && i < 4; i++, dir = dir.getParent()) {
            if (Files.exists(dir.resolve(def))) return dir.resolve(def);
        }
        return Paths.get(def);
    }

    // ---------------------------------------------------------------- devices (for the device jobs)

    /** The device reports a new reading for a compartment (realtime_temps key, in its own unit). */
    public void setRealtimeTemp(String devSn, String key, int value) {
        synchronized (ops) {
            JsonObject d = ops.devices.get(devSn);
            if (d == null) throw new IllegalArgumentException("unknown device " + devSn);
            d.getAsJsonObject("realtime_temps").addProperty(key, value);
        }
    }

    /** Device-open logs received (uid, dev_sn, time), oldest first. */
    public List<JsonObject> opens() {
        synchronized (ops) {
            return new ArrayList<>(ops.opens);
        }
    }
}
