/*
 * Helpers shared by the report tests, kept in static state that lives across one test. Every
 * screen opened through open is recorded so closeAll can tear it down, and next remembers the
 * intent that started each screen so returnResult can hand its result back to the caller under
 * that same request. Location setup writes straight into the Location singleton, the shadowed
 * LocationManager and the CityGeocoder shadow. Server data is created by blocking form posts
 * carrying the user's uid and ticket, the same fields the app sends.
 */
package com.telratra.medicalrecords.reports;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.entities.City;
import com.telratra.medicalrecords.entities.Location;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.records.CheckReportHospitalActivity;
import com.telratra.medicalrecords.ui.activity.user.QueryTypeActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the report tests: screens opened as the system does, the user's data on the server. */
final class Reports {

    /**
     * Controllers of every screen opened in the current test, in the order they were opened.
     */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();
    /**
     * The intent each screen was started with, so its result can be returned for that request.
     */
    private static final Map<Activity, Intent> STARTED = new HashMap<>();

    private Reports() {
    }

    /** No chosen or located city, as on a fresh start. */
    static void noCity() {
        // Clears every field a screen might read a city or a position from.
        Location.getInstance().currentCity = null;
        Location.getInstance().cityName = null;
        Location.getInstance().locationCity = null;
        Location.getInstance().latitude = 0;
        Location.getInstance().longitude = 0;
    }

    static void city(int cid, String name) {
        // Only the current city is set; the located city and coordinates keep whatever they held
        // before.
        Location.getInstance().currentCity = new City(cid, name, "", 1, 0);
    }

    /** The device's last known position, with the permission to read it, and the city named there. */
    static void locate(double latitude, double longitude, String city) {
        // The permission is granted first, because the screens read the last known location only
        // once it is present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location position = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        shadowOf((LocationManager) TestEnv.context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, position);
        // A static field, so every Geocoder instance the app creates names this city.
        CityGeocoder.city = city;
    }

    /** Names the city of {@link #locate} for any position (Robolectric's own shadow keeps addresses per instance). */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        static String city;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // One address whatever the coordinates or maxResults, with only its locality set.
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            return Collections.singletonList(address);
        }
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and making it visible, as a
        // launch on a device would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        SCREENS.add(controller);
        return controller.get();
    }

    /** Waits for the screen the activity starts next and opens it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        // Waits until an intent for the wanted class comes up; intents for other screens pulled
        // off the queue on the way are dropped.
        until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(type.getName()));
        T screen = open(type, started[0]);
        STARTED.put(screen, started[0]);
        return screen;
    }

    /** The screen has finished with its result; the caller gets it. */
    static void returnResult(Activity screen, Activity caller) {
        // The screen must have called finish before its result is taken.
        assertTrue(screen.isFinishing());
        // Delivers the result under the intent the screen was started with, which is only known
        // for screens opened through next.
        shadowOf(caller).receiveResult(STARTED.get(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Destroys the screens of a test, so none of them still listens for changes. */
    static void closeAll() {
        for (ActivityController<?> c : SCREENS) {
            // Each screen is paused, stopped and destroyed in turn, so none of them keeps running
            // in the next test.
            c.pause().stop().destroy();
        }
        SCREENS.clear();
        STARTED.clear();
    }

    /** Runs the main looper (and the app's clock) until the condition holds. */
    static void until(BooleanSupplier condition) {
        TestEnv.until(() -> {
            // Each check first advances the main looper and its clock by 100 ms, so delayed posts
            // and timeouts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The row of the list whose item shows this text (String items or items whose toString has it). */
    static int row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Cities, hospitals and family members are matched on their name field; anything else
            // goes by String.valueOf.
            String shown = item instanceof City ? ((City) item).name
                    : item instanceof com.telratra.medicalrecords.entities.Hospital ? ((com.telratra.medicalrecords.entities.Hospital) item).name
                    : item instanceof com.telratra.medicalrecords.entities.Family ? ((com.telratra.medicalrecords.entities.Family) item).name
                    : String.valueOf(item);
            if (text.equals(shown)) {
                return i;
            }
        }
        // A missing row fails the test here and names the text that was looked for.
        throw new AssertionError("no row " + text);
    }

    static void tap(ListView list, String text) {
        int row = row(list, text);
        // The row index is passed as both position and id.
        list.performItemClick(null, row, row);
    }

    /** Adds a family member on the server and stores it as the app does. Returns its riid. */
    static int addMember(UserEntity user, String name, String relation, String cid) throws Exception {
        JSONObject data = post(RequestUrls.URL_ADD_FAMILIES, user, "realname", name, "relation", relation, "cid", cid)
                .getJSONObject("data");
        // Stores the member locally as well, because the screens list members from the family
        // table.
        FamilyDbHelper.insert(TestEnv.context(), JsonParseUtil.parseJsonObject2Family(data));
        return data.getInt("riid");
    }

    static JSONObject post(String url, UserEntity user, String... nameValues) throws Exception {
        // uid and ticket go first in every form.
        FormEncodingBuilder form = new FormEncodingBuilder().add("uid", user.getUid()).add("ticket", user.getToken());
        // The remaining arguments are read as name, value pairs; an odd count throws on the last,
        // unpaired name.
        for (int i = 0; i < nameValues.length; i += 2) {
            form.add(nameValues[i], nameValues[i + 1]);
        }
        // The call runs synchronously on the test thread, and the whole reply body is parsed as
        // one JSON object.
        return new JSONObject(new OkHttpClient().newCall(new Request.Builder().url(url).post(form.build()).build())
                .execute().body().string());
    }

    /** The check-report hospitals of the current city, as shown for the label, once they arrived. */
    static CheckReportHospitalActivity hospitals(String label) {
        CheckReportHospitalActivity hospitals = open(CheckReportHospitalActivity.class, new Intent().putExtra("label", label));
        ListView list = (ListView) hospitals.findViewById(R.id.list_view);
        // Waits for more than one row, so a list holding only a single row does not count as
        // arrived.
        until(() -> list.getAdapter() != null && list.getCount() > 1);
        return hospitals;
    }

    /** The report screen of that hospital of Beijing, opened from the hospital list. */
    static QueryTypeActivity queryType(String hospital) {
        // Always Beijing, city 1, and always the check-report label, which makes tapping a
        // hospital start the report screen.
        city(1, "北京");
        CheckReportHospitalActivity hospitals = hospitals("查报告");
        tap((ListView) hospitals.findViewById(R.id.list_view), hospital);
        return next(hospitals, QueryTypeActivity.class);
    }
}
