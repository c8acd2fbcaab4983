/*
 * Drives the app's main screen through Robolectric against a local test server. It covers startup
 * wiring, tab switching, the hospital picker, adding family members through a dialog, and logout
 * when the stored token is rejected. openHome gives each test a fresh server handle, a logged-in
 * user and a newly built MainActivity, so tests share only what the server and the local database
 * hold. Results that follow a network answer (database rows, toasts, pager position, started
 * activities, dialog state) are checked through TestEnv.until instead of a direct assert. The
 * add-dialog tests go through openAddDialogFromMenu and then fill, which enters a name, an ID
 * number and a relation index and presses confirm.
 */
package com.telratra.medicalrecords.home;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.manager.CrashManager;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.MyApplication;
import com.telratra.medicalrecords.ui.activity.user.LoginActivity;
import com.telratra.medicalrecords.ui.activity.user.MessageCentreActivity;
import com.telratra.medicalrecords.ui.view.LoadingDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private MainActivity home;
    private UserEntity user;
    private StandInServer server;

    /**
     * Runs once before any test instance exists; openHome calls TestEnv.server() again to get the
     * instance each test uses, for example to cut a path.
     */
    @BeforeClass
    public static void startServer() {
        TestEnv.server();
    }

    @Before
    public void openHome() {
        server = TestEnv.server();
        // The user is logged in before MainActivity is built, so the person tab can show this
        // mobile and name and later rows can be checked against its uid.
        user = TestEnv.loginUser("13800000001", "secret1", "小明");
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void appStartsWithCrashHandlerImageLoaderAndTheAppTypeLimitFromTheServer() {
        assertTrue(TestEnv.context() instanceof MyApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashManager);
        assertTrue(ImageLoader.getInstance().isInited());
        // The key is read with a default of -1, so the wait holds until the server's value has
        // been written as 0.
        TestEnv.until(() -> PreferenceManager.getDefaultSharedPreferences(TestEnv.context()).getInt("app_limit", -1) == 0);
    }

    @Test
    public void homeOpensOnTheFamilyTabAndSwitchesTabs() {
        ViewPager pager = home.findViewById(R.id.pager);
        // The pager is expected to land on page 1 (family); tab_person then moves it to 2 and
        // tab_obtain to 0, giving the page order obtain, family, person.
        TestEnv.until(() -> pager.getCurrentItem() == 1);
        TextView title = home.findViewById(R.id.title);
        home.findViewById(R.id.tab_person).performClick();
        TestEnv.until(() -> pager.getCurrentItem() == 2);
        assertEquals(home.getString(R.string.title_person_center), title.getText().toString());
        assertEquals("小明", ((TextView) home.findViewById(R.id.txt_usercenter_username)).getText().toString());
        assertEquals("13800000001", ((TextView) home.findViewById(R.id.txt_mobile)).getText().toString());
        home.findViewById(R.id.tab_obtain).performClick();
        TestEnv.until(() -> pager.getCurrentItem() == 0);
        assertEquals(View.GONE, home.findViewById(R.id.title_family_layout).getVisibility());
        home.findViewById(R.id.btn_bell).performClick();
        assertTrue(TestEnv.started(home, MessageCentreActivity.class));
        // One event is sent twice, and the order is the rule under test: the first back press
        // leaves the activity running and the second finishes it.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
    }

    @Test
    public void recordTabListsTheHospitalsOfTheServer() {
        // Waits until the hospital table holds the server's four rows, which is the count the
        // picker list is then expected to show.
        TestEnv.until(() -> HospitalDbHelper.selectAll(home) != null && HospitalDbHelper.selectAll(home).size() == 4);
        home.findViewById(R.id.tab_obtain).performClick();
        home.findViewById(R.id.img_hospital_down).performClick();
        // The drop-down is shown as a Dialog, not an activity, so it is read back as the latest
        // dialog; clicking item 0 should copy that hospital's name into edit_hospital.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.formcustomspinner_list);
        assertEquals(4, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        EditText hospital = home.findViewById(R.id.edit_hospital);
        assertEquals("北京协和医院", hospital.getText().toString());
    }

    /**
     * btn_more shows a PopupWindow whose content holds btn_add. The returned dialog is simply the
     * last one shown, so this must be called before any other dialog appears.
     */
    private Dialog openAddDialogFromMenu() {
        home.findViewById(R.id.btn_more).performClick();
        View menu = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.btn_add).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * relation is a spinner position, not a label; position 1 is stored as "父亲", as the next test
     * asserts. Refused entries leave the dialog open, so the same dialog can be filled several
     * times.
     */
    private void fill(Dialog dialog, String name, String cid, int relation) {
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edt_id)).setText(cid);
        ((Spinner) dialog.findViewById(R.id.sp_relative)).setSelection(relation);
        dialog.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void familyMemberAddedFromTheMenuIsStoredAndShownInTheFamilyTab() {
        Dialog dialog = openAddDialogFromMenu();
        fill(dialog, "李华", "110101198005120030", 1);
        // selecte returns null until the row exists. The stored row must carry the logged-in
        // user's uid as an int.
        TestEnv.until(() -> FamilyDbHelper.selecte(home, "name='李华'", null, false) != null);
        Family added = FamilyDbHelper.selecte(home, "name='李华'", null, false);
        assertEquals("父亲", added.relation);
        assertEquals(Integer.parseInt(user.getUid()), added.userID);
        // The dialog closes only after a successful add, and the family tab must then list the new
        // name.
        TestEnv.until(() -> !dialog.isShowing());
        home.findViewById(R.id.tab_family).performClick();
        TestEnv.until(() -> TestEnv.shows(home, "李华"));
    }

    @Test
    public void addDialogRefusesEmptyShortAndDuplicateEntriesAndShowsTheServersRefusal() {
        Dialog dialog = openAddDialogFromMenu();
        // Refusals are checked in order: an empty name, then a one-character name, then a
        // five-digit ID. No row may be stored for a refused entry.
        fill(dialog, "", "110101198005120030", 1);
        TestEnv.until(() -> home.getString(R.string.toast_input_correct_info).equals(TestEnv.toastText()));
        fill(dialog, "李", "110101198005120030", 1);
        TestEnv.until(() -> home.getString(R.string.toast_family_name_error).equals(TestEnv.toastText()));

        fill(dialog, "王芳", "12345", 2);
        // The ID refusal is accepted either as the exact text or as any toast containing "身份证".
        TestEnv.until(() -> "身份证号码有误".equals(TestEnv.toastText()) || (TestEnv.toastText() != null && TestEnv.toastText().contains("身份证")));
        assertNull(FamilyDbHelper.selecte(home, "name='王芳'", null, false));

        // A row with the same ID number is inserted straight into the local table, so the next
        // confirm with that ID must hit the duplicate check.
        Family existing = new Family(Integer.parseInt(user.getUid()), "王芳", "母亲", "1", "110105198510230041");
        FamilyDbHelper.insert(home, existing);
        fill(dialog, "王芳", "110105198510230041", 2);
        TestEnv.until(() -> home.getString(R.string.toast_family_exsist).equals(TestEnv.toastText()));
    }

    @Test
    public void anAddFromTheFamilyTabThatGetsNoAnswerClosesTheLoadingDialog() {
        // After cut, relative/add gets no answer. This add starts from tv_add_self on the family
        // tab instead of the menu.
        server.cut("relative/add");
        home.findViewById(R.id.tv_add_self).performClick();
        fill(ShadowDialog.getLatestDialog(), "李华", "110101198005120030", 1);
        // The loading dialog is captured while it is still the latest dialog, so it can be checked
        // after it has been dismissed.
        TestEnv.until(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        Dialog loading = ShadowDialog.getLatestDialog();
        // A failed call must show the network toast and must not leave the loading dialog showing.
        TestEnv.until(() -> "请检查网络".equals(TestEnv.toastText()));
        TestEnv.until(() -> !loading.isShowing());
    }

    @Test
    public void anAnswerForAnotherDeviceLogsOutAndOpensTheLoginScreen() {
        // The stored token is replaced with one the server does not recognise before a second
        // MainActivity is built. That activity's answer must clear the login user and start
        // LoginActivity.
        UserEntity stale = UserEntityDbHelper.selectLoginUser(home);
        stale.setToken("stale");
        UserEntityDbHelper.update(home, stale, "token");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.until(() -> UserEntityDbHelper.selectLoginUser(again) == null);
        TestEnv.until(() -> TestEnv.started(again, LoginActivity.class));
    }
}
