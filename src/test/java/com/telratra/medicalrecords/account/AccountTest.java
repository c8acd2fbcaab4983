/*
 * Drives the account screens under Robolectric against the server from TestEnv.server(). Each test
 * builds an activity, fills its fields with type and clicks its buttons. It then uses started to
 * check the next screen's intent and builds that screen from it. Outcomes are read from three
 * sides: toasts through untilToast, the local user rows through UserEntityDbHelper, and result
 * codes through the shadows. The static helpers type, started, untilToast and post are imported by
 * the other account tests, so changes to them reach those tests too.
 */
package com.telratra.medicalrecords.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.encrypt.MD5Manager;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.user.LoginActivity;
import com.telratra.medicalrecords.ui.activity.user.MessageCentreActivity;
import com.telratra.medicalrecords.ui.activity.user.RegisterActivity;
import com.telratra.medicalrecords.ui.activity.user.RegisterLoginActivity;
import com.telratra.medicalrecords.ui.activity.user.UserSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in, log out and the forced re-login, through the app's screens and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * One phone for all four tests; whether its account exists is set up per test by addUser,
     * loginUser or the registration flow itself.
     */
    private static final String PHONE = "13800000001";
    private StandInServer server;

    @Before
    public void setUp() {
        // Taken before each test; the tests read the codes it records and seed users into it.
        server = TestEnv.server();
    }

    /**
     * Writes the text with setText, bypassing key events; throws ClassCastException if the id is
     * not an EditText and NullPointerException if the screen has no such view.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the screen to start another one and hands back its intent. */
    static Intent started(Activity activity, Class<?> expected) {
        // Peeks first so waiting does not consume the intent; only then is it taken off the queue,
        // so successive calls check successive starts in order.
        TestEnv.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Compares class names, so a start of any other screen fails the test rather than being
        // skipped.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void untilToast(String text) {
        // The literal is the receiver, so a null text before any toast has shown is just false,
        // not an exception.
        TestEnv.until(() -> text.equals(TestEnv.toastText()));
    }

    @Test
    public void newUserRegistersFromTheEntryScreenWithTheCodeTheServerSent() {
        RegisterLoginActivity entry = Robolectric.buildActivity(RegisterLoginActivity.class).setup().get();
        entry.findViewById(R.id.btn_register).performClick();
        Intent toRegister = started(entry, RegisterActivity.class);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();

        register.findViewById(R.id.btn_getPhoneCode).performClick();
        untilToast("用户手机号码不能为空");
        type(register, R.id.txt_phonenum, PHONE);
        register.findViewById(R.id.btn_getPhoneCode).performClick();
        // Waits until the server has recorded a code for this phone, then uses it as the user
        // would from the SMS.
        TestEnv.until(() -> server.lastCode(PHONE) != null);
        String code = server.lastCode(PHONE);

        // A code that cannot be the real one: if the server sent 111111, then 222222 is typed,
        // otherwise 111111.
        type(register, R.id.txt_verificationCode, code.equals("111111") ? "222222" : "111111");
        type(register, R.id.txt_setPassword, "abc123");
        type(register, R.id.txt_confirmPassword, "abc123");
        register.findViewById(R.id.btn_confirmRegister).performClick();
        untilToast("验证码错误");
        // A refused code must leave no logged-in user in the local database.
        assertNull(UserEntityDbHelper.selectLoginUser(register));

        type(register, R.id.txt_verificationCode, code);
        register.findViewById(R.id.btn_confirmRegister).performClick();
        started(register, MainActivity.class);
        UserEntity user = UserEntityDbHelper.selectLoginUser(register);
        assertEquals(PHONE, user.getMobile());
        // The local row keeps the MD5 of the password, not the plain text.
        assertEquals(MD5Manager.md5Encrypt("abc123"), user.getPassword());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // The entry screen is fed the result by hand through its shadow; on RESULT_OK it is
        // expected to finish.
        shadowOf(entry).receiveResult(toRegister, Activity.RESULT_OK, null);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void registeredUserLogsInWithTheRightPasswordOnly() {
        // The server is seeded with the password's MD5, the form the app sends and compares.
        server.addUser(PHONE, MD5Manager.md5Encrypt("abc123"), "小明");
        RegisterLoginActivity entry = Robolectric.buildActivity(RegisterLoginActivity.class).setup().get();
        entry.findViewById(R.id.btn_login).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(entry, LoginActivity.class))
                .setup().get();

        type(login, R.id.txt_phonenum, PHONE);
        // Differs from the stored password by the last character only.
        type(login, R.id.txt_password, "abc124");
        login.findViewById(R.id.btn_login).performClick();
        untilToast("密码错误");
        assertNull(UserEntityDbHelper.selectLoginUser(login));

        type(login, R.id.txt_password, "abc123");
        login.findViewById(R.id.btn_login).performClick();
        started(login, MainActivity.class);
        UserEntity user = UserEntityDbHelper.selectLoginUser(login);
        assertEquals("小明", user.getNickname());
        // State 0 marks the logged-in row; the logout tests expect 1 afterwards.
        assertEquals(0, user.getState());
    }

    @Test
    public void logOutFromTheSettingsLeadsToTheLoginScreenWithThePhoneFilledIn() {
        // Puts the user in place as logged in without going through the screens.
        TestEnv.loginUser(PHONE, "abc123", "小明");
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_user_out).performClick();
        // The logout button opens a confirmation dialog, which is the latest dialog shown.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.userout_btn_sure).performClick();

        Intent toLogin = started(settings, LoginActivity.class);
        assertNull(UserEntityDbHelper.selectLoginUser(settings));
        // Logging out keeps the user's row with state 1, found by selectLogOutUser rather than
        // selectLoginUser.
        assertEquals(1, UserEntityDbHelper.selectLogOutUser(settings).get(0).getState());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // The login screen built from the logout intent has the phone filled in.
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.txt_phonenum)).getText().toString());
    }

    @Test
    public void aLoginOnAnotherDeviceSendsThisOneBackToTheEntryScreen() throws Exception {
        TestEnv.loginUser(PHONE, "abc123", "小明");
        // the same account logs in on another device: this device's ticket goes stale
        post("user/login", "mobile=" + PHONE + "&pwd=" + MD5Manager.md5Encrypt("abc123"));

        // Opening the message centre with the now stale ticket is expected to lead to the entry
        // screen, a toast and a local logout.
        MessageCentreActivity messages = Robolectric.buildActivity(MessageCentreActivity.class).setup().get();
        started(messages, RegisterLoginActivity.class);
        assertEquals("您的账号已在其他设备登录，请重新登录", TestEnv.toastText());
        assertNull(UserEntityDbHelper.selectLoginUser(messages));
        assertEquals(1, UserEntityDbHelper.selectLogOutUser(messages).get(0).getState());
    }

    /** A request to the server stand-in from outside the app (another device). */
    static void post(String path, String form) throws Exception {
        // REQUESTURL is the app's own base address, so this reaches the same server the app uses;
        // the path is appended as given.
        HttpURLConnection c = (HttpURLConnection) new URL(
                com.telratra.medicalrecords.common.AppConfig.REQUESTURL + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written as given, so callers must URL-encode non-ASCII values, as
        // ResetPasswordTest does.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any answer other than 200 fails the test; the response stream is then closed to release
        // the connection.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }
}
