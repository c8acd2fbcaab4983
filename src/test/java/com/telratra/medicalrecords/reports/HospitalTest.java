/*
 * Drives the hospital-picking screens under Robolectric against the server from TestEnv, with a
 * user logged in and the city cleared, so every test sets its own city through Reports.city first.
 * Screens are opened with Reports.open or followed with Reports.next, and every wait goes through
 * Reports.until, which steps the main looper until a list count or a result appears. Outcomes are
 * read from each activity's shadow: whether it is finishing, the hid or hospitalcode in its result
 * intent, and the next activity it started. Reports.closeAll runs after each test so that no
 * screen of one test reacts in the next.
 */
package com.telratra.medicalrecords.reports;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.db.HisHospitalDbHelper;
import com.telratra.medicalrecords.entities.HisHospital;
import com.telratra.medicalrecords.ui.activity.records.AutoPickActivity;
import com.telratra.medicalrecords.ui.activity.records.CheckReportHospitalActivity;
import com.telratra.medicalrecords.ui.activity.user.ChooseHospital;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.telratra.medicalrecords.reports.Reports.next;
import static com.telratra.medicalrecords.reports.Reports.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pick a hospital of the city for a task: from the list, by a search, or in the older hospital chooser. */
@RunWith(RobolectricTestRunner.class)
public class HospitalTest {

    @Before
    public void setUp() {
        TestEnv.server();
        TestEnv.loginUser("13800000001", "123456", "小明");
        // Location is a shared singleton, so a city left by an earlier test would otherwise carry
        // over into this one.
        Reports.noCity();
    }

    @After
    public void tearDown() {
        Reports.closeAll();
    }

    @Test
    @Config(shadows = Reports.CityGeocoder.class)
    public void pickAHospitalNearbyReturnsIt() {
        Reports.city(1, "北京");
        // Sets a last known position and the city name the CityGeocoder shadow returns for it, so
        // the screen can put nearby hospitals at the top of the list.
        Reports.locate(39.9330, 116.3800, "北京");
        CheckReportHospitalActivity hospitals = Reports.hospitals("选择医院");
        ListView list = (ListView) hospitals.findViewById(R.id.list_view);
        // nearest first, then all hospitals of the city that take report barcodes
        assertEquals("北京大学第一医院", ((com.telratra.medicalrecords.entities.Hospital) list.getItemAtPosition(0)).name);
        // The count is written as a sum of the two parts of the list the comment above names: the
        // nearby rows and the city rows.
        assertEquals(4 + 3, list.getCount());
        // Clicking row 0 picks the nearest hospital; the screen then finishes and hands its id
        // back under the key hid.
        list.performItemClick(null, 0, 0);
        assertTrue(hospitals.isFinishing());
        assertEquals(102, shadowOf(hospitals).getResultIntent().getIntExtra("hid", -1));
    }

    @Test
    public void aReplyWithoutLastHospitalsListsTheNearbyOnes() throws Exception {
        Reports.city(1, "北京");
        CheckReportHospitalActivity hospitals = Reports.hospitals("选择医院");
        // A reply built by hand that has only the nearhospital array and no list of last
        // hospitals, fed straight into the screen's onResponse callback with a null call.
        String reply = "{\"status\":\"0\",\"msg\":\"\",\"data\":{\"nearhospital\":"
                + "[{\"id\":103,\"code\":\"H1003\",\"name\":\"中日友好医院\",\"cityId\":1,\"isbarcode\":\"1\"}]}}";
        // OkHttp's Response.Builder throws on build without a request, protocol, code and message;
        // the url is only there to satisfy that and is never fetched.
        hospitals.onResponse(null, new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), reply)).build());
        ListView list = (ListView) hospitals.findViewById(R.id.list_view);
        // The one hospital of the reply plus one more row that the list adds.
        until(() -> list.getCount() == 1 + 1);
        assertEquals("中日友好医院", ((com.telratra.medicalrecords.entities.Hospital) list.getItemAtPosition(0)).name);
    }

    @Test
    public void searchAHospitalByPinyinAndQueryItsReports() {
        Reports.city(1, "北京");
        CheckReportHospitalActivity hospitals = Reports.hospitals("查报告");
        hospitals.findViewById(R.id.search).performClick();
        // Reports.next waits until the search click has started AutoPickActivity and then opens it
        // with that intent.
        AutoPickActivity pick = next(hospitals, AutoPickActivity.class);
        ((EditText) pick.findViewById(R.id.tv_auto)).setText("xh");
        ListView found = (ListView) pick.findViewById(R.id.list);
        // The typed initials filter the list after a delay, so the wait covers both the list being
        // shown and the single match.
        until(() -> found.isShown() && found.getCount() == 1);
        Reports.tap(found, "北京协和医院");
        // Passes the pick's result to the hospital screen, which for this label then starts the
        // report query for the chosen hospital.
        Reports.returnResult(pick, hospitals);

        Intent query = shadowOf(hospitals).getNextStartedActivity();
        assertEquals(101, query.getIntExtra("hospital_id", -1));
        assertEquals("1", query.getStringExtra("from"));
        // The chosen hospital is also saved in the search history, read back here with the pick
        // screen as the Context.
        assertEquals("北京协和医院", HisHospitalDbHelper.selectAll(pick).get(0).name);
    }

    @Test
    public void aHospitalPickedFromTheHistoryOrByItsInitialsComesWithItsCode() {
        Reports.city(1, "北京");
        Reports.hospitals("查报告");
        // The history row is stored by name only, before the search screen opens, so that screen
        // lists it in its search results.
        HisHospitalDbHelper.insert(TestEnv.context(), new HisHospital("中日友好医院"));
        AutoPickActivity search = Reports.open(AutoPickActivity.class,
                new Intent().putExtra("extra", TestEnv.context().getString(R.string.search_hospital)));
        Reports.tap((ListView) search.findViewById(R.id.search_result), "中日友好医院");
        // Even a history entry saved without a code comes back with the hospital's code in the
        // result.
        assertEquals("H1003", shadowOf(search).getResultIntent().getStringExtra("hospitalcode"));

        // The filter and isfirst extras open the pick screen in the mode that loads every hospital
        // before the typed text narrows them.
        AutoPickActivity pick = Reports.open(AutoPickActivity.class, new Intent().putExtra("filter", "filter")
                .putExtra("isfirst", "1").putExtra("extra", TestEnv.context().getString(R.string.pick_hospital)));
        ListView found = (ListView) pick.findViewById(R.id.list);
        until(() -> found.getCount() > 1); // the hospitals are loaded on a thread
        ((EditText) pick.findViewById(R.id.tv_auto)).setText("zr");
        // The typed initials narrow the loaded hospitals to a single row.
        until(() -> found.getCount() == 1);
        Reports.tap(found, "中日友好医院");
        assertEquals("H1003", shadowOf(pick).getResultIntent().getStringExtra("hospitalcode"));
    }

    @Test
    public void chooseHospitalListsTheCityHospitals() {
        Reports.city(3, "杭州");
        ChooseHospital choose = Reports.open(ChooseHospital.class, new Intent().putExtra("label", "选择医院"));
        ListView list = (ListView) choose.findViewById(R.id.hospital_listview);
        // The adapter is set only once the hospitals arrive, so the wait checks it for null before
        // counting the two hospitals of the city.
        until(() -> list.getAdapter() != null && list.getCount() == 2);
        Reports.tap(list, "浙江省人民医院");
        assertTrue(choose.isFinishing());
        // Besides finishing, the chooser sets result code 1001 and the hid of the tapped row.
        assertEquals(1001, shadowOf(choose).getResultCode());
        assertEquals(108, shadowOf(choose).getResultIntent().getIntExtra("hid", -1));
    }

    @Test
    public void withoutACityNothingIsListed() {
        // Opened with no city set and no extras, the chooser cannot locate the device and says so
        // in a toast.
        ChooseHospital choose = Reports.open(ChooseHospital.class, new Intent());
        until(() -> "定位失败".equals(TestEnv.toastText()));
        assertEquals("杭州", ((TextView) choose.findViewById(R.id.hospital_location)).getText().toString());
        CheckReportHospitalActivity hospitals = Reports.open(CheckReportHospitalActivity.class, new Intent().putExtra("label", "查报告"));
        // A condition that is always true still runs one 100 ms step of the looper, so anything
        // the screen posts while opening has run before the check that no adapter was set.
        Reports.until(() -> true);
        assertNull(((ListView) hospitals.findViewById(R.id.list_view)).getAdapter());
    }
}
