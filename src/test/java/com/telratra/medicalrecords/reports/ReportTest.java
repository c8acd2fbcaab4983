/*
 * Walks through the report screen of a hospital for a family member: listing reports, loading
 * more, history, and fetching reports by SMS code, by a scanned visit-record code or by ID number.
 * Each test adds its members on the server first, because the screen lists only members that exist
 * both there and in the local family table. Reports.queryType opens the hospital list for the city
 * and taps the hospital, and reportList waits until the list's adapter holds the expected number
 * of rows. Follow-up screens are reached with Reports.next and answered with Reports.returnResult,
 * so results travel the same way they would on a device.
 */
package com.telratra.medicalrecords.reports;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.CaptureActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.db.MedicalRecordDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.records.MedicalDetailActivity;
import com.telratra.medicalrecords.ui.activity.records.ObtainRecordActivity;
import com.telratra.medicalrecords.ui.activity.records.ObtainRecordResultActivity;
import com.telratra.medicalrecords.ui.activity.user.AddPersonActivity;
import com.telratra.medicalrecords.ui.activity.user.QueryTypeActivity;
import com.telratra.medicalrecords.ui.view.TagLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

import static com.telratra.medicalrecords.reports.Reports.next;
import static com.telratra.medicalrecords.reports.Reports.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Check reports of a hospital: the member's reports, more of them, history; fetching one by a chosen method. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Kept so the fetch test can read the SMS code the server last sent to a phone number.
     */
    private StandInServer server;
    private UserEntity user;

    @Before
    public void setUp() {
        server = TestEnv.server();
        user = TestEnv.loginUser("13800000001", "123456", "小明");
        Reports.noCity();
    }

    @After
    public void tearDown() {
        Reports.closeAll();
    }

    /** The report screen of 北京协和医院 with the member chosen in its member list. */
    private QueryTypeActivity reportsOf(String member) {
        // The screen title must name the tapped hospital; tapping the member row then loads that
        // member's reports.
        QueryTypeActivity query = Reports.queryType("北京协和医院");
        assertEquals("北京协和医院", ((TextView) query.findViewById(R.id.tv_title)).getText().toString());
        Reports.tap((ListView) query.findViewById(R.id.list_persons), member);
        return query;
    }

    private static ListView reportList(QueryTypeActivity query, int count) {
        // The refreshable view is the inner ListView of the pull-to-refresh wrapper; the wrapper
        // itself is not an adapter view.
        ListView list = ((PullToRefreshListView) query.findViewById(R.id.list_report)).getRefreshableView();
        // The adapter count is one more than the number of reports because the list carries one
        // extra row, so a count of 0 means just that row.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count + 1);
        return list;
    }

    @Test
    public void listMoreAndHistoryReportsAndOpenOne() throws Exception {
        Reports.addMember(user, "张伟", "本人", "110101198005120030");
        QueryTypeActivity query = reportsOf("张伟");
        // Eight reports for this member on the first page.
        ListView list = reportList(query, 8);
        // Five tags in the container above the list.
        assertEquals(5, ((TagLayout) query.findViewById(R.id.container)).getChildCount());
        assertTrue(((TextView) query.findViewById(R.id.tv_tip_2)).getText().toString().startsWith("协和医院的检查报告"));
        // Pulling up loads one more report, then pulling down reloads only the first page,
        // bringing the count back from 9 to 8.
        query.onPullUpToRefresh((PullToRefreshListView) query.findViewById(R.id.list_report));
        reportList(query, 9);
        query.onPullDownToRefresh((PullToRefreshListView) query.findViewById(R.id.list_report));
        reportList(query, 8);

        // The history button switches the list to one history report.
        query.findViewById(R.id.btn_check_his).performClick();
        reportList(query, 1);
        // Position 1 is the first report, since position 0 is the list's extra row.
        list.performItemClick(null, 1, 0);
        MedicalDetailActivity detail = next(query, MedicalDetailActivity.class);
        GridView grid = (GridView) detail.findViewById(R.id.grid);
        until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
    }

    @Test
    public void aMemberAddedFromTheScreenListsOnlyHisOwnReports() throws Exception {
        Reports.addMember(user, "张伟", "本人", "110101198005120030");
        int lina = Reports.addMember(user, "李娜", "妻子", "110105198510230041");
        QueryTypeActivity query = reportsOf("张伟");
        ListView list = reportList(query, 8);
        query.findViewById(R.id.layout_add_person).performClick();
        // A one-slot array lets the lambda store the started intent for use after the wait.
        Intent[] add = new Intent[1];
        until(() -> (add[0] = shadowOf(query).getNextStartedActivity()) != null);
        // Answers the add-person screen with the second member's id, so the list switches to that
        // member.
        shadowOf(query).receiveResult(add[0], Activity.RESULT_OK, new Intent().putExtra("fid", lina));
        until(() -> "暂无报告".equals(TestEnv.toastText()));
        // That member has no reports at this hospital, so only the extra row is left.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void fetchAReportByPhoneWithTheSmsCode() throws Exception {
        Reports.addMember(user, "张伟", "本人", "110101198005120030");
        QueryTypeActivity query = reportsOf("张伟");
        reportList(query, 8);
        query.findViewById(R.id.tv_not_find_report).performClick();
        // The "report not found" link reveals the panel with the fetch methods.
        until(() -> query.findViewById(R.id.layout_checkReport).isShown());
        query.findViewById(R.id.layout_search).performClick();
        ObtainRecordActivity obtain = next(query, ObtainRecordActivity.class);
        // The phone field is filled in with the logged-in user's number.
        assertEquals("13800000001", ((EditText) obtain.findViewById(R.id.et_obtain_value)).getText().toString());
        obtain.findViewById(R.id.btn_obtain_code).performClick();
        // The server keeps the last code it sent for each number; waiting on it shows the request
        // went out.
        until(() -> server.lastCode("13800000001") != null);
        String code = server.lastCode("13800000001");

        ((EditText) obtain.findViewById(R.id.et_obtain_code)).setText(code.equals("000000") ? "111111" : "000000");
        // The code typed above is never the one sent: 000000, or 111111 when the real code is
        // 000000.
        obtain.findViewById(R.id.btn_obtain_confirm).performClick();
        until(() -> "验证码错误".equals(TestEnv.toastText()));
        // A wrong code keeps the fetch screen open.
        assertTrue(!obtain.isFinishing());

        ((EditText) obtain.findViewById(R.id.et_obtain_code)).setText(code);
        obtain.findViewById(R.id.btn_obtain_confirm).performClick();
        ObtainRecordResultActivity result = next(obtain, ObtainRecordResultActivity.class);
        // Passing the fetch result back makes the report screen finish too.
        Reports.returnResult(obtain, query);
        assertTrue("the report screens close after a fetch", query.isFinishing());
        MedicalDetailActivity detail = next(result, MedicalDetailActivity.class);
        GridView grid = (GridView) detail.findViewById(R.id.grid);
        // This fetch produces a record with two images.
        until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
    }

    /** 李娜 at 中日友好医院 scans a code as a visit-record code; the result screen then opens. */
    private ObtainRecordResultActivity scanVisitRecordCode(String code) throws Exception {
        // Returns the result screen only; the member, the hospital and the scan all stay inside
        // this helper.
        Reports.addMember(user, "李娜", "妻子", "110105198510230041");
        QueryTypeActivity query = Reports.queryType("中日友好医院");
        Reports.tap((ListView) query.findViewById(R.id.list_persons), "李娜");
        // The scan entry needs the camera permission before it starts the capture screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        query.findViewById(R.id.layout_scan).performClick();
        CaptureActivity scanner = next(query, CaptureActivity.class);
        ((EditText) scanner.findViewById(R.id.standin_capture_code)).setText(code);
        ((RadioGroup) scanner.findViewById(R.id.standin_capture_type)).check(R.id.standin_capture_type_record);
        // The capture screen finishes with the typed code as a visit-record code, and the report
        // screen starts the result screen from it.
        scanner.findViewById(R.id.standin_capture_confirm).performClick();
        Reports.returnResult(scanner, query);
        return next(query, ObtainRecordResultActivity.class);
    }

    @Test
    public void aScannedVisitRecordCodeFetchesTheVisit() throws Exception {
        MedicalDetailActivity detail = next(scanVisitRecordCode("ZR20150812001"), MedicalDetailActivity.class);
        GridView grid = (GridView) detail.findViewById(R.id.grid);
        until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // The fetched record is stored locally with the check date 2015-08-12.
        assertEquals("2015-08-12", MedicalRecordDbHelper.selecte(detail, "checkhospitalname='中日友好医院'", null, false).checkTime);
    }

    @Test
    public void aVisitRecordCodeTheHospitalDoesNotKnowFindsNothing() throws Exception {
        ObtainRecordResultActivity result = scanVisitRecordCode("ZR20990101001");
        // A code the hospital does not know still ends in a finished fetch, with a message that
        // there is nothing new.
        until(() -> TestEnv.shows(result, "获取完成，该医院暂无新的病历"));
    }

    @Test
    public void withoutAMemberTheReportScreenAddsOneFirst() {
        QueryTypeActivity query = Reports.queryType("北京协和医院");
        // With no member, the report screen opens the add-person screen right away.
        assertTrue(TestEnv.started(query, AddPersonActivity.class));
        query.findViewById(R.id.btn_check_his).performClick();
        // Without a chosen member the history button only shows a toast asking for one.
        until(() -> "请选择就诊人".equals(TestEnv.toastText()));
    }

    @Test
    public void aMethodTheHospitalLacksIsMarkedAndAFetchForNoMemberIsRefused() {
        QueryTypeActivity query = Reports.queryType("中日友好医院");
        // At this hospital the medical-record entry shows its indicator, marking a method the
        // hospital lacks.
        assertEquals(View.VISIBLE, query.findViewById(R.id.layout_medical).findViewById(R.id.tv_indicator).getVisibility());
        query.findViewById(R.id.layout_sfz).performClick();
        ObtainRecordActivity obtain = next(query, ObtainRecordActivity.class);
        ((EditText) obtain.findViewById(R.id.et_obtain_value)).setText("110101198005120030");
        // An ID number that matches no family member of the user is refused with a toast.
        obtain.findViewById(R.id.btn_obtain_confirm).performClick();
        until(() -> "该家人不存在".equals(TestEnv.toastText()));
    }
}
