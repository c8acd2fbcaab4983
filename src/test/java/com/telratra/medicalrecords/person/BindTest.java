/*
 * Tests binding the account named by an openId extra to a phone number. BindingAccountActivity
 * sends and checks an SMS code, then opens BindingAccountRegisteredActivity. That second screen
 * either sets a password and optional referral code for a new phone, or checks the existing
 * password of a registered one. sendCode and checked chain these steps by reading back the code
 * the server recorded for the mobile, so any test needing the second screen goes through them in
 * that order. Outcomes are verified from the local login user, the MD5 of the password and the
 * server's binding record for OPEN_ID.
 */
package com.telratra.medicalrecords.person;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.zxing.CaptureActivity;
import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.encrypt.MD5Manager;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.user.BackPassStep1Activity;
import com.telratra.medicalrecords.ui.activity.user.BindingAccountActivity;
import com.telratra.medicalrecords.ui.activity.user.BindingAccountRegisteredActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.server.StandInServer;

import static com.telratra.medicalrecords.TestEnv.context;
import static com.telratra.medicalrecords.TestEnv.started;
import static com.telratra.medicalrecords.TestEnv.until;
import static com.telratra.medicalrecords.person.Screens.back;
import static com.telratra.medicalrecords.person.Screens.click;
import static com.telratra.medicalrecords.person.Screens.next;
import static com.telratra.medicalrecords.person.Screens.text;
import static com.telratra.medicalrecords.person.Screens.toast;
import static com.telratra.medicalrecords.person.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BindTest {

    /**
     * Passed into the first screen; server.binding(OPEN_ID) returns what the server stored for it,
     * or null while nothing has been bound.
     */
    private static final String OPEN_ID = "wx-openid-8";

    private StandInServer server;
    private BindingAccountActivity bind;

    @Before
    public void setUp() {
        server = TestEnv.server();
        Intent intent = new Intent(context(), BindingAccountActivity.class).putExtra("openId", OPEN_ID);
        bind = Robolectric.buildActivity(BindingAccountActivity.class, intent).setup().get();
    }

    /** Asks for a code to the phone and waits until the stand-in has sent it. */
    private String sendCode(String mobile) {
        type(bind, R.id.txt_phonenum, mobile);
        click(bind, R.id.btn_verification);
        // The code is generated on the server side, so the test reads it back instead of typing a
        // fixed value.
        until(() -> server.lastCode(mobile) != null);
        return server.lastCode(mobile);
    }

    /** The phone's code checked: the second screen, opened as the first one opens it. */
    private BindingAccountRegisteredActivity checked(String mobile) {
        type(bind, R.id.txt_verificationCode, sendCode(mobile));
        click(bind, R.id.btn_confirmRegister);
        // next builds the second screen from the intent the first one started, so the wait must
        // end before next is called.
        until(() -> shadowOf(bind).peekNextStartedActivity() != null);
        return next(bind, BindingAccountRegisteredActivity.class);
    }

    @Test
    public void aNewPhoneIsBoundWithAPasswordAndAScannedReferralCode() {
        BindingAccountRegisteredActivity second = checked("13900000008");
        // An unregistered phone gets the set-password text, and the forgot-password link stays
        // hidden.
        assertEquals("手机号未注册,请设置登录密码绑定", text(second, R.id.tv_registeredOrUnregistered));
        assertFalse(second.findViewById(R.id.tv_forgetPass).isShown());

        click(second, R.id.iv_twocode);
        // The scanner's entry and confirm controls feed text back as a result; after back returns
        // to the second screen, that text must appear as the referral code.
        CaptureActivity scanner = next(second, CaptureActivity.class);
        type(scanner, R.id.standin_capture_code, "YB2016");
        click(scanner, R.id.standin_capture_confirm);
        back(second, scanner);
        assertEquals("YB2016", text(second, R.id.txt_RecommendCode));

        type(second, R.id.txt_setPassword, "abc_123");
        click(second, R.id.btn_confirm);
        until(second::isFinishing);
        assertTrue(started(second, MainActivity.class));
        UserEntity user = UserEntityDbHelper.selectLoginUser(context());
        assertEquals("13900000008", user.getMobile());
        // The stored password is the MD5 of the typed text, so the expected value goes through
        // md5Encrypt too.
        assertEquals(MD5Manager.md5Encrypt("abc_123"), user.getPassword());
        // binding returns an array of mobile and referral code; both sides are turned into lists
        // so assertEquals compares contents, not array identity.
        assertEquals(Arrays.asList("13900000008", "YB2016"), Arrays.asList(server.binding(OPEN_ID)));
        // Returning from the bound second screen must also finish the first one.
        back(bind, second);
        assertTrue(bind.isFinishing());
    }

    @Test
    public void aRegisteredPhoneIsBoundWithItsOwnPassword() {
        // The server gets a registered user with an MD5 password, so the second screen switches to
        // login mode and hides the referral row.
        server.addUser("13900000009", MD5Manager.md5Encrypt("abc123"), "老王");
        BindingAccountRegisteredActivity second = checked("13900000009");
        assertEquals("手机号已注册,请直接登录", text(second, R.id.tv_registeredOrUnregistered));
        assertFalse(second.findViewById(R.id.ll_RecommendCode).isShown());

        type(second, R.id.txt_setPassword, "abc1234");
        click(second, R.id.btn_confirm);
        // A wrong password shows a toast and creates no binding. The right one logs in and takes
        // the nickname from the server's record.
        until(() -> "密码错误".equals(toast()));
        assertNull(server.binding(OPEN_ID));
        type(second, R.id.txt_setPassword, "abc123");
        click(second, R.id.btn_confirm);
        until(second::isFinishing);
        assertTrue(started(second, MainActivity.class));
        assertEquals("老王", UserEntityDbHelper.selectLoginUser(context()).getNickname());
    }

    @Test
    public void forgotPasswordOpensTheFirstResetStep() {
        // Built directly with the extra flag set to the string "true", skipping the code step.
        // Forgot-password must start the first reset step and finish this screen.
        BindingAccountRegisteredActivity second = Robolectric.buildActivity(BindingAccountRegisteredActivity.class,
                new Intent(context(), BindingAccountRegisteredActivity.class).putExtra("flag", "true")).setup().get();
        click(second, R.id.tv_forgetPass);
        assertTrue(started(second, BackPassStep1Activity.class));
        assertTrue(second.isFinishing());
    }

    @Test
    public void aWrongCodeIsRefused() {
        String code = sendCode("13900000008");
        // Types a code that always differs from the sent one: 111111 when the real code happens to
        // be 000000, otherwise 000000.
        type(bind, R.id.txt_verificationCode, code.equals("000000") ? "111111" : "000000");
        click(bind, R.id.btn_confirmRegister);
        // A wrong code is reported in a dialog's tv_content, and no activity may be started.
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("验证码错误", ((TextView) tip.findViewById(R.id.tv_content)).getText().toString());
        assertNull(shadowOf(bind).getNextStartedActivity());
    }
}
