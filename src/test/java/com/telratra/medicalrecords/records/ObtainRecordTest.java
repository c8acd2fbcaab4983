package com.telratra.medicalrecords.records;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.CaptureActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.records.MedicalActivity;
import com.telratra.medicalrecords.ui.activity.records.MedicalDetailActivity;
import com.telratra.medicalrecords.ui.activity.records.ObtainRecordResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Get a visit record: the "get records" tab -> ObtainRecordResultActivity -> the fetched records. */
@RunWith(RobolectricTestRunner.class)
public class ObtainRecordTest {

    private StandInServer server;
    private UserEntity user;
    /**
     * The opened tab activity; started activities are read from it.
     */
    private TabHost tab;
    /**
     * The form view inside the tab's android.R.id.custom container, where every field and button
     * is looked up.
     */
    private View form;

    @Before
    public void setUp() {
        server = TestEnv.server();
        // The login phone is the one the form is later expected to prefill for the self member.
        user = TestEnv.loginUser("13800000001", "123456", "小明");
    }

    private void openTab() {
        tab = Records.open(TabHost.class, new Intent());
        form = tab.findViewById(android.R.id.custom);
        // the hospitals and members arrive with record/configuration, which then rebuilds the member tiles
        Fragment fragment = tab.getSupportFragmentManager().findFragmentById(android.R.id.custom);
        // Polls the fragment's private mHospitals list by reflection, because the hospital spinner
        // is empty until that list is filled.
        Records.until(() -> !((List<?>) ReflectionHelpers.getField(fragment, "mHospitals")).isEmpty());
    }

    private void pickMember(int riid) {
        // The tab selects its first member by itself shortly after the list arrives; the user taps after that.
        Records.until(() -> Records.withTag(form, String.valueOf(riid)) != null);
        // Runs a second of scheduled work, so the tab's own selection happens before the tap and
        // cannot override it.
        Records.idle(1000);
        Records.withTag(form, String.valueOf(riid)).performClick();
        // Runs what the click posted, so the member's fields are filled before the caller reads
        // them.
        Records.idle(0);
    }

    /**
     * Opens the hospital dialog and clicks the first row whose name matches exactly; an unknown
     * name fails the test instead of leaving the hospital empty.
     */
    private void pickHospital(String name) {
        form.findViewById(R.id.edit_hospital).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.formcustomspinner_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Hospital) list.getItemAtPosition(i)).name.equals(name)) {
                // The position is also passed as the row id, and no view is given.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no hospital " + name);
    }

    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private boolean confirmEnabled() {
        return form.findViewById(R.id.confirm).isEnabled();
    }

    @Test
    public void selfWithVisitCardGetsBothVisits() throws Exception {
        // A member with the self relation, so the reserved phone should be filled with the login
        // phone.
        int riid = Records.addMember(user, "张伟", "本人", "110101198005120030");
        openTab();
        pickMember(riid);
        assertEquals("13800000001", ((TextView) form.findViewById(R.id.edit_reserved_phone)).getText().toString());
        pickHospital("北京协和医院");
        type(R.id.edit_attendance_card, "XH00012345");
        form.findViewById(R.id.confirm).performClick();

        // Confirm leads to the result screen, which in turn opens the records list.
        ObtainRecordResultActivity result = Records.next(tab, ObtainRecordResultActivity.class);
        MedicalActivity records = Records.next(result, MedicalActivity.class);
        ListView list = (ListView) records.findViewById(R.id.list);
        // The list is filled asynchronously, so the test waits for the adapter to exist and report
        // both visits.
        Records.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("北京协和医院", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_hospital)).getText().toString());
    }

    @Test
    public void confirmNeedsAMemberAndAHospital() throws Exception {
        // With no member the form cannot pick one, so confirm must stay disabled even with a
        // hospital and both codes filled.
        openTab(); // no family member yet
        pickHospital("中日友好医院");
        type(R.id.edit_erification_code, "123456");
        type(R.id.edit_input_code, "ZR20150812001");
        assertFalse(confirmEnabled());

        int riid = Records.addMember(user, "李娜", "妻子", "110105198510230041");
        // The tab is opened again so that the member added after the first load gets a tile.
        openTab();
        pickMember(riid);
        type(R.id.edit_reserved_phone, "13900000002");
        type(R.id.edit_erification_code, "123456");
        type(R.id.edit_input_code, "ZR20150812001");
        // A member and both codes, but no hospital yet, still leave confirm disabled.
        assertFalse(confirmEnabled());
        pickHospital("中日友好医院");
        // The hospital is the last missing input, so confirm becomes enabled.
        assertTrue(confirmEnabled());
    }

    @Test
    public void relativeWithScannedCodeNeedsTheSmsCode() throws Exception {
        int riid = Records.addMember(user, "李娜", "妻子", "110105198510230041");
        openTab();
        pickMember(riid);
        pickHospital("中日友好医院");
        type(R.id.edit_reserved_phone, "13900000002");
        form.findViewById(R.id.erification).performClick();
        // The SMS code is sent asynchronously; the test reads it back from the server once the
        // server has recorded it for that phone.
        Records.until(() -> server.lastCode("13900000002") != null);
        String code = server.lastCode("13900000002");

        form.findViewById(R.id.img_scan_code).performClick();
        // The scan button must start the capture screen for a result.
        Intent scan = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result comes back as the "result" extra, which the form copies into the code
        // field.
        shadowOf(tab).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "ZR20150812001"));
        assertEquals("ZR20150812001", ((TextView) form.findViewById(R.id.edit_input_code)).getText().toString());

        // A wrong code that surely differs from the real one: if the real code is "000000",
        // "111111" is typed, otherwise "000000".
        type(R.id.edit_erification_code, code.equals("000000") ? "111111" : "000000");
        form.findViewById(R.id.confirm).performClick();
        ObtainRecordResultActivity failed = Records.next(tab, ObtainRecordResultActivity.class);
        // The wrong code ends on the failure layout, with the server's error shown as a toast.
        Records.until(() -> failed.findViewById(R.id.layout_failure_desc).getVisibility() == View.VISIBLE);
        assertEquals("验证码错误", TestEnv.toastText());
        // Goes back to the tab so the same form can be confirmed again.
        Records.back(failed);

        type(R.id.edit_erification_code, code);
        form.findViewById(R.id.confirm).performClick();
        ObtainRecordResultActivity result = Records.next(tab, ObtainRecordResultActivity.class);
        MedicalDetailActivity detail = Records.next(result, MedicalDetailActivity.class);
        GridView grid = (GridView) detail.findViewById(R.id.grid);
        // The right code leads to the detail screen, which shows one attachment.
        Records.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
    }

    @Test
    public void aRecordRequestThatGetsNoAnswerShowsTheFailure() throws Exception {
        int riid = Records.addMember(user, "张伟", "本人", "110101198005120030");
        openTab();
        pickMember(riid);
        pickHospital("北京协和医院");
        type(R.id.edit_attendance_card, "XH00012345");
        server.cut("record/getrecord");
        form.findViewById(R.id.confirm).performClick();
        ObtainRecordResultActivity failed = Records.next(tab, ObtainRecordResultActivity.class);
        Records.until(() -> failed.findViewById(R.id.layout_failure_desc).getVisibility() == View.VISIBLE);
        // A request with no answer shows the network-check toast on the failure screen.
        assertEquals("请检查网络", TestEnv.toastText());
    }
}
