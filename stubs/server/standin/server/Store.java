package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the server stand-in holds: accounts, family members, visit cards, visit records with their
 * files, head shots, push messages and the last SMS code per phone; plus the seed (hospitals,
 * departments, the visits each hospital keeps) read from seed.json beside this class.
 */
final class Store {
    /** Relation text of the user himself (the app's R.string.family_self). */
    static final String SELF = "本人";
    /** Where uploaded and fetched files are kept. */
    static final Path FILES = Paths.get("target", "standin-files");

    static final class User {
        String uid, mobile, pwd, nickname, headshoturl = "", token, devicenum;
        final List<String> feedback = new ArrayList<>();
        /** Codes of the customer hospitals whose check reports the user looked up, the last first. */
        final List<String> usedHospitals = new ArrayList<>();
    }

    static final class Relative {
        int riid;
        String uid, realname, relation, cid, mobile = "", insuranceid = "", headshoturl = "", createtime;

        boolean self() {
            return SELF.equals(relation);
        }
    }

    static final class Card {
        int mcid, riid;
        String medicalnum, hospitalname, hospitalcode;
    }

    static final class Record {
        int id, riid;
        String checktime, hospitalname, departmentname, createtime;
        /** Seed visit it was fetched from, or null for an upload. */
        String visit;
        /** Fetched by record/getrecord and not yet handed out by record/updatefamilyrecord. */
        boolean pending;
    }

    /** A stored file: a record attachment (recordId > 0) or a head shot. */
    static final class StoredFile {
        int id, recordId;
        String uid, key, name, createtime;
        Path path;
        long size;

        boolean pdf() {
            return name.toLowerCase().endsWith(".pdf");
        }
    }

    static final class Message {
        int id;
        String uid, devicenum, content, state = "0", sendtime, sendstate = "1", createtime;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Relative> relatives = new LinkedHashMap<>();
    final Map<Integer, Card> cards = new LinkedHashMap<>();
    final Map<Integer, Record> records = new LinkedHashMap<>();
    final Map<Integer, StoredFile> files = new LinkedHashMap<>();
    final Map<Integer, Message> messages = new LinkedHashMap<>();
    /** Error logs posted by the app (code 16001). */
    final List<String> errorLogs = new ArrayList<>();
    /** phone -> {purpose, code} of the last SMS code sent to it. */
    final Map<String, String[]> codes = new HashMap<>();
    /** third-party openId -> {uid, referral code} of the account it is bound to. */
    final Map<String, String[]> bindings = new HashMap<>();
    final JsonObject seed = JsonParser.parseString(new String(resource("seed.json"), StandardCharsets.UTF_8))
            .getAsJsonObject();
    private int seq;

    Store() {
        clear();
    }

    /** Drops everything held (and the files written) and goes back to the seed. */
    void clear() {
        for (StoredFile f : files.values()) {
            try {
                Files.deleteIfExists(f.path);
            } catch (IOException ignored) {
            }
        }
        users.clear();
        relatives.clear();
        cards.clear();
        records.clear();
        files.clear();
        messages.clear();
        errorLogs.clear();
        codes.clear();
        bindings.clear();
        seq = 1000;
    }

    int next() {
        return ++seq;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A file beside this class, from the class path or else from the source tree. */
    static byte[] resource(String name) {
        try (InputStream in = Store.class.getResourceAsStream(name)) {
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
            return Files.readAllBytes(Paths.get("stubs", "server", "standin", "server", name));
        } catch (IOException e) {
            throw new IllegalStateException("server stand-in: cannot read " + name, e);
        }
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    List<Relative> relativesOf(String uid) {
        List<Relative> list = new ArrayList<>();
        for (Relative r : relatives.values()) {
            if (r.uid.equals(uid)) {
                list.add(r);
            }
        }
        return list;
    }

    Relative selfOf(String uid) {
        for (Relative r : relativesOf(uid)) {
            if (r.self()) {
                return r;
            }
        }
        return null;
    }

    List<Card> cardsOf(int riid) {
        List<Card> list = new ArrayList<>();
        for (Card c : cards.values()) {
            if (c.riid == riid) {
                list.add(c);
            }
        }
        return list;
    }

    List<StoredFile> attachmentsOf(int recordId) {
        List<StoredFile> list = new ArrayList<>();
        for (StoredFile f : files.values()) {
            if (f.recordId == recordId) {
                list.add(f);
            }
        }
        return list;
    }

    /** The relative's records, newest visit first. */
    List<Record> recordsOf(int riid) {
        List<Record> list = new ArrayList<>();
        for (Record r : records.values()) {
            if (r.riid == riid) {
                list.add(r);
            }
        }
        list.sort((a, b) -> a.checktime.equals(b.checktime) ? b.id - a.id : day(b.checktime).compareTo(day(a.checktime)));
        return list;
    }

    /** "2016-1-5" (as the app's date picker writes it) -> "2016-01-05", for sorting. */
    private static String day(String date) {
        StringBuilder sb = new StringBuilder();
        for (String part : date.split("-")) {
            sb.append(part.length() == 1 ? "0" + part : part).append('-');
        }
        return sb.toString();
    }

    JsonObject hospital(String code, String name) {
        for (JsonElement e : seed.getAsJsonArray("hospitals")) {
            JsonObject h = e.getAsJsonObject();
            if (code != null ? h.get("hospitalcode").getAsString().equals(code)
                    : h.get("hospitalname").getAsString().equals(name)) {
                return h;
            }
        }
        return null;
    }

    StoredFile saveFile(String uid, int recordId, String name, byte[] bytes) throws IOException {
        StoredFile f = new StoredFile();
        f.id = next();
        f.uid = uid;
        f.recordId = recordId;
        f.key = newKey();
        f.name = name == null || name.isEmpty() ? "file.jpg" : name;
        f.path = FILES.resolve(f.id + "-" + f.name.replaceAll("[^A-Za-z0-9._-]", "_"));
        f.size = bytes.length;
        f.createtime = now();
        Files.createDirectories(FILES);
        Files.write(f.path, bytes);
        files.put(f.id, f);
        return f;
    }

    void deleteFile(StoredFile f) throws IOException {
        files.remove(f.id);
        Files.deleteIfExists(f.path);
    }

    void deleteRecord(Record r) throws IOException {
        for (StoredFile f : attachmentsOf(r.id)) {
            deleteFile(f);
        }
        records.remove(r.id);
    }

    void deleteRelative(Relative rel) throws IOException {
        for (Record r : recordsOf(rel.riid)) {
            deleteRecord(r);
        }
        cards.values().removeIf(c -> c.riid == rel.riid);
        relatives.remove(rel.riid);
    }

    /** Address that gives the file back without a ticket: record/download?mraid=..&key=.. */
    static String fileUrl(String base, StoredFile f) {
        return base + "record/download?mraid=" + f.id + "&key=" + f.key;
    }

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("token", u.token);
        o.addProperty("devicenum", u.devicenum);
        o.addProperty("mobile", u.mobile);
        o.addProperty("nickname", u.nickname);
        o.addProperty("headshoturl", u.headshoturl);
        return o;
    }

    /** A family member as the app's JsonParseUtil.parseJsonObject2Family reads it. */
    JsonObject familyJson(Relative r) {
        JsonObject o = new JsonObject();
        o.addProperty("riid", r.riid);
        o.addProperty("realname", r.realname);
        o.addProperty("relation", r.relation);
        // 18-digit ID: birth date at 7-14, the 17th digit odd for men; nothing known without one.
        String birthday = r.cid.isEmpty() ? "" : r.cid.substring(6, 10) + "-" + r.cid.substring(10, 12) + "-" + r.cid.substring(12, 14);
        o.addProperty("gender", r.cid.isEmpty() ? "" : (r.cid.charAt(16) - '0') % 2 == 1 ? "男" : "女");
        o.addProperty("birthday", birthday);
        o.addProperty("age", r.cid.isEmpty() ? "" : String.valueOf(age(birthday)));
        o.addProperty("cid", r.cid);
        o.addProperty("mobile", r.mobile);
        o.addProperty("isregself", r.self() ? 1 : 0);
        o.addProperty("insuranceid", r.insuranceid);
        JsonArray list = new JsonArray();
        for (Card c : cardsOf(r.riid)) {
            JsonObject card = new JsonObject();
            card.addProperty("mcid", c.mcid);
            card.addProperty("medicalnum", c.medicalnum);
            card.addProperty("hospitalname", c.hospitalname);
            card.addProperty("hospitalcode", c.hospitalcode);
            list.add(card);
        }
        o.add("medicalcardlist", list);
        o.addProperty("headshoturl", r.headshoturl);
        // Completion: name, ID number, mobile, insurance number, a visit card - 20% each.
        int filled = (r.realname.isEmpty() ? 0 : 1) + (r.cid.isEmpty() ? 0 : 1) + (r.mobile.isEmpty() ? 0 : 1)
                + (r.insuranceid.isEmpty() ? 0 : 1) + (list.size() == 0 ? 0 : 1);
        o.addProperty("perfect", filled * 20 + "%");
        o.addProperty("createtime", r.createtime);
        return o;
    }

    private static int age(String birthday) {
        Calendar now = Calendar.getInstance();
        int y = Integer.parseInt(birthday.substring(0, 4));
        int md = Integer.parseInt(birthday.substring(5, 7)) * 100 + Integer.parseInt(birthday.substring(8, 10));
        int age = now.get(Calendar.YEAR) - y - ((now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) < md ? 1 : 0);
        return Math.max(age, 0);
    }

    /** Visit records as the app's parseJson2MedicalRecord / parseJson2MedicalRecordAttach read them. */
    JsonArray recordsJson(List<Record> list, String base) {
        JsonArray array = new JsonArray();
        for (Record r : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("checktime", r.checktime);
            o.addProperty("hospitalname", r.hospitalname);
            o.addProperty("departmentname", r.departmentname);
            o.addProperty("createtime", r.createtime);
            JsonArray attach = new JsonArray();
            for (StoredFile f : attachmentsOf(r.id)) {
                JsonObject a = new JsonObject();
                a.addProperty("id", String.valueOf(f.id));
                // Size in MB: the app asks before opening anything over 1.0 off Wi-Fi.
                a.addProperty("attachsize", String.format(java.util.Locale.US, "%.2f", f.size / 1048576.0));
                a.addProperty("attachtype", f.pdf() ? "2" : "1");
                a.addProperty("smallimgurl", f.pdf() ? "" : fileUrl(base, f));
                a.addProperty("createtime", f.createtime);
                attach.add(a);
            }
            o.add("attachlist", attach);
            array.add(o);
        }
        return array;
    }
}
