/*
 * Walks the forgotten-password flow from the login screen through BackPassStep1, 2 and 3 and back
 * to login. The server is seeded with a user whose old password gets replaced. Each step's intent
 * is taken with started and used to build the next screen. Results are then handed back by hand to
 * step 2 and step 1, so both finish. Step 2's check passes only when the name and ID number match
 * the family member posted to the server at the start.
 */
package com.telratra.medicalrecords.account;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.encrypt.MD5Manager;
import com.telratra.medicalrecords.ui.activity.user.BackPassStep1Activity;
import com.telratra.medicalrecords.ui.activity.user.BackPassStep2Activity;
import com.telratra.medicalrecords.ui.activity.user.BackPassStep3Activity;
import com.telratra.medicalrecords.ui.activity.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import standin.server.StandInServer;

import static com.telratra.medicalrecords.account.AccountTest.post;
import static com.telratra.medicalrecords.account.AccountTest.started;
import static com.telratra.medicalrecords.account.AccountTest.type;
import static com.telratra.medicalrecords.account.AccountTest.untilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forgot password: SMS code, real name and ID number, new password, then log in with it. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    private static final String PHONE = "13800000002";

    @Test
    public void forgottenPasswordIsResetInThreeStepsAndTheNewOneLogsIn() throws Exception {
        StandInServer server = TestEnv.server();
        // addUser returns the uid and then the ticket, which authorise the relative/add request
        // sent from outside the app.
        String[] uidAndToken = server.addUser(PHONE, MD5Manager.md5Encrypt("old123"), "小红");
        // the user has entered herself as a family member, so the server asks for her name and ID number
        post("relative/add", "uid=" + uidAndToken[0] + "&ticket=" + uidAndToken[1] + "&realname="
                + URLEncoder.encode("王小红", "UTF-8") + "&relation=" + URLEncoder.encode("本人", "UTF-8")
                + "&cid=110101198005120030");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forgetPass).performClick();
        BackPassStep1Activity step1 = Robolectric.buildActivity(BackPassStep1Activity.class,
                started(login, BackPassStep1Activity.class)).setup().get();
        type(step1, R.id.txt_phonenum, PHONE);
        step1.findViewById(R.id.btn_verification).performClick();
        // The code typed in is the one the server recorded for this phone.
        TestEnv.until(() -> server.lastCode(PHONE) != null);
        type(step1, R.id.txt_verificationCode, server.lastCode(PHONE));
        step1.findViewById(R.id.btn_confirmRegister).performClick();

        Intent toStep2 = started(step1, BackPassStep2Activity.class);
        BackPassStep2Activity step2 = Robolectric.buildActivity(BackPassStep2Activity.class, toStep2).setup().get();
        // This name is typed only to check that the field accepts the middle dot; it is replaced
        // before confirming.
        type(step2, R.id.et_realName, "买买提·艾力");
        assertEquals("a name with the middle dot can be typed", "买买提·艾力",
                ((EditText) step2.findViewById(R.id.et_realName)).getText().toString());
        type(step2, R.id.et_realName, "王小红");
        // Differs from the posted ID number in the last digit only, so the pair is refused.
        type(step2, R.id.et_sfzNum, "110101198005120031");
        step2.findViewById(R.id.btn_confirm).performClick();
        untilToast("姓名或身份证号码与账号信息不符");
        type(step2, R.id.et_sfzNum, "110101198005120030");
        step2.findViewById(R.id.btn_confirm).performClick();

        Intent toStep3 = started(step2, BackPassStep3Activity.class);
        BackPassStep3Activity step3 = Robolectric.buildActivity(BackPassStep3Activity.class, toStep3).setup().get();
        type(step3, R.id.txt_setPassword, "new456");
        type(step3, R.id.txt_confirmPassword, "new456");
        step3.findViewById(R.id.btn_confirm).performClick();
        Intent toLogin = started(step3, LoginActivity.class);
        TestEnv.until(() -> shadowOf(step3).getResultCode() == Activity.RESULT_OK); // set just after the start, on the answer's thread
        // Results go back in reverse order of opening, step 3's to step 2 and then step 2's to
        // step 1; each finishes on RESULT_OK.
        shadowOf(step2).receiveResult(toStep3, Activity.RESULT_OK, null);
        shadowOf(step1).receiveResult(toStep2, Activity.RESULT_OK, null);
        assertTrue(step2.isFinishing() && step1.isFinishing());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        type(again, R.id.txt_phonenum, PHONE);
        type(again, R.id.txt_password, "new456");
        // Reaching MainActivity with the new password shows the old one was replaced.
        again.findViewById(R.id.btn_login).performClick();
        started(again, MainActivity.class);
    }
}
