/*
 * Booking state lives only in memory: clear() empties every map, and reservationsOf counts by
 * scanning all reservations rather than keeping a running total.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the server stand-in holds for booking with a doctor: the reservations made, the places
 * taken per time slot, the reviews written, who follows which doctor, and the doctor whose time
 * slots each user listed last (the confirmation names no doctor, only hospital, date and time).
 * The doctors, their schedules and the hospitals' booking rules are in seed.json ("doctors",
 * "registration").
 */
final class Booking {

    static final class Reservation {
        int reghistoryid, riid, isreviewed, status;
        String uid, doctorid, hospitalid, reserveid, password, realname, regdate, period, timerange, medicalnum,
                createtime;
    }

    final Map<Integer, Reservation> reservations = new LinkedHashMap<>();
    /** "doctorid|regdate|period|timerange" -> places taken. */
    final Map<String, Integer> taken = new HashMap<>();
    /** doctorid -> reviews written here, newest first. */
    final Map<String, List<JsonObject>> reviews = new HashMap<>();
    /** doctorid -> uids of the users who follow him. */
    final Map<String, Set<String>> followers = new HashMap<>();
    /** uid -> doctorid whose time slots the user listed last. */
    final Map<String, String> lastListed = new HashMap<>();

    void clear() {
        reservations.clear();
        taken.clear();
        reviews.clear();
        followers.clear();
        lastListed.clear();
    }

    static String slotKey(String doctorid, String regdate, String period, String timerange) {
        return doctorid + "|" + regdate + "|" + period + "|" + timerange;
    }

    List<JsonObject> reviewsOf(String doctorid) {
        return reviews.computeIfAbsent(doctorid, k -> new ArrayList<>());
    }

    Set<String> followersOf(String doctorid) {
        return followers.computeIfAbsent(doctorid, k -> new HashSet<>());
    }

    int reservationsOf(String doctorid) {
        int n = 0;
        for (Reservation r : reservations.values()) {
            n += r.doctorid.equals(doctorid) ? 1 : 0;
        }
        return n;
    }
}
