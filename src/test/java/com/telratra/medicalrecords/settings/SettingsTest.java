/*
 * Robolectric tests of the settings screens. They cover the settings entries opening their
 * screens, the switches kept in the default shared preferences (wifi-only PDF download, new
 * messages with their sound and vibration), and the gesture lock being set up and turned off
 * through the set-up and lock screens. They also cover the about screen's agreement links and the
 * app's two dialog classes. setUp logs a user in before each test. State is checked in the
 * preferences and in JPushInterface's stopped flag, not only on screen.
 */
package com.telratra.medicalrecords.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.user.AboutUsActivity;
import com.telratra.medicalrecords.ui.activity.user.AddCitizenActivity;
import com.telratra.medicalrecords.ui.activity.user.AddHealthActivity;
import com.telratra.medicalrecords.ui.activity.user.GestureLockActivity;
import com.telratra.medicalrecords.ui.activity.user.GestureSetUpActivity;
import com.telratra.medicalrecords.ui.activity.user.MyInfoMessageActivity;
import com.telratra.medicalrecords.ui.activity.user.UserAgreementActivity;
import com.telratra.medicalrecords.ui.activity.user.UserSetDownlodeWifi;
import com.telratra.medicalrecords.ui.activity.user.UserSettingsActivity;
import com.telratra.medicalrecords.ui.view.AlertDialog;
import com.telratra.medicalrecords.ui.view.CustomDialog;
import com.telratra.medicalrecords.ui.view.UISwitchButton;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static com.telratra.medicalrecords.TestEnv.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The user's uid is the suffix of the gesture-lock preference keys.
     */
    private UserEntity user;

    @Before
    public void setUp() {
        // The return value is not used; only the call's setup is needed here.
        TestEnv.server();
        user = TestEnv.loginUser("13800000001", "abc123", "小明");
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    private static String startedName(Activity from) {
        // This takes the next recorded start of the given activity, so each call consumes one
        // click's start.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsOpenTheirScreensAndTheSwitchesAreKept() {
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_user_news).performClick();
        assertEquals(MyInfoMessageActivity.class.getName(), startedName(settings));
        settings.findViewById(R.id.btn_user_wifi).performClick();
        assertEquals(UserSetDownlodeWifi.class.getName(), startedName(settings));

        UserSetDownlodeWifi wifi = Robolectric.buildActivity(UserSetDownlodeWifi.class).setup().get();
        UISwitchButton onlyWifi = wifi.findViewById(R.id.onlywifidownloadManagement_UISB);
        // The wifi-only switch starts out checked when nothing is stored yet.
        assertTrue(onlyWifi.isChecked());
        onlyWifi.performClick();
        // The default passed is true, so reading false proves that false was stored.
        assertFalse(prefs().getBoolean("auto_download_pdf", true));
        // After the switch is turned off, the label shows the downloadset string.
        assertEquals(context().getString(R.string.downloadset), ((TextView) wifi.findViewById(R.id.netsettext)).getText().toString());

        // the declared card screens start
        assertFalse(Robolectric.buildActivity(AddCitizenActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(AddHealthActivity.class).setup().get().isFinishing());
    }

    @Test
    public void theNewMessageSwitchIsKeptAndStopsAndResumesThePush() {
        MyInfoMessageActivity message = Robolectric.buildActivity(MyInfoMessageActivity.class).setup().get();
        UISwitchButton newMessage = message.findViewById(R.id.newmessageManagement_UISB);
        assertTrue(newMessage.isChecked());
        newMessage.performClick();
        // The default passed is true, so reading false proves the switch's new value was stored.
        assertFalse(prefs().getBoolean("auto_newmessage", true));
        // Turning new messages off also stops the push.
        assertTrue(JPushInterface.isPushStopped(context()));
        // The sound switch is unchecked along with it, and the voice settings row is hidden.
        assertFalse("sound follows", ((UISwitchButton) message.findViewById(R.id.newvoiceManagement_UISB)).isChecked());
        assertEquals(View.GONE, message.findViewById(R.id.voice_layout).getVisibility());

        // A fresh instance must read the stored preference, which shows the switch state outlives
        // the screen.
        message = Robolectric.buildActivity(MyInfoMessageActivity.class).setup().get();
        newMessage = message.findViewById(R.id.newmessageManagement_UISB);
        assertFalse(newMessage.isChecked());
        newMessage.performClick();
        // Turning new messages on again resumes the push.
        assertFalse(JPushInterface.isPushStopped(context()));
        assertTrue(((UISwitchButton) message.findViewById(R.id.newvoiceManagement_UISB)).isChecked());
        assertTrue(((UISwitchButton) message.findViewById(R.id.newshockManagement_UISB)).isChecked());
        // The default passed is false, so true proves that both sound and vibration were stored as
        // on.
        assertTrue(prefs().getBoolean("auto_voice", false) && prefs().getBoolean("auto_shock", false));
    }

    @Test
    public void theGestureSwitchSetsUpAndTurnsOffTheGesture() {
        ActivityController<UserSettingsActivity> controller = Robolectric.buildActivity(UserSettingsActivity.class).setup();
        UserSettingsActivity settings = controller.get();
        Button gesture = settings.findViewById(R.id.btn_user_gesture);
        assertEquals(context().getString(R.string.gesture_switch_off), gesture.getText().toString());
        gesture.performClick();
        // With no gesture stored, the switch opens the set-up screen with a plain start.
        assertEquals(GestureSetUpActivity.class.getName(), startedName(settings));

        // what the set-up screen stores, then back on the settings
        prefs().edit().putString("gesture_lock" + user.getUid(), "MDEy").putBoolean("gesture_lock_FLAG" + user.getUid(), true).commit();
        // Resuming makes the settings read the preferences again and relabel the gesture switch.
        controller.pause().resume();
        assertEquals(context().getString(R.string.gesture_switch_on), gesture.getText().toString());

        gesture.performClick();
        // With a gesture set, turning it off first requires the lock screen, which is started for
        // a result.
        ShadowActivity.IntentForResult lock = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(GestureLockActivity.class.getName(), lock.intent.getComponent().getClassName());
        // An OK result with no data is enough to turn the gesture off and remove its stored
        // pattern.
        shadowOf(settings).receiveResult(lock.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        assertEquals(context().getString(R.string.gesture_switch_off), gesture.getText().toString());
        assertFalse(prefs().contains("gesture_lock" + user.getUid()));

        // a cancelled unlock leaves the settings
        prefs().edit().putBoolean("gesture_lock_FLAG" + user.getUid(), true).commit();
        gesture.performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled unlock does not just leave the gesture on; the settings screen finishes.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutUsOpensTheAgreement() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.tv_agreementLabel_green).performClick();
        assertEquals(UserAgreementActivity.class.getName(), startedName(about));
        about.findViewById(R.id.tv_agreementLabel).performClick();
        assertEquals(UserAgreementActivity.class.getName(), startedName(about));
    }

    @Test
    public void theAppsDialogsShowTheirTextsAndAnswerTheButtons() {
        Activity host = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // A one-element array lets the lambdas below increment a count that the test can read.
        final int[] confirmed = {0};
        CustomDialog custom = new CustomDialog(host, R.style.dialog, "确定删除吗？", "删除", "取消", v -> confirmed[0]++);
        custom.show();
        assertEquals("确定删除吗？", ((TextView) custom.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("删除", ((TextView) custom.findViewById(R.id.yes_tv)).getText().toString());
        // The yes button runs the listener once and dismisses the dialog.
        custom.findViewById(R.id.yes_tv).performClick();
        assertEquals(1, confirmed[0]);
        assertFalse(custom.isShowing());

        // AlertDialog takes a no-argument callback instead of a click listener.
        AlertDialog alert = new AlertDialog(host, R.style.dialog, "网络错误", "重试", "取消", () -> confirmed[0]++);
        alert.show();
        assertEquals("网络错误", ((TextView) alert.findViewById(R.id.title_tv)).getText().toString());
        // Cancel dismisses the dialog without running the callback, so the count stays at 1.
        alert.findViewById(R.id.cancel_btn).performClick();
        assertFalse(alert.isShowing());
        assertEquals(1, confirmed[0]);
        alert.show();
        // OK runs the callback, which raises the count to 2.
        alert.findViewById(R.id.ok_btn).performClick();
        assertEquals(2, confirmed[0]);
    }
}
