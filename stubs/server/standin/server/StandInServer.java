/*
 * Accounts, codes, members, cards, records, files and bookings are held in memory for the life of
 * the process, and reset() returns them to what seed.json gives. serve() matches a route by the
 * end of the path, runs authorize() first for ticket routes, and wraps each handler's JsonElement
 * or Fail in the status/msg/data envelope. Every handler runs under the lock on store, so
 * concurrent requests from the app are answered one at a time.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.server.Store.Card;
import standin.server.Store.Message;
import standin.server.Store.Record;
import standin.server.Store.Relative;
import standin.server.Store.StoredFile;
import standin.server.Store.User;

/**
 * Stand-in for the medical-records app's own server, which cannot be had: a small working server on
 * 127.0.0.1 that answers the requests of RequestUrls (and user/login) from what it holds and what it
 * is sent. Every answer is {"status": "0" or an error code, "msg": text, "data": ...}.
 * SMS codes are random and only printed to the console ("SMS to 13800000000: 123456").
 */
public final class StandInServer {
    static final String OK = "0", OTHER_DEVICE = "10001", BAD = "10002", NO_USER = "10003", GONE = "10004",
            WRONG_CODE = "10005", MOBILE_TAKEN = "10006", MOBILE_UNKNOWN = "10007", WRONG_PWD = "10008",
            EXISTS = "10009";
    private static final String AES_KEY = "telratra.medical";
    private static final String MOBILE = "^1[3-9]\\d{9}$";
    private static final String DOWNLOAD = "record/download";
    private static final Pattern DOWNLOAD_PATH = Pattern.compile("/record/download/([^/]+)/([^/]+)/(\\d+)\\.pdf$");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A refused request: its status code and message. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final String status;

        Fail(String status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    interface Handler {
        JsonElement handle(Req r) throws Fail, IOException;
    }

    /** One request: its parameters (query, form or multipart fields), uploaded parts and caller. */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> parts = new HashMap<>();
        String base, msg = "成功";
        User user;

        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        String need(String name, String what) throws Fail {
            String v = get(name);
            if (v.isEmpty()) {
                throw new Fail(BAD, "请输入" + what);
            }
            return v;
        }
    }

    static final class Part {
        String filename;
        byte[] bytes;
    }

    private final Store store = new Store();
    private final Booking booking = new Booking();
    private final Map<String, Handler> open = new LinkedHashMap<>();
    private final Map<String, Handler> withTicket = new LinkedHashMap<>();
    private final Set<String> cut = ConcurrentHashMap.newKeySet();
    private HttpServer http;

    private StandInServer() {
        open.put("", this::codeRequest);
        open.put("user/getregistericode", this::registerCode);
        open.put("user/register", this::register);
        open.put("user/login", this::login);
        open.put("user/getfindpwdicode", this::findPwdCode);
        open.put("user/validatemobileinfo", this::validateMobile);
        open.put("user/validaterelativeinfo", this::validateRelative);
        open.put("user/resetpwd", this::resetPwd);
        withTicket.put("user/logout", this::logout);
        withTicket.put("user/modifynickname", this::modifyNickname);
        withTicket.put("user/modifypassword", this::modifyPassword);
        withTicket.put("user/getmodifymobileicode", this::modifyMobileCode);
        withTicket.put("user/modifymobile", this::modifyMobile);
        withTicket.put("user/uploadheadshot", this::uploadHeadshot);
        withTicket.put("user/feedback", this::feedback);
        withTicket.put("message/getnewmessage", this::messages);
        withTicket.put("message/updatemessageread", this::markRead);
        withTicket.put("relative/add", this::addRelative);
        withTicket.put("relative/delete", this::deleteRelative);
        withTicket.put("relative/updaterealname", r -> edit(r, rel -> rel.realname = r.need("realname", "真实姓名")));
        withTicket.put("relative/updateidcard", r -> edit(r, rel -> rel.cid = uniqueCid(r, rel)));
        withTicket.put("relative/updatemobile", r -> edit(r, rel -> rel.mobile = mobile(r.get("mobile"))));
        withTicket.put("relative/updateinsuranceid", r -> edit(r, rel -> rel.insuranceid = r.get("insuranceid")));
        withTicket.put("relative/uploadheadshot", this::relativeHeadshot);
        withTicket.put("medicalcard/insert", r -> edit(r, rel -> saveCard(r, rel, new Card())));
        withTicket.put("medicalcard/update", r -> edit(r, rel -> saveCard(r, rel, card(r, rel))));
        withTicket.put("medicalcard/delete", r -> edit(r, rel -> store.cards.remove(card(r, rel).mcid)));
        withTicket.put("record/configuration", this::configuration);
        withTicket.put("record/getverificationcode", this::recordCode);
        withTicket.put("record/getrecord", this::getRecord);
        withTicket.put("record/updatefamilyrecord", this::fetchedRecords);
        withTicket.put("record/getfamilyrecord", r -> store.recordsJson(store.recordsOf(relative(r).riid), r.base));
        withTicket.put("record/deleteattach", this::deleteAttach);
        withTicket.put("record/upload", this::upload);
        // booking with a doctor
        withTicket.put("doctor/detail", this::doctorDetail);
        withTicket.put("doctor/collect", this::collectDoctor);
        withTicket.put("doctor/timeslot", this::doctorTimeSlots);
        withTicket.put("doctor/comments", r -> reviews(doctor(r.get("doctorid"))));
        withTicket.put("registration/hospitalconfig", this::hospitalConfig);
        withTicket.put("registration/ordertime", this::orderTime);
        withTicket.put("registration/searchcard", this::searchCard);
        withTicket.put("registration/confirmreserve", this::confirmReserve);
        withTicket.put("registration/myregister", this::myRegister);
        withTicket.put("registration/addcomment", this::addComment);
        // bind a third-party account to a phone (BindingAccountActivity, BindingAccountRegisteredActivity)
        open.put("user/sendverifycode", this::bindCode);
        open.put("user/checkverifycode", this::checkBindCode);
        open.put("user/bindaccount", this::bindAccount);
        // cities, customer hospitals, check reports and printing (other-version screens)
        open.put("city/list", this::cityList);
        withTicket.put("hospital/customerhospitals", this::customerHospitals);
        withTicket.put("hospital/cityhospitals", this::cityHospitals);
        withTicket.put("hospital/departments", this::departments);
        withTicket.put("report/checkreportintro", this::checkReportIntro);
        withTicket.put("report/medicalrecords", r -> reports(r, false));
        withTicket.put("report/historyrecords", r -> reports(r, true));
        withTicket.put("report/queryrecords", this::queryReports);
        withTicket.put("report/getbarcodeimage", this::printCodes);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port, see {@link #port()}). */
    public static StandInServer start(int port) {
        StandInServer s = new StandInServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("server stand-in: cannot listen on 127.0.0.1:" + port, e);
        }
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Drops every account, member, card, record, file, message and code: back to the seed. */
    public void reset() {
        synchronized (store) {
            store.clear();
            booking.clear();
        }
        cut.clear();
    }

    /** Test fixture: requests to this route (e.g. "relative/add") get no answer until reset(). */
    public void cut(String route) {
        cut.add(route);
    }

    /** The last SMS code sent to this phone, or null. */
    public String lastCode(String mobile) {
        synchronized (store) {
            String[] c = store.codes.get(mobile);
            return c == null ? null : c[1];
        }
    }

    /** Test fixture: a registered, logged-in user. Returns {uid, token}. */
    public String[] addUser(String mobile, String md5Password, String nickname) {
        synchronized (store) {
            if (store.userByMobile(mobile) != null) {
                throw new IllegalArgumentException("mobile already registered: " + mobile);
            }
            User u = newUser(mobile, md5Password);
            u.nickname = nickname;
            return new String[]{u.uid, u.token};
        }
    }

    /** A push message held for the user, listed by message/getnewmessage. */
    public void sendMessage(String uid, String content) {
        synchronized (store) {
            User u = store.users.get(uid);
            if (u == null) {
                throw new IllegalArgumentException("no user " + uid);
            }
            Message m = new Message();
            m.id = store.next();
            m.uid = uid;
            m.devicenum = u.devicenum;
            m.content = content;
            m.sendtime = m.createtime = Store.now();
            store.messages.put(m.id, m);
            System.out.println("Push to " + uid + ": " + content);
        }
    }

    public static void main(String[] args) {
        String url = System.getProperty("medicalrecords.server", "http://127.0.0.1:8089/");
        int port = URI.create(url).getPort();
        StandInServer s = start(port < 0 ? 80 : port);
        System.out.println("Server stand-in listening on http://127.0.0.1:" + s.port() + "/");
    }

    // ---- transport ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String route = null;
            for (String k : routes()) {
                if (path.equals("/" + k) || path.endsWith("/" + k)) {
                    route = k;
                }
            }
            // record/download/<uid>/<ticket>/<mraid>.pdf: a download address that ends in the file's name
            Matcher file = DOWNLOAD_PATH.matcher(path);
            if (route == null && file.find()) {
                route = DOWNLOAD;
            }
            if (cut.contains(route)) {
                return; // no answer: the connection closes as when the network drops
            }
            if (route == null) {
                send(ex, 404, "application/json; charset=utf-8", envelope(BAD, "无此接口", null));
                return;
            }
            Req r = parse(ex);
            if (file.find(0)) {
                r.params.put("uid", file.group(1));
                r.params.put("ticket", file.group(2));
                r.params.put("mraid", file.group(3));
            }
            r.base = "http://" + ex.getRequestHeaders().getFirst("Host")
                    + path.substring(0, path.length() - route.length());
            synchronized (store) {
                String status;
                byte[] answer;
                try {
                    if (route.equals(DOWNLOAD)) {
                        download(ex, r);
                        System.out.println("[stand-in] " + route + " -> file");
                        return;
                    }
                    if (withTicket.containsKey(route)) {
                        r.user = authorize(r);
                    }
                    Handler h = open.containsKey(route) ? open.get(route) : withTicket.get(route);
                    JsonElement data = h.handle(r);
                    status = OK;
                    answer = envelope(OK, r.msg, data);
                } catch (Fail f) {
                    status = f.status;
                    answer = envelope(f.status, f.getMessage(), null);
                }
                System.out.println("[stand-in] " + route + " -> " + status);
                send(ex, route.equals(DOWNLOAD) ? 404 : 200, "application/json; charset=utf-8", answer);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", envelope("500", "服务器错误", null));
        } finally {
            ex.close();
        }
    }

    private List<String> routes() {
        List<String> all = new ArrayList<>(open.keySet());
        all.addAll(withTicket.keySet());
        all.add(DOWNLOAD);
        return all;
    }

    private static byte[] envelope(String status, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        o.add("data", data == null ? new JsonPrimitive("") : data);
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query parameters, then the body: application/x-www-form-urlencoded (k=v&..) or multipart/form-data. */
    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            parseMultipart(body, type, r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The app joins k=v with & unencoded; %XX escapes (as in URL-encoded values) are decoded, '+' stays. */
    private static void parseForm(String s, Map<String, String> into) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(unescape(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : unescape(pair.substring(eq + 1)));
            }
        }
    }

    private static String unescape(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0
                    && Character.digit(in[i + 2], 16) >= 0) {
                out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private static void parseMultipart(byte[] body, String type, Req r) {
        Matcher m = BOUNDARY.matcher(type);
        String boundary;
        if (m.find()) {
            boundary = m.group(1);
        } else { // no boundary in the header: take the first line of the body
            int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            boundary = eol > 2 ? new String(body, 2, eol - 2, StandardCharsets.ISO_8859_1) : "";
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                return;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = NAME.matcher(head), file = FILENAME.matcher(head);
            if (name.find()) {
                if (file.find()) {
                    Part p = new Part();
                    p.filename = file.group(1);
                    p.bytes = content;
                    r.parts.put(name.group(1), p);
                } else {
                    r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- checks shared by the handlers ----

    private User authorize(Req r) throws Fail {
        User u = store.users.get(r.get("uid"));
        if (u == null) {
            throw new Fail(NO_USER, "用户不存在，请重新登录");
        }
        if (u.token == null || !u.token.equals(r.get("ticket"))) {
            throw new Fail(OTHER_DEVICE, "您的账号已在其他设备登录，请重新登录");
        }
        return u;
    }

    private static String mobile(String m) throws Fail {
        if (!m.matches(MOBILE)) {
            throw new Fail(BAD, "请输入正确的手机号码");
        }
        return m;
    }

    /** A phone number sent as the app's AESUtil makes it (AES/ECB/PKCS5Padding, Base64). */
    private static String decryptMobile(String value) throws Fail {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return mobile(new String(c.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Fail(BAD, "请输入正确的手机号码");
        }
    }

    private User registered(String mobile) throws Fail {
        User u = store.userByMobile(mobile(mobile));
        if (u == null) {
            throw new Fail(MOBILE_UNKNOWN, "该手机号码未注册");
        }
        return u;
    }

    private void notTaken(String mobile) throws Fail {
        if (store.userByMobile(mobile) != null) {
            throw new Fail(MOBILE_TAKEN, "该手机号码已注册");
        }
    }

    private void sendCode(Req r, String mobile, String purpose) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        store.codes.put(mobile, new String[]{purpose, code});
        System.out.println("SMS to " + mobile + ": " + code);
        r.msg = "验证码已发送";
    }

    private void checkCode(String mobile, String purpose, String code) throws Fail {
        String[] c = store.codes.get(mobile);
        if (c == null || !c[0].equals(purpose) || !c[1].equals(code)) {
            throw new Fail(WRONG_CODE, "验证码错误");
        }
    }

    /** An 18-digit ID number (17 digits and a digit or X) with a real, past birth date. */
    private static String cid(Req r) throws Fail {
        String cid = r.need("cid", "身份证号码").toUpperCase();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setLenient(false);
        try {
            if (cid.matches("\\d{17}[\\dX]") && !f.parse(cid.substring(6, 14)).after(new Date())) {
                return cid;
            }
        } catch (ParseException ignored) {
        }
        throw new Fail(BAD, "请输入正确的身份证号码");
    }

    private String uniqueCid(Req r, Relative rel) throws Fail {
        String cid = cid(r);
        for (Relative other : store.relativesOf(r.user.uid)) {
            if (other != rel && other.cid.equals(cid)) {
                throw new Fail(EXISTS, "该家人已存在");
            }
        }
        return cid;
    }

    /** The caller's family member named by riid. */
    private Relative relative(Req r) throws Fail {
        Relative rel = null;
        try {
            rel = store.relatives.get(Integer.parseInt(r.get("riid")));
        } catch (NumberFormatException ignored) {
        }
        if (rel == null || !rel.uid.equals(r.user.uid)) {
            throw new Fail(GONE, "该家人不存在");
        }
        return rel;
    }

    interface Edit {
        void apply(Relative rel) throws Fail, IOException;
    }

    /** Changes the caller's member named by riid and answers the member. */
    private JsonElement edit(Req r, Edit edit) throws Fail, IOException {
        Relative rel = relative(r);
        edit.apply(rel);
        return store.familyJson(rel);
    }

    private Part image(Req r) throws Fail {
        Part p = r.parts.get("image");
        if (p == null || p.bytes.length == 0) {
            throw new Fail(BAD, "请选择图片");
        }
        return p;
    }

    private User newUser(String mobile, String pwd) {
        User u = new User();
        u.uid = String.valueOf(store.next());
        u.mobile = mobile;
        u.pwd = pwd;
        u.nickname = "用户" + mobile.substring(mobile.length() - 4);
        u.token = Store.newKey();
        u.devicenum = "yb" + u.uid;
        store.users.put(u.uid, u);
        return u;
    }

    // ---- account ----

    private JsonElement registerCode(Req r) throws Fail {
        String m = decryptMobile(r.need("mobile", "手机号码"));
        notTaken(m);
        sendCode(r, m, "register");
        return null;
    }

    private JsonElement register(Req r) throws Fail {
        String m = mobile(r.get("mobile"));
        String code = r.need("identifycode", "验证码");
        String pwd = r.need("pwd", "密码");
        notTaken(m);
        checkCode(m, "register", code);
        store.codes.remove(m);
        r.msg = "注册成功";
        return store.userJson(newUser(m, pwd));
    }

    private JsonElement login(Req r) throws Fail {
        User u = registered(r.get("mobile"));
        if (!u.pwd.equalsIgnoreCase(r.get("pwd"))) {
            throw new Fail(WRONG_PWD, "密码错误");
        }
        u.token = Store.newKey(); // a new login ends the session on any other device
        r.msg = "登录成功";
        return store.userJson(u);
    }

    private JsonElement findPwdCode(Req r) throws Fail {
        String m = decryptMobile(r.need("mobile", "手机号码"));
        registered(m);
        sendCode(r, m, "findpwd");
        return null;
    }

    /** data "1": no real-name check needed (no ID number on file for the user himself), else "0". */
    private JsonElement validateMobile(Req r) throws Fail {
        User u = registered(r.get("mobile"));
        checkCode(u.mobile, "findpwd", r.need("identifycode", "验证码"));
        Relative self = store.selfOf(u.uid);
        return new JsonPrimitive(self == null ? "1" : "0");
    }

    private JsonElement validateRelative(Req r) throws Fail {
        User u = registered(r.get("mobile"));
        checkCode(u.mobile, "findpwd", r.need("identifycode", "验证码"));
        Relative self = store.selfOf(u.uid);
        if (self != null && !(self.realname.equals(r.get("realname")) && self.cid.equalsIgnoreCase(r.get("cid")))) {
            throw new Fail(BAD, "姓名或身份证号码与账号信息不符");
        }
        return null;
    }

    private JsonElement resetPwd(Req r) throws Fail {
        User u = registered(r.get("mobile"));
        checkCode(u.mobile, "findpwd", r.need("identifycode", "验证码"));
        u.pwd = r.need("newpwd", "新密码");
        u.token = null;
        store.codes.remove(u.mobile);
        r.msg = "密码已重置";
        return null;
    }

    private JsonElement logout(Req r) {
        r.user.token = null;
        return null;
    }

    private JsonElement modifyNickname(Req r) throws Fail {
        String nickname = r.need("nickname", "昵称");
        if (nickname.length() > 20) {
            throw new Fail(BAD, "昵称不能超过20个字符");
        }
        r.user.nickname = nickname;
        return null;
    }

    private JsonElement modifyPassword(Req r) throws Fail {
        if (!r.user.pwd.equalsIgnoreCase(r.get("pwd"))) {
            throw new Fail(WRONG_PWD, "原密码错误");
        }
        r.user.pwd = r.need("newpwd", "新密码");
        r.user.token = null; // the app logs in again
        return null;
    }

    private JsonElement modifyMobileCode(Req r) throws Fail {
        String m = decryptMobile(r.need("newmobile", "手机号码"));
        notTaken(m);
        sendCode(r, m, "modifymobile");
        return null;
    }

    private JsonElement modifyMobile(Req r) throws Fail {
        String m = mobile(r.get("newmobile"));
        String code = r.need("identifycode", "验证码");
        if (!r.user.pwd.equalsIgnoreCase(r.get("pwd"))) {
            throw new Fail(WRONG_PWD, "登录密码错误");
        }
        notTaken(m);
        checkCode(m, "modifymobile", code);
        store.codes.remove(m);
        Relative self = store.selfOf(r.user.uid);
        if (self != null && self.mobile.equals(r.user.mobile)) {
            self.mobile = m;
        }
        r.user.mobile = m;
        r.user.token = null; // the app logs in again
        return null;
    }

    private JsonElement uploadHeadshot(Req r) throws Fail, IOException {
        Part p = image(r);
        r.user.headshoturl = Store.fileUrl(r.base, store.saveFile(r.user.uid, 0, p.filename, p.bytes));
        Relative self = store.selfOf(r.user.uid);
        if (self != null) {
            self.headshoturl = r.user.headshoturl;
        }
        return new JsonPrimitive(r.user.headshoturl);
    }

    /** The requests posted to the base address as code=...&json={...}: app-type limit, error log. */
    private JsonElement codeRequest(Req r) throws Fail {
        JsonObject json;
        try {
            json = JsonParser.parseString(r.need("json", "json")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(BAD, "json有误");
        }
        switch (r.get("code")) {
            case "11017": {
                JsonElement limit = store.seed.getAsJsonObject("appconfig").get(json.get("AppType").getAsString());
                if (limit == null) {
                    throw new Fail(GONE, "无此应用类型");
                }
                JsonObject config = new JsonObject();
                config.add("ConfigValue", limit);
                JsonArray list = new JsonArray();
                list.add(config);
                JsonObject data = new JsonObject();
                data.add("ListAppConfig", list);
                return data;
            }
            case "16001":
                store.errorLogs.add(json.toString());
                System.out.println("Error log: " + json);
                return null;
            default:
                throw new Fail(BAD, "无此接口");
        }
    }

    private JsonElement feedback(Req r) throws Fail {
        String text = r.need("feedback", "反馈内容");
        r.user.feedback.add(text);
        System.out.println("Feedback from " + r.user.uid + ": " + text);
        r.msg = "感谢您的反馈";
        return null;
    }

    private JsonElement messages(Req r) {
        JsonArray list = new JsonArray();
        List<Message> mine = new ArrayList<>();
        for (Message m : store.messages.values()) {
            if (m.uid.equals(r.user.uid)) {
                mine.add(0, m);
            }
        }
        for (Message m : mine) {
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id);
            o.addProperty("uid", m.uid);
            o.addProperty("devicenum", m.devicenum);
            o.addProperty("msgcontent", m.content);
            o.addProperty("state", m.state);
            o.addProperty("sendtime", m.sendtime);
            o.addProperty("sendstate", m.sendstate);
            o.addProperty("createtime", m.createtime);
            list.add(o);
        }
        return list;
    }

    private JsonElement markRead(Req r) throws Fail {
        Message m = null;
        try {
            m = store.messages.get(Integer.parseInt(r.get("miid")));
        } catch (NumberFormatException ignored) {
        }
        if (m == null || !m.uid.equals(r.user.uid)) {
            throw new Fail(GONE, "该消息不存在");
        }
        m.state = "1";
        return null;
    }

    // ---- family ----

    private JsonElement addRelative(Req r) throws Fail {
        Relative rel = new Relative();
        rel.uid = r.user.uid;
        rel.realname = r.need("realname", "真实姓名");
        rel.relation = r.need("relation", "关系");
        // A relative may be added without an ID number (the app's add-person screen allows it).
        rel.cid = r.get("cid").isEmpty() && !rel.self() ? "" : uniqueCid(r, rel);
        if (rel.self() && store.selfOf(rel.uid) != null) {
            throw new Fail(EXISTS, "本人信息已存在");
        }
        if (rel.self()) {
            rel.mobile = r.user.mobile;
            rel.headshoturl = r.user.headshoturl;
        }
        rel.riid = store.next();
        rel.createtime = Store.now();
        store.relatives.put(rel.riid, rel);
        r.msg = "添加成功";
        return store.familyJson(rel);
    }

    /** data: the riid of the member deleted. */
    private JsonElement deleteRelative(Req r) throws Fail, IOException {
        Relative rel = relative(r);
        if (rel.self()) {
            throw new Fail(BAD, "不能删除本人");
        }
        store.deleteRelative(rel);
        return new JsonPrimitive(String.valueOf(rel.riid));
    }

    private JsonElement relativeHeadshot(Req r) throws Fail, IOException {
        Relative rel = relative(r);
        Part p = image(r);
        rel.headshoturl = Store.fileUrl(r.base, store.saveFile(r.user.uid, 0, p.filename, p.bytes));
        if (rel.self()) {
            r.user.headshoturl = rel.headshoturl;
        }
        return store.familyJson(rel);
    }

    private Card card(Req r, Relative rel) throws Fail {
        Card c = null;
        try {
            c = store.cards.get(Integer.parseInt(r.get("mcid")));
        } catch (NumberFormatException ignored) {
        }
        if (c == null || c.riid != rel.riid) {
            throw new Fail(GONE, "该就诊卡不存在");
        }
        return c;
    }

    private void saveCard(Req r, Relative rel, Card c) throws Fail {
        JsonObject h = store.hospital(r.get("hospitalcode"), null);
        if (h == null) {
            throw new Fail(BAD, "请选择医院");
        }
        String num = r.need("medicalnum", "就诊卡号");
        for (Card other : store.cardsOf(rel.riid)) {
            if (other != c && other.hospitalcode.equals(r.get("hospitalcode")) && other.medicalnum.equals(num)) {
                throw new Fail(EXISTS, "该就诊卡已添加");
            }
        }
        if (c.mcid == 0) {
            c.mcid = store.next();
            c.riid = rel.riid;
        }
        c.hospitalcode = h.get("hospitalcode").getAsString();
        c.hospitalname = h.get("hospitalname").getAsString();
        c.medicalnum = num;
        store.cards.put(c.mcid, c);
    }

    // ---- records ----

    private JsonElement configuration(Req r) {
        JsonObject data = new JsonObject();
        data.add("hospitalconfiglist", store.seed.getAsJsonArray("hospitals").deepCopy());
        JsonArray departments = new JsonArray();
        for (JsonElement d : store.seed.getAsJsonArray("departments")) {
            JsonObject o = new JsonObject();
            o.add("department", d);
            departments.add(o);
        }
        data.add("departmentlist", departments);
        JsonArray relatives = new JsonArray();
        for (Relative rel : store.relativesOf(r.user.uid)) {
            relatives.add(store.familyJson(rel));
        }
        data.add("relativelist", relatives);
        return data;
    }

    private JsonElement recordCode(Req r) throws Fail {
        String m = decryptMobile(r.need("mobile", "手机号码"));
        sendCode(r, m, "record");
        return null;
    }

    /**
     * Looks up the visits the hospital keeps for the member's ID number under the card number or
     * barcode sent; new ones become the member's records. data 1: something new was found, 0: none.
     */
    private JsonElement getRecord(Req r) throws Fail, IOException {
        Relative rel = relative(r);
        String code = r.get("hospitalcode");
        JsonObject h = code.isEmpty() || code.equals("0000")
                ? store.hospital(null, r.get("hospitalname")) : store.hospital(code, null);
        if (h == null) {
            throw new Fail(GONE, "未找到该医院");
        }
        String barcode = r.need("barcode", "就诊卡号或条码");
        String identifycode = r.need("identifycode", "验证码");
        // The user himself sends "0000" in place of a code.
        if (!(rel.self() && identifycode.equals("0000"))) {
            checkCode(r.get("mobile"), "record", identifycode);
        }
        String hospitalcode = h.get("hospitalcode").getAsString();
        int found = 0;
        JsonArray visits = store.seed.getAsJsonArray("visits");
        for (int i = 0; i < visits.size(); i++) {
            JsonObject v = visits.get(i).getAsJsonObject();
            String visit = "visit" + i;
            if (!v.get("hospitalcode").getAsString().equals(hospitalcode) || !v.get("cid").getAsString().equals(rel.cid)
                    || !(barcode.equals(text(v, "medicalnum")) || barcode.equals(text(v, "barcode")))) {
                continue;
            }
            boolean had = false;
            for (Record old : store.recordsOf(rel.riid)) {
                had |= visit.equals(old.visit);
            }
            if (had) {
                continue;
            }
            Record rec = newRecord(rel.riid, v.get("checktime").getAsString(), h.get("hospitalname").getAsString(),
                    v.get("departmentname").getAsString());
            rec.visit = visit;
            rec.pending = true;
            for (JsonElement file : v.getAsJsonArray("attachments")) {
                store.saveFile(r.user.uid, rec.id, file.getAsString(), Store.resource(file.getAsString()));
            }
            found++;
        }
        return new JsonPrimitive(found > 0 ? 1 : 0);
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString() : null;
    }

    private Record newRecord(int riid, String checktime, String hospitalname, String departmentname) {
        Record rec = new Record();
        rec.id = store.next();
        rec.riid = riid;
        rec.checktime = checktime;
        rec.hospitalname = hospitalname;
        rec.departmentname = departmentname;
        rec.createtime = Store.now();
        store.records.put(rec.id, rec);
        return rec;
    }

    /** The records record/getrecord found that were not handed out yet. */
    private JsonElement fetchedRecords(Req r) throws Fail {
        List<Record> fetched = new ArrayList<>();
        for (Record rec : store.recordsOf(relative(r).riid)) {
            if (rec.pending) {
                fetched.add(rec);
                rec.pending = false;
            }
        }
        return store.recordsJson(fetched, r.base);
    }

    private JsonElement deleteAttach(Req r) throws Fail, IOException {
        Relative rel = relative(r);
        StoredFile f = null;
        try {
            f = store.files.get(Integer.parseInt(r.get("mraid")));
        } catch (NumberFormatException ignored) {
        }
        Record rec = f == null ? null : store.records.get(f.recordId);
        if (rec == null || rec.riid != rel.riid) {
            throw new Fail(GONE, "该附件已删除");
        }
        store.deleteFile(f);
        if (store.attachmentsOf(rec.id).isEmpty()) {
            store.records.remove(rec.id);
        }
        r.msg = "删除成功";
        return null;
    }

    /** One photo of a visit: photos with the same date, hospital and department make one record. data: its id. */
    private JsonElement upload(Req r) throws Fail, IOException {
        Relative rel = relative(r);
        String hospitalname = r.need("hospitalname", "医院名称");
        String department = r.get("department");
        String checktime = r.need("checktime", "就诊日期");
        Part p = image(r);
        Record rec = null;
        for (Record old : store.recordsOf(rel.riid)) {
            if (old.checktime.equals(checktime) && old.hospitalname.equals(hospitalname)
                    && old.departmentname.equals(department)) {
                rec = old;
            }
        }
        if (rec == null) {
            rec = newRecord(rel.riid, checktime, hospitalname, department);
        }
        store.saveFile(r.user.uid, rec.id, p.filename, p.bytes);
        return new JsonPrimitive(String.valueOf(rec.id));
    }

    /**
     * GET record/download?mraid=.. (or id=..) with the owner's uid + ticket, or with the key of the
     * address the server handed out; or GET record/download/<uid>/<ticket>/<mraid>.pdf, the address
     * the app's PDF auto-download names its files by. Honours "Range: bytes=n-".
     */
    private void download(HttpExchange ex, Req r) throws Fail, IOException {
        String id = r.get("mraid").isEmpty() ? r.get("id") : r.get("mraid");
        StoredFile f = null;
        try {
            f = store.files.get(Integer.parseInt(id));
        } catch (NumberFormatException ignored) {
        }
        if (f == null) {
            throw new Fail(GONE, "文件不存在");
        }
        if (!f.key.equals(r.get("key")) && !authorize(r).uid.equals(f.uid)) {
            throw new Fail(GONE, "文件不存在");
        }
        byte[] bytes = Files.readAllBytes(f.path);
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) {
            from = (int) Math.min(Long.parseLong(range.substring(6, range.length() - 1)), bytes.length);
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        String name = f.name.toLowerCase();
        String type = f.pdf() ? "application/pdf" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(range != null && from > 0 ? 206 : 200, bytes.length - from == 0 ? -1 : bytes.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes, from, bytes.length - from);
        }
    }

    // ---- booking with a doctor ----

    /** Test fixture: a family member of the user, as relative/add makes one. Returns its riid. */
    public int addPatient(String uid, String realname, String relation, String cid) {
        synchronized (store) {
            Relative rel = new Relative();
            rel.uid = uid;
            rel.realname = realname;
            rel.relation = relation;
            rel.cid = cid;
            rel.riid = store.next();
            rel.createtime = Store.now();
            store.relatives.put(rel.riid, rel);
            return rel.riid;
        }
    }

    /** Test fixture: books the member the doctor's first time slot with a place left. Returns the reghistoryid. */
    public String book(String uid, int riid, long doctorId) {
        synchronized (store) {
            try {
                JsonObject d = doctor(String.valueOf(doctorId));
                for (JsonElement s : d.getAsJsonArray("schedule")) {
                    String regdate = day(s.getAsJsonObject().get("day").getAsInt());
                    for (JsonElement slot : slots(d, regdate, s.getAsJsonObject().get("period").getAsString())) {
                        JsonObject o = slot.getAsJsonObject();
                        if (o.get("remaincount").getAsInt() > 0) {
                            return String.valueOf(reserve(store.users.get(uid), store.relatives.get(riid), d, regdate,
                                    o.get("period").getAsString(), o.get("timerange").getAsString(), "").reghistoryid);
                        }
                    }
                }
            } catch (Fail f) {
                throw new IllegalArgumentException(f.getMessage());
            }
            throw new IllegalArgumentException("no place left with doctor " + doctorId);
        }
    }

    private JsonObject doctor(String doctorid) throws Fail {
        for (JsonElement e : store.seed.getAsJsonObject("registration").getAsJsonArray("doctors")) {
            if (e.getAsJsonObject().get("doctorid").getAsString().equals(doctorid)) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(GONE, "该医生不存在");
    }

    /** A hospital's booking rules, by hospitalid or (id null) by hospitalcode. */
    private JsonObject regHospital(String id, String code) throws Fail {
        for (JsonElement e : store.seed.getAsJsonObject("registration").getAsJsonArray("hospitals")) {
            JsonObject h = e.getAsJsonObject();
            if (id != null ? h.get("hospitalid").getAsString().equals(id) : h.get("hospitalcode").getAsString().equals(code)) {
                return h;
            }
        }
        throw new Fail(GONE, "该医院暂未开通预约挂号");
    }

    private String hospitalName(JsonObject doctor) throws Fail {
        String code = regHospital(doctor.get("hospitalid").getAsString(), null).get("hospitalcode").getAsString();
        return store.hospital(code, null).get("hospitalname").getAsString();
    }

    /** The date that many days from today, yyyy-MM-dd. */
    private static String day(int days) {
        // The offset adds whole 86400000 ms days to the current instant and formats the result in
        // the JVM's default time zone. A schedule's "day" therefore names a different calendar
        // date once the clock passes midnight.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** The doctor's time slots on a day, of one period ("1" morning, "2" afternoon) or ("") of both, with the places left. */
    private JsonArray slots(JsonObject d, String regdate, String period) {
        JsonArray list = new JsonArray();
        for (JsonElement e : d.getAsJsonArray("schedule")) {
            JsonObject s = e.getAsJsonObject();
            String p = s.get("period").getAsString();
            if (!day(s.get("day").getAsInt()).equals(regdate) || !(period.isEmpty() || period.equals(p))) {
                continue;
            }
            for (JsonElement slot : s.getAsJsonArray("slots")) {
                String range = slot.getAsJsonArray().get(0).getAsString();
                Integer taken = booking.taken.get(Booking.slotKey(d.get("doctorid").getAsString(), regdate, p, range));
                JsonObject o = new JsonObject();
                o.addProperty("period", Integer.parseInt(p));
                o.addProperty("remaincount", slot.getAsJsonArray().get(1).getAsInt() - (taken == null ? 0 : taken));
                o.addProperty("timerange", range);
                list.add(o);
            }
        }
        return list;
    }

    /** Reviews of the doctor, newest first. */
    private JsonArray reviews(JsonObject d) {
        JsonArray list = new JsonArray();
        for (JsonObject o : booking.reviewsOf(d.get("doctorid").getAsString())) {
            list.add(o);
        }
        list.addAll(d.getAsJsonArray("reviews").deepCopy());
        return list;
    }

    /** Follows, bookings and reviews of the doctor: the seed's counts plus what happened here. */
    private void counts(JsonObject d, JsonObject into) {
        String id = d.get("doctorid").getAsString();
        into.addProperty("countofcollection", d.get("countofcollection").getAsInt() + booking.followersOf(id).size());
        into.addProperty("countofreghistory", d.get("countofreghistory").getAsInt() + booking.reservationsOf(id));
        into.addProperty("countofreview", reviews(d).size());
    }

    private JsonElement doctorDetail(Req r) throws Fail {
        JsonObject d = doctor(r.get("doctorid"));
        JsonObject o = new JsonObject();
        for (String k : new String[]{"doctorname", "doctorrank", "doctorspecialty", "doctorintro", "doctorphoto",
                "departmentname", "registerfee", "clinicfee", "expertfee", "isexpert", "hospitalid", "treatmentnotice"}) {
            o.add(k, d.get(k));
        }
        o.addProperty("hospitalname", hospitalName(d));
        o.add("hospitalnotice", regHospital(d.get("hospitalid").getAsString(), null).get("hospitalnotice"));
        o.addProperty("iscollected", booking.followersOf(d.get("doctorid").getAsString()).contains(r.user.uid) ? 1 : 0);
        counts(d, o);
        o.add("reviewlist", reviews(d));
        JsonArray schedule = new JsonArray();
        for (JsonElement e : d.getAsJsonArray("schedule")) {
            JsonObject s = new JsonObject();
            s.addProperty("regdate", day(e.getAsJsonObject().get("day").getAsInt()));
            s.add("period", e.getAsJsonObject().get("period"));
            schedule.add(s);
        }
        o.add("schedulelist", schedule);
        return o;
    }

    /** Follows the doctor, or stops following him. data: {iscollected}. */
    private JsonElement collectDoctor(Req r) throws Fail {
        java.util.Set<String> followers = booking.followersOf(doctor(r.get("doctorid")).get("doctorid").getAsString());
        boolean followed = followers.add(r.user.uid);
        if (!followed) {
            followers.remove(r.user.uid);
        }
        r.msg = followed ? "关注成功" : "已取消关注";
        JsonObject o = new JsonObject();
        o.addProperty("iscollected", followed ? 1 : 0);
        return o;
    }

    private JsonElement doctorTimeSlots(Req r) throws Fail {
        JsonObject d = doctor(r.get("doctorid"));
        booking.lastListed.put(r.user.uid, d.get("doctorid").getAsString());
        return slots(d, r.need("regdate", "就诊日期").replace('/', '-'), r.get("period"));
    }

    private JsonElement hospitalConfig(Req r) throws Fail {
        JsonObject h = regHospital(null, r.get("hospitalcode"));
        JsonObject o = new JsonObject();
        for (String k : new String[]{"bsNeedVerifHis", "bsNeedCid", "bsNeedMedicalCard", "bsMaxMedicalCardNum", "bsCheckreportIntro"}) {
            o.add(k, h.get(k));
        }
        return o;
    }

    /** The doctor's time slots on a day (both periods); he must work at the hospital, and in the department unless it is 0. */
    private JsonElement orderTime(Req r) throws Fail {
        JsonObject d = doctor(r.get("doctorid"));
        String department = r.get("departmentid");
        if (!d.get("hospitalid").equals(regHospital(r.get("hospitalid"), null).get("hospitalid"))
                || !(department.isEmpty() || department.equals("0") || department.equals(d.get("departmentid").getAsString()))) {
            throw new Fail(GONE, "该医生不在此出诊");
        }
        booking.lastListed.put(r.user.uid, d.get("doctorid").getAsString());
        return slots(d, r.need("regdate", "就诊日期").replace('/', '-'), "");
    }

    /**
     * Asks the hospital (its records: the seed's visits) for the visit cards of an ID number: the
     * cards found become cards of the user's member with that ID number and name. data: the member.
     */
    private JsonElement searchCard(Req r) throws Fail {
        String code = regHospital(null, r.get("hospitalcode")).get("hospitalcode").getAsString();
        String cid = r.need("cid", "身份证号码");
        Relative rel = null;
        for (Relative m : store.relativesOf(r.user.uid)) {
            if (m.cid.equalsIgnoreCase(cid) && m.realname.equals(r.get("realname"))) {
                rel = m;
            }
        }
        if (rel == null) {
            throw new Fail(GONE, "未找到该就诊人");
        }
        for (JsonElement e : store.seed.getAsJsonArray("visits")) {
            JsonObject v = e.getAsJsonObject();
            String num = text(v, "medicalnum");
            if (num != null && v.get("hospitalcode").getAsString().equals(code) && v.get("cid").getAsString().equalsIgnoreCase(cid)
                    && !hasCard(rel, code, num)) {
                Card c = new Card();
                c.mcid = store.next();
                c.riid = rel.riid;
                c.hospitalcode = code;
                c.hospitalname = store.hospital(code, null).get("hospitalname").getAsString();
                c.medicalnum = num;
                store.cards.put(c.mcid, c);
            }
        }
        return store.familyJson(rel);
    }

    private boolean hasCard(Relative rel, String hospitalcode, String medicalnum) {
        for (Card c : store.cardsOf(rel.riid)) {
            if (c.hospitalcode.equals(hospitalcode) && c.medicalnum.equals(medicalnum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Books the member a place in a time slot of the doctor whose slots the user listed last (the
     * app sends hospital, date, period flag and time range, no doctor). The hospital's rules say
     * whether the ID number and a visit card are needed. data: {status "1", reserveid, password}.
     */
    private JsonElement confirmReserve(Req r) throws Fail {
        Relative rel = relative(r);
        JsonObject h = regHospital(r.get("hospitalid"), null);
        String doctorid = booking.lastListed.get(r.user.uid);
        JsonObject d = doctorid == null ? null : doctor(doctorid);
        if (d == null || !d.get("hospitalid").equals(h.get("hospitalid"))) {
            throw new Fail(BAD, "请先选择预约时段");
        }
        if (h.get("bsNeedCid").getAsInt() == 1 && !cid(r).equalsIgnoreCase(rel.cid)) {
            throw new Fail(BAD, "身份证号码与就诊人不符");
        }
        String num = r.get("medicalnum");
        if (num.isEmpty() && h.get("bsNeedMedicalCard").getAsInt() == 1) {
            throw new Fail(BAD, "请选择就诊卡");
        }
        if (!num.isEmpty() && !hasCard(rel, h.get("hospitalcode").getAsString(), num)) {
            throw new Fail(GONE, "该就诊卡不存在");
        }
        Booking.Reservation res = reserve(r.user, rel, d, r.need("regdate", "就诊日期").replace('/', '-'),
                r.need("timeflag", "就诊时段"), r.get("regtime"), num);
        r.msg = "预约成功";
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.addProperty("reserveid", res.reserveid);
        o.addProperty("password", res.password);
        return o;
    }

    private Booking.Reservation reserve(User u, Relative rel, JsonObject d, String regdate, String period, String timerange,
                                String medicalnum) throws Fail {
        JsonObject slot = null;
        for (JsonElement e : slots(d, regdate, period)) {
            if (e.getAsJsonObject().get("timerange").getAsString().equals(timerange)) {
                slot = e.getAsJsonObject();
            }
        }
        if (slot == null) {
            throw new Fail(GONE, "该时段不可预约");
        }
        if (slot.get("remaincount").getAsInt() <= 0) {
            throw new Fail(BAD, "该时段已约满");
        }
        Booking.Reservation res = new Booking.Reservation();
        res.doctorid = d.get("doctorid").getAsString();
        booking.taken.merge(Booking.slotKey(res.doctorid, regdate, period, timerange), 1, Integer::sum);
        res.reghistoryid = store.next();
        res.uid = u.uid;
        res.riid = rel.riid;
        res.realname = rel.realname;
        res.hospitalid = d.get("hospitalid").getAsString();
        res.regdate = regdate;
        res.period = period;
        res.timerange = timerange;
        res.medicalnum = medicalnum;
        res.reserveid = regdate.replace("-", "") + res.reghistoryid;
        res.password = String.format("%06d", RANDOM.nextInt(1000000));
        res.createtime = Store.now();
        booking.reservations.put(res.reghistoryid, res);
        return res;
    }

    /** The user's reservations, newest first; one page of pagesize when pageindex (from 1) is sent. */
    private JsonElement myRegister(Req r) throws Fail {
        List<Booking.Reservation> mine = new ArrayList<>();
        for (Booking.Reservation res : booking.reservations.values()) {
            if (res.uid.equals(r.user.uid)) {
                mine.add(0, res);
            }
        }
        int from = 0, to = mine.size();
        if (!r.get("pageindex").isEmpty()) {
            try {
                int size = Integer.parseInt(r.get("pagesize"));
                from = Math.min(Math.max(Integer.parseInt(r.get("pageindex")) - 1, 0) * size, to);
                to = Math.min(from + size, to);
            } catch (NumberFormatException e) {
                throw new Fail(BAD, "分页参数有误");
            }
        }
        JsonArray list = new JsonArray();
        for (Booking.Reservation res : mine.subList(from, to)) {
            JsonObject d = doctor(res.doctorid);
            JsonObject o = new JsonObject();
            o.addProperty("reghistoryid", String.valueOf(res.reghistoryid));
            o.addProperty("doctorid", res.doctorid);
            o.addProperty("reserveid", res.reserveid);
            o.addProperty("hospitalid", res.hospitalid);
            o.addProperty("password", res.password);
            o.addProperty("status", res.status);
            o.addProperty("hospitalname", hospitalName(d));
            for (String k : new String[]{"departmentname", "doctorname", "doctorphoto", "doctorrank", "doctorspecialty", "treatmentnotice"}) {
                o.add(k, d.get(k));
            }
            o.addProperty("realname", res.realname);
            o.addProperty("regdate", res.regdate);
            o.addProperty("regtime", (res.period.equals("1") ? "上午 " : "下午 ") + res.timerange);
            o.addProperty("isreviewed", res.isreviewed);
            o.addProperty("isexpert", d.get("isexpert").getAsInt() == 1 ? "专家门诊" : "普通门诊");
            counts(d, o);
            list.add(o);
        }
        return list;
    }

    /** Reviews one of the user's visits, once: star 1-5 and a remark; isanonymity 1 hides the name but its first character. */
    private JsonElement addComment(Req r) throws Fail {
        Booking.Reservation res = null;
        try {
            res = booking.reservations.get(Integer.parseInt(r.get("reghistoryid")));
        } catch (NumberFormatException ignored) {
        }
        if (res == null || !res.uid.equals(r.user.uid)) {
            throw new Fail(GONE, "该挂号记录不存在");
        }
        if (res.isreviewed == 1) {
            throw new Fail(EXISTS, "该次就诊已评价");
        }
        int star = r.get("star").matches("[1-5]") ? Integer.parseInt(r.get("star")) : 0;
        if (star == 0) {
            throw new Fail(BAD, "请选择评价等级");
        }
        JsonObject review = new JsonObject();
        review.addProperty("realname", r.get("isanonymity").equals("1") ? res.realname.charAt(0) + "**" : res.realname);
        review.addProperty("star", star);
        review.addProperty("remark", r.need("remark", "评价内容"));
        review.addProperty("createtime", Store.now());
        booking.reviewsOf(res.doctorid).add(0, review);
        res.isreviewed = 1;
        r.msg = "评价成功";
        return null;
    }

    // ---- bind a third-party account ----

    /** The account a third-party openId was bound to: {mobile, referral code}, or null. */
    public String[] binding(String openId) {
        synchronized (store) {
            String[] b = store.bindings.get(openId);
            return b == null ? null : new String[]{store.users.get(b[0]).mobile, b[1]};
        }
    }

    /** A code to the phone a third-party account is to be bound to, registered or not. */
    private JsonElement bindCode(Req r) throws Fail {
        sendCode(r, decryptMobile(r.need("mobile", "手机号码")), "bind");
        return null;
    }

    /** Checks the code; data "true": the phone is registered (bind with its password), "false": a new account. */
    private JsonElement checkBindCode(Req r) throws Fail {
        String m = mobile(r.get("mobile"));
        checkCode(m, "bind", r.need("identifycode", "验证码"));
        store.codes.get(m)[0] = "bindchecked";
        return new JsonPrimitive(store.userByMobile(m) != null ? "true" : "false");
    }

    /**
     * Binds openid to the phone whose code was checked: a registered phone logs in with its password,
     * a new one is registered with it (and keeps the referral code). Answers the user.
     */
    private JsonElement bindAccount(Req r) throws Fail {
        String openId = r.need("openid", "第三方账号");
        String m = mobile(r.get("mobile"));
        String pwd = r.need("pwd", "密码");
        String[] c = store.codes.get(m);
        if (c == null || !c[0].equals("bindchecked")) {
            throw new Fail(WRONG_CODE, "请先验证手机号码");
        }
        User u = store.userByMobile(m);
        if (u == null) {
            u = newUser(m, pwd);
            r.msg = "注册成功";
        } else if (!u.pwd.equalsIgnoreCase(pwd)) {
            throw new Fail(WRONG_PWD, "密码错误");
        } else {
            u.token = Store.newKey(); // a new login ends the session on any other device
            r.msg = "登录成功";
        }
        store.codes.remove(m);
        store.bindings.put(openId, new String[]{u.uid, r.get("recommendcode")});
        System.out.println("Bound " + openId + " to " + m + " (referral code: " + r.get("recommendcode") + ")");
        return store.userJson(u);
    }

    // ---- cities, customer hospitals, check reports, printing ----

    private static JsonObject cityJson(JsonObject c) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "pinyin", "iscustomer", "isreghospitalstate"}) {
            o.add(k, c.get(k));
        }
        return o;
    }

    /** data {hotcitylist, allcustomercitylist}: the hot cities and every city with customer hospitals. */
    private JsonElement cityList(Req r) {
        JsonArray hot = new JsonArray(), all = new JsonArray();
        for (JsonElement e : store.seed.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("iscustomer").getAsInt() == 1) {
                all.add(cityJson(c));
                if (c.get("hot").getAsBoolean()) {
                    hot.add(cityJson(c));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("hotcitylist", hot);
        data.add("allcustomercitylist", all);
        return data;
    }

    /** The customer hospitals of the city sent as cityid. */
    private List<JsonObject> cityHospitalList(Req r) throws Fail {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.seed.getAsJsonArray("cities")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(r.get("cityid"))) {
                for (JsonElement h : store.seed.getAsJsonArray("customerhospitals")) {
                    if (h.getAsJsonObject().get("cityId").getAsString().equals(r.get("cityid"))) {
                        list.add(h.getAsJsonObject());
                    }
                }
                return list;
            }
        }
        throw new Fail(GONE, "请选择城市");
    }

    /** The customer hospital with this code (or id), or a refusal. */
    private JsonObject customerHospital(String key, String value) throws Fail {
        for (JsonElement e : store.seed.getAsJsonArray("customerhospitals")) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(GONE, "未找到该医院");
    }

    /** A customer hospital in the app's Hospital field names, without the server's own keys. */
    private static JsonObject hospitalJson(JsonObject h) {
        JsonObject o = h.deepCopy();
        o.remove("intro");
        o.remove("departments");
        return o;
    }

    /**
     * data {nearhospital, lasthospital}: every customer hospital of the city, nearest to the sent
     * latitude/longitude first (by level when no position is sent), with its distance in metres;
     * and the ones of the city whose reports the user looked up, the last first.
     */
    private JsonElement customerHospitals(Req r) throws Fail {
        List<JsonObject> list = cityHospitalList(r);
        double lat = number(r.get("latitude")), lng = number(r.get("longitude"));
        boolean located = lat != 0 || lng != 0;
        list.sort((a, b) -> located ? Double.compare(distance(a, lat, lng), distance(b, lat, lng))
                : b.get("level").getAsInt() - a.get("level").getAsInt());
        JsonArray near = new JsonArray(), last = new JsonArray();
        for (JsonObject h : list) {
            JsonObject o = hospitalJson(h);
            if (located) {
                o.addProperty("distance", Math.round(distance(h, lat, lng)));
            }
            near.add(o);
        }
        for (String code : r.user.usedHospitals) {
            for (JsonObject h : list) {
                if (h.get("code").getAsString().equals(code)) {
                    last.add(hospitalJson(h));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("nearhospital", near);
        data.add("lasthospital", last);
        return data;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double distance(JsonObject h, double lat, double lng) {
        double dLat = Math.toRadians(h.get("latitude").getAsDouble() - lat);
        double dLng = Math.toRadians(h.get("longitude").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
        // The distance uses a flat approximation: the latitude difference and the longitude
        // difference scaled by cos(latitude), in radians, times a 6371000 m radius. It is not a
        // great-circle formula, which is close enough for sorting hospitals within one city.
        return 6371000 * Math.sqrt(dLat * dLat + dLng * dLng);
    }

    /** data: the city's customer hospitals as a list of {id, name, iscustomer, isreghospitalstate, ...}. */
    private JsonElement cityHospitals(Req r) throws Fail {
        JsonArray data = new JsonArray();
        for (JsonObject h : cityHospitalList(r)) {
            JsonObject o = hospitalJson(h);
            o.addProperty("iscustomer", 1);
            o.addProperty("isreghospitalstate", 0);
            data.add(o);
        }
        return data;
    }

    /** data: [{department}] of the hospital sent as hid. */
    private JsonElement departments(Req r) throws Fail {
        JsonArray data = new JsonArray();
        for (JsonElement d : customerHospital("id", r.get("hid")).getAsJsonArray("departments")) {
            JsonObject o = new JsonObject();
            o.add("department", d);
            data.add(o);
        }
        return data;
    }

    /** data {bsMaxMedicalCardNum, bsCheckreportIntro} of the hospital sent as hospitalcode. */
    private JsonElement checkReportIntro(Req r) throws Fail {
        JsonObject h = customerHospital("code", r.get("hospitalcode"));
        JsonObject data = new JsonObject();
        data.add("bsMaxMedicalCardNum", h.get("bsmedicalcardnum"));
        data.add("bsCheckreportIntro", h.get("intro"));
        return data;
    }

    /** The hospital of the request (hospitalcode), remembered as the one the user used last. */
    private JsonObject usedHospital(Req r) throws Fail {
        JsonObject h = customerHospital("code", r.need("hospitalcode", "医院"));
        r.user.usedHospitals.remove(r.get("hospitalcode"));
        r.user.usedHospitals.add(0, r.get("hospitalcode"));
        return h;
    }

    /** The member's record of seed check report (or visit) i, made (with its files) the first time. */
    private Record reportRecord(Req r, Relative rel, JsonObject h, String list, int i, boolean pending) throws IOException {
        String visit = (list.equals("visits") ? "visit" : "report") + i;
        for (Record old : store.recordsOf(rel.riid)) {
            if (visit.equals(old.visit)) {
                return old;
            }
        }
        JsonObject v = store.seed.getAsJsonArray(list).get(i).getAsJsonObject();
        Record rec = newRecord(rel.riid, v.get("checktime").getAsString(), h.get("name").getAsString(),
                v.get("departmentname").getAsString());
        rec.visit = visit;
        rec.pending = pending;
        for (JsonElement file : v.getAsJsonArray("attachments")) {
            store.saveFile(r.user.uid, rec.id, file.getAsString(), Store.resource(file.getAsString()));
        }
        return rec;
    }

    /**
     * The check reports the hospital links to the member's ID number (riid, hospitalcode), the
     * newest first, page pageindex (from 1) of pagesize; history: the older ones kept in its HIS.
     * data: Record JSON with id (report id), type "1" (check report) and uploadtype "1" (from the hospital).
     */
    private JsonElement reports(Req r, boolean history) throws Fail, IOException {
        Relative rel = relative(r);
        JsonObject h = usedHospital(r);
        List<Record> list = new ArrayList<>();
        JsonArray reports = store.seed.getAsJsonArray("checkreports");
        for (int i = 0; i < reports.size(); i++) {
            JsonObject v = reports.get(i).getAsJsonObject();
            if (v.get("hospitalcode").getAsString().equals(h.get("code").getAsString()) && v.get("cid").getAsString().equals(rel.cid)
                    && v.get("linked").getAsBoolean() && v.get("history").getAsBoolean() == history) {
                list.add(reportRecord(r, rel, h, "checkreports", i, false));
            }
        }
        list.sort((a, b) -> b.checktime.compareTo(a.checktime));
        int size = (int) Math.max(1, number(r.get("pagesize")));
        int from = (int) Math.max(0, number(r.get("pageindex")) - 1) * size;
        JsonArray data = store.recordsJson(list.subList(Math.min(from, list.size()), Math.min(from + size, list.size())), r.base);
        for (JsonElement o : data) {
            o.getAsJsonObject().addProperty("type", "1");
            o.getAsJsonObject().addProperty("uploadtype", "1");
        }
        return data;
    }

    /**
     * Finds the hospital's check reports for the member (riid, hospitalcode) by one of: medicalnum
     * (visit card), mobile with identifycode (SMS code of record/getverificationcode), cid (the
     * member's ID number: all of them), checknum or barcode; with codetype 2 (a scanned visit-record
     * code) the barcode finds the hospital's visits instead. New ones become the member's records,
     * handed out by record/updatefamilyrecord. data 1: something new was found, 0: none.
     */
    private JsonElement queryReports(Req r) throws Fail, IOException {
        Relative rel = relative(r);
        JsonObject h = usedHospital(r);
        String key = null;
        for (String k : new String[]{"medicalnum", "mobile", "cid", "checknum", "barcode"}) {
            if (key == null && !r.get(k).isEmpty()) {
                key = k;
            }
        }
        if (key == null) {
            throw new Fail(BAD, "请输入查询信息");
        }
        if (key.equals("mobile")) {
            checkCode(r.get("mobile"), "record", r.need("identifycode", "验证码"));
        }
        if (key.equals("cid") && !r.get("cid").equalsIgnoreCase(rel.cid)) {
            throw new Fail(BAD, "身份证号码与就诊人不符");
        }
        int found = 0;
        String list = r.get("codetype").equals("2") ? "visits" : "checkreports";
        JsonArray reports = store.seed.getAsJsonArray(list);
        for (int i = 0; i < reports.size(); i++) {
            JsonObject v = reports.get(i).getAsJsonObject();
            if (!v.get("hospitalcode").getAsString().equals(h.get("code").getAsString()) || !v.get("cid").getAsString().equals(rel.cid)
                    || !(key.equals("cid") || r.get(key).equals(text(v, key)))) {
                continue;
            }
            int before = store.records.size();
            reportRecord(r, rel, h, list, i, true);
            found += store.records.size() - before;
        }
        return new JsonPrimitive(found > 0 ? 1 : 0);
    }

    /**
     * The print codes of the member's reports at the hospital (riid, hospitalcode) for its
     * self-service printers: data [{type "0" barcode / "1" QR code, imagepath}], PNG images drawn
     * here and served by record/download with a key.
     */
    private JsonElement printCodes(Req r) throws Fail, IOException {
        Relative rel = relative(r);
        JsonObject h = customerHospital("code", r.need("hospitalcode", "医院"));
        String printing = h.get("isprint").getAsString();
        if (printing.equals("0")) {
            throw new Fail(BAD, h.get("name").getAsString() + "暂不支持自助打印报告");
        }
        String code = h.get("code").getAsString() + String.format("%08d", rel.riid);
        JsonArray data = new JsonArray();
        data.add(printCode(r, "0", "barcode.png", CodeImage.barcode(code)));
        if (printing.equals("1")) {
            data.add(printCode(r, "1", "qrcode.png", CodeImage.matrix(code)));
        }
        return data;
    }

    private JsonObject printCode(Req r, String type, String name, byte[] png) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("imagepath", Store.fileUrl(r.base, store.saveFile(r.user.uid, 0, name, png)));
        return o;
    }
}
