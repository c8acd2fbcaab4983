/*
 * Tests city choice for the hospital lists: the city list from the server, the located city, and a
 * search screen that matches by name or by pinyin initials. setUp logs in and clears any chosen
 * city with Reports.noCity, so each screen starts without one; tearDown closes every activity
 * through Reports.closeAll. A choice goes back as a result intent carrying areaid and choosecity,
 * sets Location's current city and is saved in the recent-city or searched-city table, which the
 * tests read back.
 */
package com.telratra.medicalrecords.reports;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.db.RecentCityDbHelper;
import com.telratra.medicalrecords.db.SearchCityDbHelper;
import com.telratra.medicalrecords.entities.Location;
import com.telratra.medicalrecords.ui.activity.records.CheckReportHospitalActivity;
import com.telratra.medicalrecords.ui.activity.records.ChooseCityActivity;
import com.telratra.medicalrecords.ui.activity.records.SearchCitiyActivity;
import com.telratra.medicalrecords.ui.activity.user.ChooseHospital;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

import static com.telratra.medicalrecords.reports.Reports.next;
import static com.telratra.medicalrecords.reports.Reports.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choose the city of the hospital list: the located one, from the A-Z list or by a search by name or pinyin. */
@RunWith(RobolectricTestRunner.class)
public class CityTest {

    /**
     * Lets the offline test cut city/list.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.loginUser("13800000001", "123456", "小明");
        Reports.noCity();
    }

    @After
    public void tearDown() {
        Reports.closeAll();
    }

    /**
     * The list's adapter arrives only after loading, so this waits for it before handing the list
     * back.
     */
    private static ListView cityList(ChooseCityActivity cities) {
        ListView list = (ListView) cities.findViewById(R.id.list_view);
        until(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void chooseACityAndSeeItsHospitals() {
        CheckReportHospitalActivity hospitals = Reports.open(CheckReportHospitalActivity.class, new Intent().putExtra("label", "查报告"));
        // With no city chosen, the hospital list gets no adapter at all.
        assertEquals("no city, no hospitals", null, ((ListView) hospitals.findViewById(R.id.list_view)).getAdapter());
        hospitals.findViewById(R.id.tv_location).performClick();
        ChooseCityActivity cities = next(hospitals, ChooseCityActivity.class);
        ListView list = cityList(cities);
        // 16 rows = 3 header rows + 13 cities, so position 3 is the first city.
        assertEquals("locate, recent, hot, then 13 customer cities", 16, list.getCount());
        assertEquals("北京", ((com.telratra.medicalrecords.entities.City) list.getItemAtPosition(3)).name);
        Reports.tap(list, "杭州");
        Reports.returnResult(cities, hospitals);

        // The chosen city's cid becomes Location's current city, which the hospital list is then
        // loaded for.
        assertEquals(3, (int) Location.getInstance().currentCity.cid);
        ListView hospitalList = (ListView) hospitals.findViewById(R.id.list_view);
        until(() -> hospitalList.getAdapter() != null && hospitalList.getCount() > 1);
        assertEquals("杭州", ((TextView) hospitals.findViewById(R.id.tv_location)).getText().toString());
        Reports.row(hospitalList, "浙江大学医学院附属第一医院");
        // The choice is also saved in the recent-city table, read back here through the city
        // screen's context.
        assertEquals("杭州", RecentCityDbHelper.selecteAll(cities, null, "id", true).get(0).name);
    }

    @Test
    @Config(shadows = Reports.CityGeocoder.class)
    public void theLocatedCityIsOfferedAndItsHospitalsKeepTheCities() {
        // Reports.locate sets the position and its city before any screen opens, so row 0 of the
        // list shows it.
        Reports.locate(39.9330, 116.3800, "北京");
        ChooseCityActivity cities = Reports.open(ChooseCityActivity.class, new Intent());
        ListView list = cityList(cities);
        TextView located = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lng_city);
        assertEquals("北京", located.getText().toString());
        located.performClick();
        // Tapping the located row sets areaid 1 in the screen's result intent.
        assertEquals(1, shadowOf(cities).getResultIntent().getIntExtra("areaid", -1));

        ChooseHospital choose = Reports.open(ChooseHospital.class, new Intent());
        ListView hospitals = (ListView) choose.findViewById(R.id.hospital_listview);
        // The hospital screen picks up the located city as well: four hospitals and that city's
        // name.
        until(() -> hospitals.getAdapter() != null && hospitals.getCount() == 4);
        assertEquals("北京", ((TextView) choose.findViewById(R.id.hospital_location)).getText().toString());
        SearchCitiyActivity search = Reports.open(SearchCitiyActivity.class, new Intent());
        ((EditText) search.findViewById(R.id.tv_auto)).setText("州");
        ListView results = (ListView) search.findViewById(R.id.search_result);
        // A single character matches every city name that contains it, four here.
        until(() -> results.getVisibility() == View.VISIBLE && results.getCount() == 4);
        Reports.row(results, "杭州");
    }

    @Test
    public void withoutTheNetworkTheCityListSaysSo() {
        // With no answer from city/list, the screen must show the network toast and leave no
        // dialog showing.
        server.cut("city/list");
        Reports.open(ChooseCityActivity.class, new Intent());
        until(() -> "请检查网络".equals(TestEnv.toastText()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchACityByPinyin() {
        ChooseCityActivity cities = Reports.open(ChooseCityActivity.class, new Intent());
        cityList(cities);
        cities.findViewById(R.id.search_item).performClick();
        SearchCitiyActivity search = next(cities, SearchCitiyActivity.class);
        ((EditText) search.findViewById(R.id.tv_auto)).setText("!"); // not part of a name: taken back
        ((EditText) search.findViewById(R.id.tv_auto)).setText("sz");
        ListView results = (ListView) search.findViewById(R.id.search_result);
        // "sz" as pinyin initials matches exactly one city; the "!" typed before it is removed
        // from the field.
        until(() -> results.getVisibility() == View.VISIBLE && results.getCount() == 1);
        Reports.tap(results, "苏州");
        Reports.returnResult(search, cities);

        // Choosing in search also finishes the city screen, which passes the areaid and name on as
        // its own result.
        assertTrue(cities.isFinishing());
        Intent chosen = shadowOf(cities).getResultIntent();
        assertEquals(13, chosen.getIntExtra("areaid", -1));
        assertEquals("苏州", chosen.getStringExtra("choosecity"));
        // The choice is also stored in the searched-city table.
        assertEquals("苏州", SearchCityDbHelper.selectAll(search).get(0).name);
    }

    @Test
    public void searchingAnUnknownCityShowsNoResult() {
        ChooseCityActivity cities = Reports.open(ChooseCityActivity.class, new Intent());
        cityList(cities);
        cities.findViewById(R.id.search_item).performClick();
        SearchCitiyActivity search = next(cities, SearchCitiyActivity.class);
        ((EditText) search.findViewById(R.id.tv_auto)).setText("沈阳");
        // An unknown name shows the no-result view and hides the result list.
        until(() -> search.findViewById(R.id.tv_noresult).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.search_result).getVisibility());
    }
}
