/*
 * The operations of the cloud API stand-in (see CloudServer): accounts, verification codes,
 * logins, devices and their commands, wines, family, feedback, CMS, the home page and the app
 * version, all held in memory and loaded from stubs/cloud/cloud-data.json. Replies are the JSON
 * shapes of the app's entity classes (entity/**). Callers hold the CloudServer lock.
 */
package com.welvonix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CloudOps {
    /** A business refusal: HTTP 200 with this code and message, data null. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Session {
        String uid;       // logged-in account
        String wxOpenid;  // messenger login waiting for an address (need_bind)
    }

    static final class Code {
        String type, value, code;
        long time;
        int tries;
    }

    static final class IssueLog {
        long id, created;
        String devSn, uid, name;
        int fid, act, stage, send = 1, receive, execute;
        Integer value;
        String sendTime = "", receiveTime = "", executeTime = "";
    }

    static final class Upload {
        byte[] bytes;
        String type;
    }

    /** Inner url -> channel it must arrive on (protocol notes section 4, plus devList and logUserVisit). */
    private static final Map<String, String> CHANNEL = new HashMap<>();

    static {
        for (String u : new String[]{"/auth/code/send", "/auth/code/verify", "/opt/dec/page/info", "/opt/cms/info/single",
                "/dev/device/issue", "/log/iot/issue/info", "/log/issue/pager/data", "/log/user/visit"}) {
            CHANNEL.put(u, "public");
        }
        for (String u : new String[]{"/auth/login/account", "/auth/login/code", "/auth/login/wx/app"}) {
            CHANNEL.put(u, "login");
        }
        for (String u : new String[]{"/mine/account/logout", "/mine/account/destroy", "/mine/profile",
                "/mine/update/avatar", "/mine/update/username", "/mine/bind", "/mine/unbind", "/mine/bind/wx",
                "/mine/family/list", "/mine/family/confirm", "/mine/family/delete", "/mine/family/join",
                "/mine/family/qrcode", "/mine/family/member/add/auth", "/mine/feedback/list", "/mine/feedback/save",
                "/dev/device/demo/list", "/dev/device/info", "/dev/wine/list", "/dev/wine/info", "/dev/wine/delete",
                "/dev/device/rename", "/dev/device/bind", "/dev/device/bluetooth/list", "/dev/device/remove",
                "/log/dev/open", "/dev/device/list"}) {
            CHANNEL.put(u, "private");
        }
    }

    /** Act that switches a function off (stored as 0); other acts are stored as given. */
    private static final Map<Integer, Integer> OFF_ACT = Map.of(3, 2, 4, 2, 5, 2, 7, 4, 9, 3, 10, 2);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CODE_TTL_MS = 10 * 60 * 1000L;

    private final String publicPem;
    JsonObject appVersion = new JsonObject();
    final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    final Map<String, JsonObject> models = new HashMap<>();
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    final Map<String, JsonObject> bluetooth = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> wines = new HashMap<>();
    final Map<String, List<JsonObject>> families = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> feedback = new HashMap<>();
    final Map<String, String> invites = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Code> sent = new HashMap<>();
    final Map<String, Code> verified = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<Long, IssueLog> logs = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final List<JsonObject> visits = new ArrayList<>();
    final List<JsonObject> opens = new ArrayList<>();
    private JsonObject data = new JsonObject();
    private long nextUid, nextWid, nextLog;

    CloudOps(String publicPem) {
        this.publicPem = publicPem;
    }

    // ---------------------------------------------------------------- loading

    void load(JsonObject d) {
        data = d;
        for (Map<?, ?> m : List.of(accounts, models, devices, bluetooth, wines, families, feedback, invites, sessions,
                sent, verified, lastCodes, logs, uploads)) {
            m.clear();
        }
        visits.clear();
        opens.clear();
        appVersion = obj(d, "app_version").deepCopy();
        nextUid = 10001;
        for (JsonElement e : arr(d, "accounts")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            for (String k : new String[]{"username", "email", "mobile", "password", "avatar", "wx_openid"}) {
                if (!a.has(k) || a.get(k).isJsonNull()) a.addProperty(k, "");
            }
            accounts.put(str(a, "uid"), a);
            nextUid = Math.max(nextUid, Long.parseLong(str(a, "uid")) + 1);
        }
        for (Map.Entry<String, JsonElement> e : obj(d, "models").entrySet()) models.put(e.getKey(), e.getValue().getAsJsonObject());
        for (JsonElement e : arr(d, "devices")) addDevice(e.getAsJsonObject(), false);
        for (JsonElement e : arr(d, "demo_devices")) addDevice(e.getAsJsonObject(), true);
        for (JsonElement e : arr(d, "bluetooth_devices")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            bluetooth.put(str(b, "ble_key").toLowerCase(Locale.ROOT), b);
        }
        nextWid = 1001;
        for (Map.Entry<String, JsonElement> e : obj(d, "wines").entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement w : e.getValue().getAsJsonArray()) {
                list.add(w.getAsJsonObject().deepCopy());
                nextWid = Math.max(nextWid, w.getAsJsonObject().get("wid").getAsLong() + 1);
            }
            wines.put(e.getKey(), list);
        }
        for (JsonElement e : arr(d, "families")) {
            List<JsonObject> members = new ArrayList<>();
            for (JsonElement m : arr(e.getAsJsonObject(), "members")) members.add(m.getAsJsonObject().deepCopy());
            families.put(str(e.getAsJsonObject(), "admin"), members);
        }
        for (Map.Entry<String, JsonElement> e : obj(d, "feedback").entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement f : e.getValue().getAsJsonArray()) list.add(f.getAsJsonObject().deepCopy());
            feedback.put(e.getKey(), list);
        }
        nextLog = 50001;
    }

    /** Device state = the model's defaults overlaid with the entry's own fields. */
    private JsonObject addDevice(JsonObject entry, boolean demo) {
        JsonObject model = models.get(str(entry, "model_sn"));
        if (model == null) throw new IllegalArgumentException("device " + str(entry, "dev_sn") + ": unknown model_sn");
        JsonObject dev = entry.deepCopy();
        dev.addProperty("demo", demo);
        for (String k : new String[]{"setting_temps", "realtime_temps"}) {
            if (!dev.has(k)) dev.add(k, model.get(k).deepCopy());
        }
        JsonObject funs = model.getAsJsonObject("funs").deepCopy();
        for (Map.Entry<String, JsonElement> f : obj(entry, "funs").entrySet()) funs.add(f.getKey(), f.getValue());
        dev.add("funs", funs);
        int unit = entry.has("temp_unit") ? num(entry, "temp_unit") : funs.has("f20") ? funs.get("f20").getAsInt() : 1;
        dev.addProperty("temp_unit", unit);
        funs.addProperty("f20", unit);
        if (!dev.has("net_stat")) dev.addProperty("net_stat", 1);
        if (!dev.has("is_delete")) dev.addProperty("is_delete", demo ? 0 : 1);
        if (!dev.has("nick_name")) dev.addProperty("nick_name", str(model, "model_name"));
        devices.put(str(dev, "dev_sn"), dev);
        return dev;
    }

    // ---------------------------------------------------------------- dispatch

    JsonObject version() {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"app_ver", "app_url", "app_force", "summary"}) v.add(k, appVersion.get(k));
        return v;
    }

    JsonElement call(String channel, String url, JsonObject p, String device) {
        if (!channel.equals(CHANNEL.get(url))) throw new ApiError(400404, "接口不存在");
        switch (url) {
            case "/auth/code/send": return codeSend(p);
            case "/auth/code/verify": return codeVerify(p);
            case "/opt/dec/page/info": return pageInfo(p);
            case "/opt/cms/info/single": return cmsInfo(p);
            case "/dev/device/issue": return devIssue(p);
            case "/log/iot/issue/info": return logIssueInfo(p);
            case "/log/issue/pager/data": return logIssueList(p);
            case "/log/user/visit": return logUserVisit(p, device);
            case "/auth/login/account": return loginAccount(p);
            case "/auth/login/code": return loginCode(p);
            case "/auth/login/wx/app": return loginWechat(p);
            case "/mine/bind": return mineBind(p);
            default: break;
        }
        JsonObject acc = account(p);
        String uid = str(acc, "uid");
        switch (url) {
            case "/mine/account/logout": sessions.remove(str(p, "token")); return ok();
            case "/mine/account/destroy": return destroy(uid);
            case "/mine/profile": return profile(acc);
            case "/mine/update/avatar": acc.addProperty("avatar", need(p, "src")); return ok();
            case "/mine/update/username": acc.addProperty("username", need(p, "username")); return ok();
            case "/mine/unbind": return mineUnbind(acc, p);
            case "/mine/bind/wx": return mineBindWechat(acc, p);
            case "/mine/family/list": return familyList(uid);
            case "/mine/family/confirm": return familyConfirm(uid, need(p, "uid"));
            case "/mine/family/delete": return familyDelete(uid, need(p, "uid"));
            case "/mine/family/join": return familyJoin(uid, need(p, "idf"));
            case "/mine/family/qrcode": return familyQrcode(uid);
            case "/mine/family/member/add/auth": return new JsonPrimitive(familyOf(uid).equals(uid));
            case "/mine/feedback/list": return feedbackList(uid);
            case "/mine/feedback/save": return feedbackSave(uid, p);
            case "/dev/device/list": return devList(uid);
            case "/dev/device/demo/list": return demoList();
            case "/dev/device/info": return infoEntity(settle(device(uid, need(p, "dev_sn"))));
            case "/dev/wine/list": return wineList(uid, p);
            case "/dev/wine/info": return wineInfo(uid, p);
            case "/dev/wine/delete": return wineDelete(uid, p);
            case "/dev/device/rename":
                device(uid, need(p, "dev_sn")).addProperty("nick_name", need(p, "nickname"));
                return ok();
            case "/dev/device/bind": return devBind(uid, p);
            case "/dev/device/bluetooth/list": return bluetoothList(p);
            case "/dev/device/remove": return devRemove(uid, p);
            case "/log/dev/open": {
                device(uid, need(p, "dev_sn"));
                JsonObject o = new JsonObject();
                o.addProperty("uid", uid);
                o.addProperty("dev_sn", str(p, "dev_sn"));
                o.addProperty("time", now());
                opens.add(o);
                return ok();
            }
            default: throw new ApiError(400404, "接口不存在");
        }
    }

    // ---------------------------------------------------------------- codes and logins

    private JsonElement codeSend(JsonObject p) {
        String type = need(p, "type");
        String value = need(p, "value").trim();
        boolean email = type.startsWith("email");
        if (!List.of("email", "mobile", "email_unbind", "mobile_unbind").contains(type)) throw new ApiError(400100, "参数错误");
        if (email ? !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : !value.matches("\\+?\\d{6,15}")) {
            throw new ApiError(400100, email ? "邮箱格式不正确" : "手机号格式不正确");
        }
        if (type.endsWith("_unbind")) {
            JsonObject acc = account(p);
            if (!addressKey(str(acc, email ? "email" : "mobile")).equals(addressKey(value))) {
                throw new ApiError(400203, email ? "与当前绑定的邮箱不一致" : "与当前绑定的手机号不一致");
            }
        }
        Code c = new Code();
        c.type = type;
        c.value = value;
        c.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        c.time = System.currentTimeMillis();
        String key = randomHex(16);
        sent.put(key, c);
        lastCodes.put(addressKey(value), c.code);
        // The code is only printed to the host's standard output and is never delivered to the
        // address; a real verification service sends it to the email address or phone number it
        // names. Whoever runs the stub reads it from the console (or from lastCodes, keyed by the
        // trimmed, lower-cased address).
        System.out.println("[cloud] verification code for " + value + " (" + type + "): " + c.code);
        return vkey(key);
    }

    private JsonElement codeVerify(JsonObject p) {
        Code c = sent.get(need(p, "vkey"));
        if (c == null || System.currentTimeMillis() - c.time > CODE_TTL_MS) throw new ApiError(400202, "验证码已失效，请重新获取");
        if (!c.code.equals(str(p, "code").trim())) {
            if (++c.tries >= 5) sent.remove(str(p, "vkey"));
            throw new ApiError(400201, "验证码错误");
        }
        sent.remove(str(p, "vkey"));
        c.time = System.currentTimeMillis();
        String key = randomHex(16);
        verified.put(key, c);
        return vkey(key);
    }

    /** A verified key of one of the given types, consumed when take is set. */
    private Code verifiedKey(String key, boolean take, String... types) {
        Code c = verified.get(key);
        if (c == null || System.currentTimeMillis() - c.time > CODE_TTL_MS || !List.of(types).contains(c.type)) {
            throw new ApiError(400202, "验证已失效，请重新获取验证码");
        }
        if (take) verified.remove(key);
        return c;
    }

    private JsonElement loginAccount(JsonObject p) {
        JsonObject acc = findAccount(str(p, "account"));
        if (acc == null) throw new ApiError(400301, "账号不存在");
        if (str(acc, "password").isEmpty()) throw new ApiError(400302, "该账号未设置密码，请使用验证码登录");
        if (!str(acc, "password").equals(str(p, "passwd"))) throw new ApiError(400302, "密码错误");
        return login(acc, null);
    }

    /** Signs in the account holding the verified address; an address no account holds gets a new account. */
    private JsonElement loginCode(JsonObject p) {
        Code c = verifiedKey(need(p, "vkey"), true, "email", "mobile");
        JsonObject acc = findByAddress(c.type, c.value);
        if (acc == null) acc = createAccount(c.type, c.value);
        return login(acc, null);
    }

    /** The messenger code stands for an openid; an openid no account holds needs an address (need_bind 1). */
    private JsonElement loginWechat(JsonObject p) {
        // The openid is derived locally from an MD5 of the login code, so a given code always
        // yields the same openid and different codes yield different openids. In a real messenger
        // login, the server exchanges a single-use, short-lived code with the messenger's service
        // and gets back the same openid for the same user on every login.
        String openid = "wx" + md5(need(p, "code")).substring(0, 16);
        for (JsonObject acc : accounts.values()) {
            if (openid.equals(str(acc, "wx_openid"))) return login(acc, null);
        }
        return login(null, openid);
    }

    private JsonObject login(JsonObject acc, String pendingOpenid) {
        Session s = new Session();
        s.uid = acc == null ? null : str(acc, "uid");
        s.wxOpenid = pendingOpenid;
        String token = randomHex(16);
        sessions.put(token, s);
        JsonObject o = new JsonObject();
        o.addProperty("username", acc == null ? "" : str(acc, "username"));
        o.addProperty("token", token);
        o.addProperty("mbr_pub_key", publicPem);
        o.addProperty("need_bind", acc == null ? 1 : 0);
        return o;
    }

    /** The account of the request's token; an unknown or ended token is 400103. */
    JsonObject account(JsonObject p) {
        Session s = sessions.get(str(p, "token"));
        JsonObject acc = s == null || s.uid == null ? null : accounts.get(s.uid);
        if (acc == null) throw new ApiError(400103, "登录已过期，请重新登录");
        return acc;
    }

    private JsonElement mineBind(JsonObject p) {
        Session s = sessions.get(str(p, "token"));
        if (s == null || (s.uid == null && s.wxOpenid == null)) throw new ApiError(400103, "登录已过期，请重新登录");
        Code c = verifiedKey(need(p, "vkey"), false, "email", "mobile");
        String field = c.type;
        String label = field.equals("email") ? "邮箱" : "手机号";
        JsonObject holder = findByAddress(field, c.value);
        if (s.uid == null) {
            // messenger login finishing: the address picks (or makes) the account the openid joins
            JsonObject acc = holder != null ? holder : createAccount(field, c.value);
            if (!str(acc, "wx_openid").isEmpty()) throw new ApiError(400213, "该账号已绑定其他微信");
            acc.addProperty("wx_openid", s.wxOpenid);
            s.uid = str(acc, "uid");
            s.wxOpenid = null;
            verified.remove(str(p, "vkey"));
            return ok();
        }
        JsonObject acc = accounts.get(s.uid);
        if (acc == null) throw new ApiError(400103, "登录已过期，请重新登录");
        if (holder != null && holder != acc) throw new ApiError(400210, "该" + label + "已被其他账号绑定");
        String old = str(acc, field);
        if (!old.isEmpty()) {
            String okey = str(p, "okey");
            if (okey.isEmpty()) throw new ApiError(400211, "请先验证原" + label);
            Code o = verifiedKey(okey, false, field + "_unbind");
            if (!addressKey(o.value).equals(addressKey(old))) throw new ApiError(400211, "请先验证原" + label);
            verified.remove(okey);
        }
        verified.remove(str(p, "vkey"));
        acc.addProperty(field, c.value);
        return ok();
    }

    private JsonElement mineUnbind(JsonObject acc, JsonObject p) {
        Code c = verifiedKey(need(p, "vkey"), false, "email_unbind", "mobile_unbind");
        String field = c.type.startsWith("email") ? "email" : "mobile";
        String other = field.equals("email") ? "mobile" : "email";
        if (!addressKey(str(acc, field)).equals(addressKey(c.value))) {
            throw new ApiError(400203, field.equals("email") ? "与当前绑定的邮箱不一致" : "与当前绑定的手机号不一致");
        }
        if (str(acc, other).isEmpty()) throw new ApiError(400212, "请至少保留一种登录方式");
        verified.remove(str(p, "vkey"));
        acc.addProperty(field, "");
        return ok();
    }

    private JsonElement mineBindWechat(JsonObject acc, JsonObject p) {
        if (!str(acc, "wx_openid").isEmpty()) throw new ApiError(400214, "已绑定微信");
        String openid = "wx" + md5(need(p, "code")).substring(0, 16);
        for (JsonObject other : accounts.values()) {
            if (openid.equals(str(other, "wx_openid"))) throw new ApiError(400215, "该微信已绑定其他账号");
        }
        acc.addProperty("wx_openid", openid);
        return ok();
    }

    private JsonElement destroy(String uid) {
        accounts.remove(uid);
        sessions.values().removeIf(s -> uid.equals(s.uid));
        for (Iterator<JsonObject> it = devices.values().iterator(); it.hasNext(); ) {
            JsonObject d = it.next();
            if (uid.equals(str(d, "owner"))) {
                if (str(d, "ble_key").isEmpty()) it.remove();
                else d.remove("owner");
            }
        }
        families.remove(uid);
        for (List<JsonObject> members : families.values()) members.removeIf(m -> uid.equals(str(m, "uid")));
        feedback.remove(uid);
        return ok();
    }

    private JsonElement profile(JsonObject acc) {
        String uid = str(acc, "uid");
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("username", str(acc, "username"));
        o.addProperty("type_id", 1);
        o.addProperty("avatar", str(acc, "avatar"));
        o.addProperty("mobile", str(acc, "mobile"));
        o.addProperty("mobile_number", mask(str(acc, "mobile"), 3, 4));
        o.addProperty("email", str(acc, "email"));
        o.addProperty("email_text", str(acc, "email").replaceAll("^(.).*(@.*)$", "$1***$2"));
        o.addProperty("binds", devList(uid).size());
        o.addProperty("bind_wx", str(acc, "wx_openid").isEmpty() ? 0 : 1);
        int joined = 0;
        for (JsonElement m : familyList(uid)) if (num(m.getAsJsonObject(), "stat") == 2) joined++;
        o.addProperty("families", joined);
        o.addProperty("feedbacks", feedback.getOrDefault(uid, List.of()).size());
        o.add("menus", arr(data, "menus").deepCopy());
        return o;
    }

    // ---------------------------------------------------------------- devices

    /** A device the account owns, or a demo device; else refused. */
    private JsonObject device(String uid, String devSn) {
        JsonObject d = devices.get(devSn);
        if (d == null || !(uid.equals(str(d, "owner")) || d.get("demo").getAsBoolean())) {
            throw new ApiError(400401, "设备不存在");
        }
        return d;
    }

    private JsonArray devList(String uid) {
        JsonArray a = new JsonArray();
        for (JsonObject d : devices.values()) {
            if (uid.equals(str(d, "owner"))) a.add(listEntity(settle(d)));
        }
        return a;
    }

    private JsonArray demoList() {
        JsonArray a = new JsonArray();
        for (JsonObject d : devices.values()) {
            if (d.get("demo").getAsBoolean()) a.add(listEntity(settle(d)));
        }
        return a;
    }

    /** DeviceEntity. */
    JsonObject listEntity(JsonObject d) {
        JsonObject m = models.get(str(d, "model_sn"));
        JsonObject o = new JsonObject();
        o.add("type_id", m.get("type_id"));
        o.addProperty("dev_sn", str(d, "dev_sn"));
        o.addProperty("nick_name", str(d, "nick_name"));
        o.addProperty("model_sn", str(d, "model_sn"));
        o.add("model_name", m.get("model_name"));
        o.add("model_cover", m.get("model_cover"));
        o.add("net_stat", d.get("net_stat"));
        o.add("ui_template", m.get("ui_template"));
        o.add("realtime_temps", d.get("realtime_temps").deepCopy());
        o.add("setting_temps", d.get("setting_temps").deepCopy());
        o.add("is_delete", d.get("is_delete"));
        o.add("temps_unit", d.get("temp_unit"));
        o.add("temp_ranges", m.get("temp_ranges").deepCopy());
        return o;
    }

    /** DeviceInfoEntity (icons i1.., funs as {"f<fid>": int}). */
    JsonObject infoEntity(JsonObject d) {
        JsonObject m = models.get(str(d, "model_sn"));
        JsonObject o = new JsonObject();
        o.addProperty("dev_sn", str(d, "dev_sn"));
        o.addProperty("nick_name", str(d, "nick_name"));
        o.add("model_name", m.get("model_name"));
        o.add("model_cover", m.get("model_cover"));
        o.add("ui_template", m.get("ui_template"));
        o.add("net_stat", d.get("net_stat"));
        o.add("icons", m.get("icons").deepCopy());
        o.add("realtime_temps", d.get("realtime_temps").deepCopy());
        o.add("setting_temps", d.get("setting_temps").deepCopy());
        o.add("props", m.has("props") ? m.get("props").deepCopy() : new JsonArray());
        o.add("funs", d.get("funs").deepCopy());
        o.add("temp_ranges", m.get("temp_ranges").deepCopy());
        o.add("temp_unit", d.get("temp_unit"));
        o.add("realtime_temp_unit", d.get("temp_unit"));
        return o;
    }

    private JsonElement devIssue(JsonObject p) {
        String uid = str(account(p), "uid");
        JsonObject d = settle(device(uid, need(p, "dev_sn")));
        IssueLog log = new IssueLog();
        log.id = nextLog++;
        log.created = System.currentTimeMillis();
        log.devSn = str(d, "dev_sn");
        log.uid = uid;
        log.fid = num(p, "fid");
        log.act = num(p, "act");
        log.value = p.has("value") && !p.get("value").isJsonNull() ? num(p, "value") : null;
        log.name = commandName(d, log.fid, log.act);
        log.sendTime = now();
        logs.put(log.id, log);
        JsonObject o = new JsonObject();
        o.addProperty("log_id", log.id);
        return o;
    }

    /** Each poll moves a command one step: sent and received, then executed (state applied) or failed. */
    private JsonElement logIssueInfo(JsonObject p) {
        String uid = str(account(p), "uid");
        IssueLog log = logs.get((long) num(p, "log_id"));
        if (log == null || !uid.equals(log.uid)) throw new ApiError(400402, "指令记录不存在");
        advance(log);
        return logEntity(log);
    }

    private JsonElement logIssueList(JsonObject p) {
        String uid = str(account(p), "uid");
        int idx = Math.max(1, p.has("idx") ? num(p, "idx") : 1);
        int size = Math.max(1, p.has("size") ? num(p, "size") : 20);
        List<IssueLog> mine = new ArrayList<>();
        for (IssueLog l : logs.values()) if (uid.equals(l.uid)) mine.add(0, l);
        JsonArray a = new JsonArray();
        for (int i = (idx - 1) * size; i < Math.min(mine.size(), idx * size); i++) a.add(logEntity(mine.get(i)));
        return a;
    }

    /** DeviceLogEntity. */
    private static JsonObject logEntity(IssueLog l) {
        JsonObject o = new JsonObject();
        o.addProperty("log_id", l.id);
        o.addProperty("name", l.name);
        o.addProperty("send_stat", l.send);
        o.addProperty("receive_stat", l.receive);
        o.addProperty("execute_stat", l.execute);
        o.addProperty("send_time", l.sendTime);
        o.addProperty("receive_time", l.receiveTime);
        o.addProperty("execute_time", l.executeTime);
        return o;
    }

    private static boolean terminal(IssueLog l) {
        return l.send == 4 || l.receive == 5 || l.execute >= 3;
    }

    private void advance(IssueLog l) {
        if (terminal(l)) return;
        JsonObject d = devices.get(l.devSn);
        if (l.stage == 0) {
            l.stage = 1;
            if (d == null) {
                l.send = 4;
            } else if (num(d, "net_stat") != 1) {
                l.send = 2;
                l.receive = 5; // an off-line device never receives it
                l.receiveTime = now();
            } else {
                l.send = 2;
                l.receive = 2;
                l.execute = 1;
                l.receiveTime = now();
            }
        } else {
            l.stage = 2;
            l.execute = d != null && apply(d, l.fid, l.act, l.value) ? 3 : 4;
            l.executeTime = now();
        }
    }

    /** Commands the app stopped polling complete on their own after 1.5 s, in order. */
    private JsonObject settle(JsonObject d) {
        long limit = System.currentTimeMillis() - 1500;
        for (IssueLog l : logs.values()) {
            if (l.devSn.equals(str(d, "dev_sn")) && l.created < limit) {
                while (!terminal(l)) advance(l);
            }
        }
        return d;
    }

    /** Applies a command to the device state; false = the device refuses it. */
    private boolean apply(JsonObject d, int fid, int act, Integer value) {
        JsonObject funs = d.getAsJsonObject("funs");
        JsonObject m = models.get(str(d, "model_sn"));
        boolean powered = !funs.has("f1") || funs.get("f1").getAsInt() == 1;
        if (!powered && !(fid == 1 && act == 1)) return false;
        int unit = num(d, "temp_unit");
        switch (fid) {
            case 1:
                if (act != 1 && act != 2) return false;
                funs.addProperty("f1", act == 1 ? 1 : 0);
                return true;
            case 20:
                if (act != 1 && act != 2) return false;
                if (act != unit) {
                    for (String k : new String[]{"setting_temps", "realtime_temps"}) {
                        JsonObject t = d.getAsJsonObject(k);
                        for (Map.Entry<String, JsonElement> e : t.entrySet()) {
                            if (e.getValue().isJsonPrimitive()) e.setValue(new JsonPrimitive(convert(e.getValue().getAsInt(), act)));
                        }
                    }
                }
                d.addProperty("temp_unit", act);
                funs.addProperty("f20", act);
                return true;
            case 21:
            case 22: {
                JsonObject preset = icon(m, fid, act);
                if (preset != null && (preset.has("value1") || preset.has("value2") || preset.has("value3"))) {
                    for (int i = 1; i <= 3; i++) {
                        if (!preset.has("value" + i)) continue;
                        int v = preset.get("value" + i).getAsInt();
                        int[] r = range(m, "temp" + i, unit);
                        if (unit == 2) v = convert(v, 2);
                        if (r != null) v = Math.max(r[0], Math.min(r[1], v));
                        setTemp(d, "temp" + i, v);
                    }
                    return true;
                }
                String key = act == 1 ? "temp1" : (fid == 21 ? act == 3 : act == 2) ? "temp2" : null;
                if (key == null || value == null) return false;
                int[] r = range(m, key, unit);
                if (r != null && (value < r[0] || value > r[1])) return false;
                setTemp(d, key, value);
                return true;
            }
            default: {
                if (!funs.has("f" + fid)) return false; // not a function of this model
                int v = fid == 2 ? (act == 1 ? 5 : act == 2 ? 7 : act == 3 ? 0 : -1)
                        : Integer.valueOf(act).equals(OFF_ACT.get(fid)) ? 0 : act;
                if (v < 0) return false;
                funs.addProperty("f" + fid, v);
                if (fid == 10) funs.addProperty("f8", v == 0 ? 0 : 5); // both cabinet lights follow the switch
                return true;
            }
        }
    }

    /** The compartment reaches its new setting at once (setting and realtime). */
    private static void setTemp(JsonObject d, String key, int v) {
        d.getAsJsonObject("setting_temps").addProperty(key, v);
        d.getAsJsonObject("realtime_temps").addProperty(key, v);
    }

    private static int convert(int v, int toUnit) {
        return toUnit == 2 ? (int) Math.round(v * 9.0 / 5.0 + 32.0) : (int) Math.round((v - 32) * 5.0 / 9.0);
    }

    private static int[] range(JsonObject m, String key, int unit) {
        JsonObject byUnit = obj(obj(m, "temp_ranges"), key);
        JsonObject r = obj(byUnit, String.valueOf(unit));
        return r.has("min") && r.has("max") ? new int[]{num(r, "min"), num(r, "max")} : null;
    }

    private static JsonObject icon(JsonObject m, int fid, int act) {
        for (Map.Entry<String, JsonElement> e : obj(m, "icons").entrySet()) {
            JsonObject i = e.getValue().getAsJsonObject();
            if (num(i, "fid") == fid && num(i, "act") == act) return i;
        }
        return null;
    }

    private String commandName(JsonObject d, int fid, int act) {
        JsonObject i = icon(models.get(str(d, "model_sn")), fid, act);
        if (i != null && !str(i, "name").isEmpty()) return str(i, "name");
        return switch (fid) {
            case 1 -> act == 1 ? "开机" : "关机";
            case 20 -> act == 2 ? "切换为℉" : "切换为℃";
            case 21, 22 -> "温度设置";
            case 10 -> act == 1 ? "打开照明" : "关闭照明";
            case 5 -> act == 1 ? "打开人感" : "关闭人感";
            default -> "功能 " + fid + "-" + act;
        };
    }

    private JsonElement devBind(String uid, JsonObject p) {
        String bleKey = need(p, "ble_key").toLowerCase(Locale.ROOT);
        String devSn = need(p, "dev_sn");
        String devKey = need(p, "dev_key");
        JsonObject known = bluetooth.get(bleKey);
        if (known == null || !devSn.equals(str(known, "dev_sn"))) throw new ApiError(400401, "设备不存在");
        if (!known.has("online")) throw new ApiError(400402, "设备未联网");
        if (!devKey.equals(str(known, "dev_key"))) throw new ApiError(400402, "设备密钥错误");
        JsonObject d = devices.get(devSn);
        if (d != null && d.has("owner") && !uid.equals(str(d, "owner"))) throw new ApiError(400403, "设备已被其他账号绑定");
        if (d == null) {
            JsonObject entry = new JsonObject();
            entry.addProperty("dev_sn", devSn);
            entry.addProperty("model_sn", str(known, "model_sn"));
            entry.addProperty("nick_name", str(known, "nick_name"));
            d = addDevice(entry, false);
        }
        d.addProperty("owner", uid);
        d.addProperty("ble_key", bleKey);
        d.addProperty("dev_key", devKey);
        d.addProperty("net_stat", 1); // just provisioned onto the network
        if (!str(p, "nick_name").isEmpty()) d.addProperty("nick_name", str(p, "nick_name"));
        return ok();
    }

    /** An appliance that joined a network reports in (BleAppliance); false when its key doesn't match. */
    boolean applianceOnline(String bleKey, String devKey) {
        JsonObject known = bluetooth.get(bleKey.toLowerCase(Locale.ROOT));
        if (known == null || !devKey.equals(str(known, "dev_key"))) return false;
        known.addProperty("online", true);
        return true;
    }

    private JsonElement bluetoothList(JsonObject p) {
        JsonArray a = new JsonArray();
        for (JsonElement k : arr(p, "ble_keys")) {
            JsonObject b = bluetooth.get(k.getAsString().toLowerCase(Locale.ROOT));
            if (b == null) continue;
            JsonObject m = models.get(str(b, "model_sn"));
            JsonObject o = new JsonObject();
            o.addProperty("ble_key", str(b, "ble_key"));
            o.addProperty("dev_sn", str(b, "dev_sn"));
            o.addProperty("nick_name", str(b, "nick_name"));
            o.add("model_name", m.get("model_name"));
            o.add("model_cover", m.get("model_cover"));
            o.addProperty("dev_key", str(b, "dev_key"));
            a.add(o);
        }
        return a;
    }

    private JsonElement devRemove(String uid, JsonObject p) {
        JsonObject d = device(uid, need(p, "dev_sn"));
        if (!uid.equals(str(d, "owner"))) throw new ApiError(400401, "设备不存在");
        if (num(d, "is_delete") != 1) throw new ApiError(400405, "该设备不可删除");
        if (bluetooth.containsKey(str(d, "ble_key")) || isBluetoothSn(str(d, "dev_sn"))) d.remove("owner");
        else devices.remove(str(d, "dev_sn"));
        wines.remove(str(d, "dev_sn"));
        return ok();
    }

    private boolean isBluetoothSn(String devSn) {
        for (JsonObject b : bluetooth.values()) if (devSn.equals(str(b, "dev_sn"))) return true;
        return false;
    }

    // ---------------------------------------------------------------- wines and files

    private JsonElement wineList(String uid, JsonObject p) {
        String sn = str(device(uid, need(p, "dev_sn")), "dev_sn");
        JsonArray a = new JsonArray();
        List<JsonObject> list = wines.getOrDefault(sn, List.of());
        for (int i = list.size() - 1; i >= 0; i--) a.add(list.get(i).deepCopy());
        return a;
    }

    /** "Recognises" the uploaded photo: the catalog entry is picked by a hash of the uploaded bytes. */
    private JsonElement wineInfo(String uid, JsonObject p) {
        String sn = str(device(uid, need(p, "dev_sn")), "dev_sn");
        String image = need(p, "image");
        Upload u = uploads.get(pathOf(image));
        if (u == null) throw new ApiError(400701, "未找到图片，请重新上传");
        JsonArray catalog = arr(data, "wine_catalog");
        if (catalog.size() == 0) throw new ApiError(400702, "未识别到酒款");
        byte[] h = sha256(u.bytes);
        int idx = Math.floorMod(((h[0] & 0xff) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff), catalog.size());
        JsonObject w = new JsonObject();
        w.addProperty("wid", nextWid++);
        for (Map.Entry<String, JsonElement> e : catalog.get(idx).getAsJsonObject().entrySet()) w.add(e.getKey(), e.getValue());
        w.addProperty("image", image);
        wines.computeIfAbsent(sn, k -> new ArrayList<>()).add(w);
        return w.deepCopy();
    }

    private JsonElement wineDelete(String uid, JsonObject p) {
        long wid = (long) num(p, "wid");
        for (Map.Entry<String, List<JsonObject>> e : wines.entrySet()) {
            JsonObject d = devices.get(e.getKey());
            if (d == null || !(uid.equals(str(d, "owner")) || d.get("demo").getAsBoolean())) continue;
            if (e.getValue().removeIf(w -> w.get("wid").getAsLong() == wid)) return ok();
        }
        throw new ApiError(400703, "酒款不存在");
    }

    JsonObject upload(String token, String catalog, String type, byte[] bytes) {
        JsonObject q = new JsonObject();
        q.addProperty("token", token);
        account(q);
        if (bytes == null || bytes.length == 0) throw new ApiError(400100, "请选择文件");
        boolean png = bytes.length > 4 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P';
        String ext = png ? "png" : "jpg";
        String name = randomHex(8) + "." + ext;
        String safe = catalog.replaceAll("[^A-Za-z0-9_-]", "");
        String path = "/file/" + (safe.isEmpty() ? "image" : safe) + "/" + name;
        Upload u = new Upload();
        u.bytes = bytes;
        u.type = png ? "image/png" : type.isEmpty() ? "image/jpeg" : type;
        uploads.put(path, u);
        JsonObject o = new JsonObject();
        o.addProperty("ext", ext);
        o.addProperty("file", "https://media.service.example" + path);
        o.addProperty("name", name);
        return o;
    }

    /** GET: an uploaded file, or the app package named by app_url (generated bytes of app_size). */
    Object[] file(String path) {
        Upload u = uploads.get(path);
        if (u != null) return new Object[]{u.bytes, u.type};
        if (path.equals(pathOf(str(appVersion, "app_url")))) {
            int size = appVersion.has("app_size") ? num(appVersion, "app_size") : 65536;
            byte[] out = new byte[size];
            byte[] seed = sha256(str(appVersion, "app_ver").getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < size; i++) out[i] = (byte) (seed[i % seed.length] ^ i);
            if (size >= 4) System.arraycopy(new byte[]{'P', 'K', 3, 4}, 0, out, 0, 4);
            return new Object[]{out, "application/vnd.android.package-archive"};
        }
        return null;
    }

    // ---------------------------------------------------------------- family

    /** The family an account is in: its own (as admin) unless it joined another one. */
    private String familyOf(String uid) {
        if (families.containsKey(uid) && !families.get(uid).isEmpty()) return uid;
        for (Map.Entry<String, List<JsonObject>> e : families.entrySet()) {
            for (JsonObject m : e.getValue()) {
                if (uid.equals(str(m, "uid")) && num(m, "stat") == 2) return e.getKey();
            }
        }
        return uid;
    }

    /** is_admin marks the rows the viewer administers: the other members, when the viewer is the admin. */
    private JsonArray familyList(String uid) {
        String admin = familyOf(uid);
        JsonArray a = new JsonArray();
        a.add(member(admin, 2, false));
        for (JsonObject m : families.getOrDefault(admin, List.of())) {
            if (admin.equals(uid) || num(m, "stat") == 2) a.add(member(str(m, "uid"), num(m, "stat"), admin.equals(uid)));
        }
        return a;
    }

    private JsonObject member(String uid, int stat, boolean admin) {
        JsonObject acc = accounts.getOrDefault(uid, new JsonObject());
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        for (String k : new String[]{"username", "avatar", "mobile", "email"}) o.addProperty(k, str(acc, k));
        o.addProperty("stat", stat);
        o.addProperty("is_admin", admin);
        return o;
    }

    private JsonElement familyQrcode(String uid) {
        if (!familyOf(uid).equals(uid)) throw new ApiError(400601, "仅家庭管理员可以邀请成员");
        String idf = randomHex(8);
        invites.put(idf, uid);
        JsonObject o = new JsonObject();
        o.addProperty("code", "https://uapi.sample.example/pages/mine/family/index?q=" + idf);
        return o;
    }

    private JsonElement familyJoin(String uid, String idf) {
        String admin = invites.get(idf);
        if (admin == null || !accounts.containsKey(admin)) throw new ApiError(400602, "邀请码无效或已过期");
        if (admin.equals(uid)) throw new ApiError(400603, "不能加入自己的家庭");
        List<JsonObject> members = families.computeIfAbsent(admin, k -> new ArrayList<>());
        for (JsonObject m : members) if (uid.equals(str(m, "uid"))) throw new ApiError(400604, "已提交申请或已是成员");
        if (!familyOf(uid).equals(uid) || !families.getOrDefault(uid, List.of()).isEmpty()) {
            throw new ApiError(400605, "已在其他家庭中");
        }
        JsonObject m = new JsonObject();
        m.addProperty("uid", uid);
        m.addProperty("stat", 1);
        members.add(m);
        return ok();
    }

    private JsonElement familyConfirm(String uid, String member) {
        for (JsonObject m : families.getOrDefault(uid, List.of())) {
            if (member.equals(str(m, "uid"))) {
                if (!familyOf(member).equals(member) && !familyOf(member).equals(uid)) throw new ApiError(400605, "已在其他家庭中");
                m.addProperty("stat", 2);
                return ok();
            }
        }
        throw new ApiError(400606, "成员不存在");
    }

    /** The admin removes a member (pending or joined); a member may remove itself (leave). */
    private JsonElement familyDelete(String uid, String member) {
        if (families.getOrDefault(uid, new ArrayList<>()).removeIf(m -> member.equals(str(m, "uid")))) return ok();
        if (member.equals(uid)) {
            for (List<JsonObject> members : families.values()) {
                if (members.removeIf(m -> uid.equals(str(m, "uid")))) return ok();
            }
        }
        throw new ApiError(400606, "成员不存在");
    }

    // ---------------------------------------------------------------- feedback, content, events

    private JsonElement feedbackList(String uid) {
        JsonArray a = new JsonArray();
        List<JsonObject> list = feedback.getOrDefault(uid, List.of());
        for (int i = list.size() - 1; i >= 0; i--) a.add(list.get(i).deepCopy());
        return a;
    }

    private JsonElement feedbackSave(String uid, JsonObject p) {
        String content = str(p, "content").trim();
        if (content.isEmpty()) throw new ApiError(400100, "请输入反馈内容");
        JsonObject f = new JsonObject();
        f.addProperty("add_time", now());
        f.addProperty("content", content);
        f.add("images", arr(p, "images").deepCopy());
        f.addProperty("stat", 1);
        f.addProperty("reply_content", "");
        f.addProperty("reply_time", "");
        feedback.computeIfAbsent(uid, k -> new ArrayList<>()).add(f);
        return ok();
    }

    private JsonElement pageInfo(JsonObject p) {
        JsonObject page = obj(obj(data, "pages"), need(p, "pid"));
        if (page.size() == 0) throw new ApiError(400801, "页面不存在");
        return page.deepCopy();
    }

    private JsonElement cmsInfo(JsonObject p) {
        String type = str(p, "type").isEmpty() ? "id" : str(p, "type");
        String id = need(p, "id").replaceAll("\\.0+$", "");
        for (JsonElement e : arr(data, "cms")) {
            JsonObject c = e.getAsJsonObject();
            if (id.equals(type.equals("id") ? str(c, "id") : str(c, type))) {
                JsonObject o = new JsonObject();
                o.add("title", c.get("title"));
                o.add("content", c.get("content"));
                o.add("images", c.has("images") ? c.get("images").deepCopy() : new JsonArray());
                return o;
            }
        }
        throw new ApiError(400802, "内容不存在");
    }

    private JsonElement logUserVisit(JsonObject p, String device) {
        JsonObject v = p.deepCopy();
        v.remove("url");
        v.remove("token");
        v.addProperty("device", device);
        v.addProperty("received", now());
        visits.add(v);
        return ok();
    }

    // ---------------------------------------------------------------- accounts

    JsonObject findAccount(String key) {
        String k = addressKey(key);
        if (k.isEmpty()) return null;
        for (JsonObject a : accounts.values()) {
            if (k.equals(addressKey(str(a, "email"))) || k.equals(addressKey(str(a, "mobile"))) || k.equals(str(a, "uid"))) return a;
        }
        return null;
    }

    private JsonObject findByAddress(String field, String value) {
        for (JsonObject a : accounts.values()) {
            if (!str(a, field).isEmpty() && addressKey(str(a, field)).equals(addressKey(value))) return a;
        }
        return null;
    }

    private JsonObject createAccount(String field, String value) {
        String uid = String.valueOf(nextUid++);
        JsonObject a = new JsonObject();
        a.addProperty("uid", uid);
        a.addProperty("username", "用户" + uid);
        a.addProperty("email", "");
        a.addProperty("mobile", "");
        a.addProperty("password", "");
        a.addProperty("avatar", "");
        a.addProperty("wx_openid", "");
        a.addProperty(field, value);
        accounts.put(uid, a);
        System.out.println("[cloud] new account " + uid + " for " + value);
        return a;
    }

    // ---------------------------------------------------------------- small helpers

    static String addressKey(String address) {
        return address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
    }

    static String pathOf(String url) {
        try {
            String path = URI.create(url.trim()).getPath();
            return path == null ? url : path;
        } catch (RuntimeException e) {
            return url;
        }
    }

    private static JsonPrimitive ok() {
        return new JsonPrimitive("ok");
    }

    private static JsonObject vkey(String key) {
        JsonObject o = new JsonObject();
        o.addProperty("vkey", key);
        return o;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject o, String k) {
        try {
            return (int) Math.round(Double.parseDouble(str(o, k)));
        } catch (NumberFormatException e) {
            throw new ApiError(400100, "参数错误: " + k);
        }
    }

    private static String need(JsonObject o, String k) {
        String v = str(o, k);
        if (v.trim().isEmpty()) throw new ApiError(400100, "参数错误: " + k);
        return v;
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static String mask(String s, int head, int tail) {
        return s.length() <= head + tail ? s : s.substring(0, head) + "****" + s.substring(s.length() - tail);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
