/*
 * Robolectric tests of the profile screen and the screens it opens: nickname, password, phone
 * number with an SMS code, head photo through the gallery and the cropper, the person tab on the
 * home screen, and feedback. setUp logs a user in and opens the profile before each test. Screens
 * the profile starts are rebuilt from the intents Robolectric recorded, and their results are
 * handed back by hand with receiveResult, because Robolectric does not route results between
 * activities. The toast helper runs the main looper before reading the toast. The user helper
 * reads the logged-in user from the database, so null means logged out.
 */
package com.telratra.medicalrecords.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telratra.gallery.activity.GalleryActivity;
import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.encrypt.MD5Manager;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.family.FamilyTest;
import com.telratra.medicalrecords.ui.activity.user.AlterNickNameActivity;
import com.telratra.medicalrecords.ui.activity.user.CropperActivity;
import com.telratra.medicalrecords.ui.activity.user.ModifyPasswordActivity;
import com.telratra.medicalrecords.ui.activity.user.ModifyRegisterPhoneActivity;
import com.telratra.medicalrecords.ui.activity.user.RegisterLoginActivity;
import com.telratra.medicalrecords.ui.activity.user.UserCommitActivity;
import com.telratra.medicalrecords.ui.activity.user.UserInfoManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import standin.server.StandInServer;

import static com.telratra.medicalrecords.TestEnv.context;
import static com.telratra.medicalrecords.TestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private StandInServer server;
    /**
     * This profile instance is the one whose recorded starts next() reads, and uploadAPhoto also
     * drives this instance, not one started from home.
     */
    private UserInfoManagerActivity profile;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.loginUser("13800000001", "abc123", "小明");
        profile = Robolectric.buildActivity(UserInfoManagerActivity.class).setup().get();
    }

    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return TestEnv.toastText();
    }

    /**
     * setText skips the keyboard but still passes through the field's input filters, which is why
     * the typed digits are dropped in changeTheNickname.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static UserEntity user() {
        // This returns null once no user is logged in, and the password and phone tests rely on
        // that.
        return UserEntityDbHelper.selectLoginUser(context());
    }

    /** The screen the profile started for a result, built from that intent. */
    private <T extends Activity> T next(Class<T> screen) {
        // Each call takes the next recorded start for a result, so the assertion fails if the last
        // click started a different screen or started nothing for a result.
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // The screen is built from the recorded intent so that it gets the extras the profile put
        // on it.
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    @Test
    public void changeTheNickname() {
        assertEquals("小明", ((TextView) profile.findViewById(R.id.tv_nickName)).getText().toString());
        profile.findViewById(R.id.rl_nickName).performClick();
        AlterNickNameActivity alter = next(AlterNickNameActivity.class);
        EditText field = alter.findViewById(R.id.txt_phone_num);
        field.setText("小明1");
        assertEquals("digits are refused as they are typed", "小明", field.getText().toString());
        // An empty nickname is refused on the screen, and its toast appears right after the looper
        // runs.
        field.setText("");
        alter.findViewById(R.id.btn_login).performClick();
        assertEquals("用户昵称不能为空", toast());
        // These are 21 letters, one more than the 20-character limit named in the toast.
        field.setText("abcdefghijklmnopqrstu");
        alter.findViewById(R.id.btn_login).performClick();
        until(() -> "昵称不能超过20个字符".equals(TestEnv.toastText()));
        // The test waits for the latest dialog to close before the next submit.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());

        field.setText("大明");
        alter.findViewById(R.id.btn_login).performClick();
        until(alter::isFinishing);
        // A successful change is written to the logged-in user's row in the database.
        assertEquals("大明", user().getNickname());
        // Only the component of the request intent matters here; the nickname travels in the
        // result intent the alter screen set.
        shadowOf(profile).receiveResult(new Intent(profile, AlterNickNameActivity.class), Activity.RESULT_OK,
                shadowOf(alter).getResultIntent());
        assertEquals("大明", ((TextView) profile.findViewById(R.id.tv_nickName)).getText().toString());
    }

    @Test
    public void changeThePassword() {
        profile.findViewById(R.id.btn_toModifypass).performClick();
        // The password screen is started normally, not for a result, so the plain next-started
        // intent is read.
        Intent started = shadowOf(profile).getNextStartedActivity();
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, started).setup().get();
        modify.findViewById(R.id.btn_login).performClick();
        // Submitting with every field empty is stopped first at the old password.
        assertEquals("请输入原密码", toast());
        type(modify, R.id.et_oldpass, "abc123");
        type(modify, R.id.et_newpass, "new456");
        // The new password and its confirmation differ, and that is caught before any server call.
        type(modify, R.id.et_confirm_pwd, "new789");
        modify.findViewById(R.id.btn_login).performClick();
        assertEquals("确认密码与设置密码不一致", toast());
        // A new password equal to the old one is also refused at once, without waiting.
        type(modify, R.id.et_newpass, "abc123");
        type(modify, R.id.et_confirm_pwd, "abc123");
        modify.findViewById(R.id.btn_login).performClick();
        assertEquals("新密码和旧密码不能相同", toast());
        // A well-formed request with a wrong old password reaches the server, so the test waits
        // for the toast instead of running the looper once.
        type(modify, R.id.et_oldpass, "wrong1");
        type(modify, R.id.et_newpass, "new456");
        type(modify, R.id.et_confirm_pwd, "new456");
        modify.findViewById(R.id.btn_login).performClick();
        until(() -> "原密码错误".equals(TestEnv.toastText()));

        // Only the old password is corrected; the new and confirm fields still hold "new456".
        type(modify, R.id.et_oldpass, "abc123");
        modify.findViewById(R.id.btn_login).performClick();
        // A successful change logs the user out and sends them to the login screen.
        until(modify::isFinishing);
        assertEquals("修改密码成功，请重新登录", TestEnv.toastText());
        assertNull("logged out", user());
        assertEquals(RegisterLoginActivity.class.getName(),
                shadowOf(modify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeThePhoneWithTheSmsCode() {
        profile.findViewById(R.id.rl_userphone).performClick();
        Intent started = shadowOf(profile).getNextStartedActivity();
        ModifyRegisterPhoneActivity phone = Robolectric.buildActivity(ModifyRegisterPhoneActivity.class, started).setup().get();
        phone.findViewById(R.id.btn_verification).performClick();
        assertEquals("用户手机号码不能为空", toast());
        // Seven digits are too short to be a phone number, so the format check refuses them before
        // any code is requested.
        type(phone, R.id.txt_phone_num, "1390000");
        phone.findViewById(R.id.btn_verification).performClick();
        assertEquals("请输入正确的手机号码", toast());

        type(phone, R.id.txt_phone_num, "13900000002");
        phone.findViewById(R.id.btn_verification).performClick();
        // The test waits until the server has issued a code for the new number and the send button
        // has been disabled.
        until(() -> server.lastCode("13900000002") != null && !phone.findViewById(R.id.btn_verification).isEnabled());
        type(phone, R.id.txt_password, "abc123");
        // The code typed here is always different from the issued one: if the server's code is
        // "000000", "111111" is typed instead.
        type(phone, R.id.txt_verificationCode, "000000".equals(server.lastCode("13900000002")) ? "111111" : "000000");
        phone.findViewById(R.id.btn_confirm).performClick();
        until(() -> "验证码错误".equals(TestEnv.toastText()));

        // Only the code is corrected; the password field still holds "abc123".
        type(phone, R.id.txt_verificationCode, server.lastCode("13900000002"));
        phone.findViewById(R.id.btn_confirm).performClick();
        until(phone::isFinishing);
        assertEquals("修改手机号码成功", TestEnv.toastText());
        assertNull("the old account is dropped; the user logs in with the new phone", user());
        assertEquals(RegisterLoginActivity.class.getName(),
                shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks the picture on the profile, crops and uploads it; returns the cropper's answer. */
    private Intent uploadAPhoto(String picture) {
        // Clicking the icon starts the gallery for a result, and the reply below hands back the
        // picture path under "head_portrait".
        profile.findViewById(R.id.btn_usercenter_usericon).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putExtra("head_portrait", picture));

        // The gallery result makes the profile start the cropper for a result.
        CropperActivity cropper = next(CropperActivity.class);
        cropper.findViewById(R.id.Button_crop).performClick();
        until(cropper::isFinishing);
        // After the crop, the upload stores a URL as the user's head shot.
        assertTrue(user().headshoturl.startsWith("http://"));
        return shadowOf(cropper).getResultIntent();
    }

    @Test
    public void changeMyOwnPhotoThroughCropper() throws IOException {
        // The picture comes from FamilyTest.picture; the other photo test passes the sizes in the
        // opposite order.
        Intent result = uploadAPhoto(FamilyTest.picture(400, 300));
        shadowOf(profile).receiveResult(new Intent(profile, CropperActivity.class), Activity.RESULT_OK, result);
        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.btn_usercenter_usericon)).getDrawable()).getBitmap();
        Bitmap cropped = BitmapFactory.decodeFile(result.getStringExtra("data"));
        // The aspect ratios are compared by cross-multiplying so no division rounds. For example,
        // a 200×200 crop shown at 120×120 gives 200·120 = 200·120.
        assertEquals("the crop shows", cropped.getWidth() * shown.getHeight(), cropped.getHeight() * shown.getWidth());
        // The profile passes the cropper's result intent on unchanged as its own result.
        assertEquals(result, shadowOf(profile).getResultIntent());
    }

    @Test
    public void withoutAPictureTheCropperCannotCrop() {
        // Built without an intent, the cropper has no picture, so its crop button stays disabled.
        CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class).setup().get();
        assertFalse(cropper.findViewById(R.id.Button_crop).isEnabled());
    }

    @Test
    public void thePersonCentreShowsAPlaceholderAndKeepsItsButtonsOnScreenWithAPhoto() throws IOException {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.tab_person).performClick();
        ImageView icon = home.get().findViewById(R.id.btn_usercenter_usericon);
        // Before any photo is uploaded, the icon shows the ic_personage placeholder resource.
        assertEquals(R.drawable.ic_personage, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The button height without a photo is kept as the reference for the layout checks below.
        int whole = home.get().findViewById(R.id.btn_aboutUs).getHeight();
        icon.performClick();
        assertTrue(TestEnv.started(home.get(), UserInfoManagerActivity.class));

        // The upload runs through setUp's profile instance; the home screen sees it only through
        // the stored user.
        uploadAPhoto(FamilyTest.picture(300, 400));
        // Pausing and resuming home makes it load the user's photo again.
        home.pause().resume();
        until(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.ic_personage);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        // at[1] is the view's top in window coordinates, so it can be compared with the buttons'
        // positions.
        home.get().findViewById(R.id.bottom_layout).getLocationInWindow(at);
        int tabBarTop = at[1];
        for (int id : new int[]{R.id.btn_setting, R.id.btn_feedback, R.id.btn_aboutUs}) {
            View button = home.get().findViewById(id);
            button.getLocationInWindow(at);
            // Each button must keep its full pre-photo height, and its bottom (top + height) must
            // not pass the tab bar's top.
            assertTrue("whole, above the tab bar", button.getHeight() == whole && at[1] + whole <= tabBarTop);
        }
    }

    @Test
    public void sendFeedback() {
        UserCommitActivity commit = Robolectric.buildActivity(UserCommitActivity.class).setup().get();
        commit.findViewById(R.id.btn_commit).performClick();
        assertEquals("请输入您的建议", toast());
        type(commit, R.id.et_advices, "希望增加体检报告");
        commit.findViewById(R.id.btn_commit).performClick();
        // The test waits for both the success toast and the cleared text field.
        until(() -> "反馈成功".equals(TestEnv.toastText())
                && ((EditText) commit.findViewById(R.id.et_advices)).getText().length() == 0);
    }
}
