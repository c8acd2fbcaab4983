/*
 * Drives the family member screens under Robolectric against the server that TestEnv starts: the
 * member list, the member detail screen, photo picking and cropping. It checks both what the
 * screens show and what ends up in the family and card tables. Members are created with the same
 * add-family request the app sends, and the data object of the answer is parsed and stored, so the
 * server and the database agree from the start. Dialogs are reached through
 * ShadowDialog.getLatestDialog, so each step must open its dialog before submit types into it.
 * Waits either poll with until or, on purpose, with answered, which leaves the main looper queued.
 */
package com.telratra.medicalrecords.family;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.telratra.gallery.activity.GalleryActivity;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.db.MedicalCardDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.net.RequestManager;
import com.telratra.medicalrecords.ui.activity.user.CropImageForFriendActivity;
import com.telratra.medicalrecords.ui.activity.user.FriendInfoActivity;
import com.telratra.medicalrecords.ui.activity.user.FriendManagerActivity;
import com.telratra.medicalrecords.ui.view.FamilyAddDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.telratra.medicalrecords.TestEnv.context;
import static com.telratra.medicalrecords.TestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

    /**
     * ID number of the first member in most tests. The failure test checks that it is kept when an
     * edit is refused.
     */
    private static final String FATHER_CID = "110101196001010017";

    @Before
    public void setUp() {
        // Every test gets a fresh server and a logged-in user, and addMember sends its request as
        // that user.
        TestEnv.server();
        TestEnv.loginUser("13800000001", "abc123", "小明");
    }

    /** Adds a member on the stand-in and stores it, as the add-family hosts do. */
    static Family addMember(String name, String relation, String cid) {
        // A one-element array, so the anonymous callback can hand the body back. On failure it
        // holds the exception text instead, so the wait still ends.
        final String[] body = new String[1];
        RequestManager.reuqestAddFimilies(context(), RequestUrls.URL_ADD_FAMILIES, name, relation, cid,
                new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        body[0] = e.toString();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        body[0] = response.body().string();
                    }
                });
        until(() -> body[0] != null);
        // The parsed data object becomes the stored row, so its fid is the server's id, and the
        // screens find the member by it.
        Family family = JsonParseUtil.parseJsonObject2Family(JsonParseUtil.parse2Json(body[0]).optJSONObject("data"));
        FamilyDbHelper.insert(context(), family);
        return family;
    }

    private static FriendInfoActivity openMember(Family family) {
        Intent intent = new Intent(context(), FriendInfoActivity.class).putExtra("id", family.fid);
        // setup runs create, start and resume, so the screen has loaded by the time it returns.
        return Robolectric.buildActivity(FriendInfoActivity.class, intent).setup().get();
    }

    private static Family stored(int fid) {
        return FamilyDbHelper.selecte(context(), "familyid=" + fid, null, false);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The last toast, once the posted ones are shown. */
    private static String toast() {
        // Toasts are posted to the main looper; idling it first makes the latest one visible to
        // TestEnv.toastText.
        shadowOf(Looper.getMainLooper()).idle();
        return TestEnv.toastText();
    }

    /** Types into a field of the dialog shown last and presses its confirm button. */
    private static void submit(int fieldId, String text) {
        // Takes the dialog the previous click opened, so callers must click first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(fieldId)).setText(text);
        dialog.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void addOpenAndDeleteAMemberByLongPress() {
        FriendManagerActivity manager = Robolectric.buildActivity(FriendManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.list_friends);
        TextView empty = manager.findViewById(R.id.empty_tv);
        // Before any member exists, the empty list shows the hint.
        assertEquals("您还没有亲友 请点击右上角的+按钮添加亲友", empty.getText().toString());

        // The + button has no id, so it is found as the third child of the back button's parent,
        // and its text is checked before the click.
        View plus = ((ViewGroup) manager.findViewById(R.id.backBtn).getParent()).getChildAt(2);
        assertEquals("+", ((TextView) plus).getText().toString());
        plus.performClick();
        FamilyAddDialog add = (FamilyAddDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edit_name)).setText("王大山");
        ((EditText) add.findViewById(R.id.edt_id)).setText(FATHER_CID);
        ((Spinner) add.findViewById(R.id.sp_relative)).setSelection(1);
        add.findViewById(R.id.confirm).performClick();
        // The list fills once the server answers and the member is stored.
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals("王大山", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.friendName)).getText().toString());

        Family member = FamilyDbHelper.selecte(context(), "name='王大山'", null, false);
        // Tapping the row opens the detail screen with the stored member's familyid as the id
        // extra.
        list.getAdapter().getView(0, null, list).performClick();
        Intent opened = shadowOf(manager).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(member.fid, opened.getIntExtra("id", 0));

        // A long press and then confirm deletes the member from the table and empties the list,
        // and the empty hint shows again.
        list.getAdapter().getView(0, null, list).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        until(() -> list.getAdapter().getCount() == 0);
        assertNull(stored(member.fid));
        assertTrue(empty.isShown());
    }

    @Test
    public void theUserHimselfHasNoDeleteDialog() {
        addMember("小明", "本人", "110101199001010011");
        FriendManagerActivity manager = Robolectric.buildActivity(FriendManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.list_friends);
        Dialog before = ShadowDialog.getLatestDialog();
        // A long press on the row of relation 本人 opens no dialog, so the latest dialog is still
        // the same object as before.
        list.getAdapter().getView(0, null, list).performLongClick();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void editNameIdNumberMobileAndInsuranceCard() {
        Family member = addMember("王大山", "父亲", FATHER_CID);
        FriendInfoActivity info = openMember(member);

        // Each field edit takes the same steps: click its button, type into the dialog and
        // confirm, then wait for the screen text before checking the stored row.
        info.findViewById(R.id.btn_updateRealName).performClick();
        submit(R.id.edit_name, "王山");
        until(() -> "王山".equals(text(info, R.id.tv_friendRealName)));
        assertEquals("王山", stored(member.fid).name);
        // Reopening the name dialog shows the saved name. It is dismissed so that the next button
        // opens a fresh dialog.
        info.findViewById(R.id.btn_updateRealName).performClick();
        assertEquals("王山", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_name)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        info.findViewById(R.id.btn_updateidCID).performClick();
        submit(R.id.edt_id, "110101196203040028");
        until(() -> "110101196203040028".equals(text(info, R.id.tv_friendSFZNum)));
        assertEquals("110101196203040028", stored(member.fid).cid);
        // A new ID number also changes the gender and birthday the screen shows.
        assertEquals("女", text(info, R.id.tv_friendGender));
        assertEquals("1962-03-04", text(info, R.id.tv_friendBirthday));

        info.findViewById(R.id.btn_updateMobile).performClick();
        submit(R.id.edt_mobile, "13900000002");
        until(() -> "13900000002".equals(text(info, R.id.tv_friendMobile)));
        assertEquals("13900000002", stored(member.fid).mobile);

        info.findViewById(R.id.btn_insuranceCard).performClick();
        submit(R.id.edt_insuranceCard, "SB123456");
        // Once an insurance number is saved, the add button gives way to the card row showing that
        // number.
        until(() -> info.findViewById(R.id.ll_insuranceCard).isShown());
        assertEquals("SB123456", text(info, R.id.tv_insuranceCardNum));
        info.findViewById(R.id.iv_insuranceCardModify).performClick();
        submit(R.id.edt_insuranceCard, "SB654321");
        until(() -> "SB654321".equals(text(info, R.id.tv_insuranceCardNum)));
        assertEquals("SB654321", stored(member.fid).insuranceid);
        // Deleting the insurance card stores an empty string, not null, and brings the add button
        // back.
        info.findViewById(R.id.iv_insuranceCardDel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        until(() -> info.findViewById(R.id.btn_insuranceCard).isShown());
        assertEquals("", stored(member.fid).insuranceid);
    }

    @Test
    public void editsAreCheckedAndAFailureAnswerIsShown() {
        Family member = addMember("王大山", "父亲", FATHER_CID);
        addMember("李四", "母亲", "110101196202020024");
        FriendInfoActivity info = openMember(member);

        // Each bad value is refused with a toast right after submit, without waiting for the
        // server.
        info.findViewById(R.id.btn_updateRealName).performClick();
        submit(R.id.edit_name, "");
        assertEquals("真实姓名不能为空", toast());
        info.findViewById(R.id.btn_updateidCID).performClick();
        submit(R.id.edt_id, "1101011960");
        assertEquals("请输入正确的身份证号", toast());
        info.findViewById(R.id.btn_updateMobile).performClick();
        submit(R.id.edt_mobile, "12345");
        assertEquals("请输入正确的手机号码", toast());
        info.findViewById(R.id.btn_insuranceCard).performClick();
        submit(R.id.edt_insuranceCard, "SB1");
        assertEquals("社保卡号为6-20位字母或数字", toast());

        // the stand-in refuses an ID number another member has
        info.findViewById(R.id.btn_updateidCID).performClick();
        // The server refuses an ID number that the second member already holds. The toast is
        // polled because it comes only after the answer, and the stored number stays the old one.
        submit(R.id.edt_id, "110101196202020024");
        until(() -> "该家人已存在".equals(toast()));
        assertEquals(FATHER_CID, stored(member.fid).cid);
    }

    @Test
    public void addChangeAndDeleteAHospitalCard() {
        // Two hospitals fill the card dialog's spinner: position 0 is the first, position 1 the
        // second.
        HospitalDbHelper.insertAll(context(), Arrays.asList(
                new Hospital(1, "H1001", "北京协和医院", "1", null, null, null),
                new Hospital(2, "H1002", "北京大学第一医院", "1", null, null, null)));
        Family member = addMember("王大山", "父亲", FATHER_CID);
        FriendInfoActivity info = openMember(member);
        ListView cards = info.findViewById(R.id.list_medicalCards);

        info.findViewById(R.id.btn_medicalCard).performClick();
        submit(R.id.et_medicalCard, "12");
        assertEquals("就诊卡号为6-20位字母或数字", toast());
        // The refused number left the dialog in place, so this submit types into the same dialog.
        submit(R.id.et_medicalCard, "XH00012345");
        until(() -> cards.getAdapter().getCount() == 1);
        assertEquals("北京协和医院", ((TextView) cards.getAdapter().getView(0, null, cards).findViewById(R.id.tv_hospitalname)).getText().toString());
        // Adding the first card raises infoCompletion to 60%; deleting it below brings it back to
        // 40%.
        assertEquals("60%", stored(member.fid).infoCompletion);

        cards.getAdapter().getView(0, null, cards).findViewById(R.id.iv_medicalCardModify).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        // The modify icon opens the dialog filled with the card's current number.
        assertEquals("XH00012345", ((EditText) edit.findViewById(R.id.et_medicalCard)).getText().toString());
        ((Spinner) edit.findViewById(R.id.sp_medicalCard)).setSelection(1);
        submit(R.id.et_medicalCard, "BD0000678");
        // Position 1 moves the card to the second hospital. The wait polls storage because the row
        // changes only after the server answers.
        until(() -> MedicalCardDbHelper.selecte(context(), "cardNum='BD0000678'", null, false) != null);
        MedicalCard changed = MedicalCardDbHelper.selecte(context(), "cardNum='BD0000678'", null, false);
        assertEquals("H1002", changed.hospitalCode);
        assertEquals("北京大学第一医院", ((TextView) cards.getAdapter().getView(0, null, cards).findViewById(R.id.tv_hospitalname)).getText().toString());

        cards.getAdapter().getView(0, null, cards).findViewById(R.id.iv_medicalCardDel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        until(() -> cards.getAdapter().getCount() == 0);
        List<MedicalCard> left = MedicalCardDbHelper.selecteAll(context(), "subjection=" + member.fid, null, false);
        assertTrue(left.isEmpty());
        assertEquals("40%", stored(member.fid).infoCompletion);
    }

    /** Waits for a delete's answer without running the main looper, so what it posts stays queued. */
    private static void answered(BooleanSupplier deleted) throws InterruptedException {
        // Polls the condition every 20 ms for up to 30 s, without idling the main looper.
        long end = System.currentTimeMillis() + 30000;
        while (!deleted.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The final 200 ms pause runs even after a timeout.
        Thread.sleep(200);
    }

    @Test
    public void twoRowsDeletedBeforeTheFirstAnswerAreBothRemoved() throws InterruptedException {
        HospitalDbHelper.insertAll(context(), Arrays.asList(
                new Hospital(1, "H1001", "北京协和医院", "1", null, null, null),
                new Hospital(2, "H1002", "北京大学第一医院", "1", null, null, null)));
        Family father = addMember("王大山", "父亲", FATHER_CID);
        addMember("李四", "母亲", "110101196202020024");
        FriendInfoActivity info = openMember(father);
        ListView cards = info.findViewById(R.id.list_medicalCards);
        info.findViewById(R.id.btn_medicalCard).performClick();
        // Idling lets the spinner report its selection before submit.
        shadowOf(Looper.getMainLooper()).idle(); // the hospital list reports its selection
        submit(R.id.et_medicalCard, "XH00012345");
        until(() -> cards.getAdapter().getCount() == 1);
        info.findViewById(R.id.btn_medicalCard).performClick();
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_medicalCard)).setSelection(1);
        // Same step for the second card, at hospital position 1.
        shadowOf(Looper.getMainLooper()).idle();
        submit(R.id.et_medicalCard, "BD0000678");
        until(() -> cards.getAdapter().getCount() == 2);
        for (String number : new String[]{"XH00012345", "BD0000678"}) {
            // Rows may come back in either order, so each number's row is found by checking row 0.
            int row = number.equals(((MedicalCard) cards.getAdapter().getItem(0)).cardNum) ? 0 : 1;
            cards.getAdapter().getView(row, null, cards).findViewById(R.id.iv_medicalCardDel).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
            // Storage loses the card while the list's handling of the answer stays queued. The
            // second row index therefore still refers to the unchanged adapter, and both deletes
            // are answered before either answer reaches the list.
            answered(() -> MedicalCardDbHelper.selecte(context(), "cardNum='" + number + "'", null, false) == null);
        }
        // This wait runs the queued work, so both removals must land.
        until(() -> cards.getAdapter().getCount() == 0);

        FriendManagerActivity manager = Robolectric.buildActivity(FriendManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.list_friends);
        // The same holds for the two members: indexes 0 and 1 stay valid because neither removal
        // has reached the list yet.
        for (int row = 0; row < 2; row++) {
            list.getAdapter().getView(row, null, list).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
            // fid is read after the click, from the adapter that has not changed yet.
            int fid = ((Family) list.getAdapter().getItem(row)).fid;
            answered(() -> stored(fid) == null);
        }
        until(() -> list.getAdapter().getCount() == 0);
    }

    /** A picture file as the gallery hands back. */
    public static String picture(int width, int height) throws IOException {
        // A solid blue 400 x 300 PNG in the cache directory under a fixed name, so each call
        // overwrites the last.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void changeAMembersPhotoThroughGalleryAndCrop() throws IOException {
        Family member = addMember("王大山", "父亲", FATHER_CID);
        FriendInfoActivity info = openMember(member);
        info.findViewById(R.id.riv_friendIcon).performClick();
        // The photo tap starts the gallery for a result, with head_portrait set to true.
        ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertTrue(gallery.intent.getBooleanExtra("head_portrait", false));

        // Returning the picture path under head_portrait makes the screen start the crop screen
        // next.
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("head_portrait", picture(400, 300)));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(CropImageForFriendActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageForFriendActivity cropper = Robolectric.buildActivity(CropImageForFriendActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.okBtn).performClick();
        until(cropper::isFinishing);
        // The crop is uploaded before the crop screen finishes, and the stored member gets an http
        // URL.
        assertTrue(stored(member.fid).headshoturl.startsWith("http://"));

        // the framed square (4/5 of the shorter side) is uploaded and handed back
        Intent result = shadowOf(cropper).getResultIntent();
        Bitmap cropped = BitmapFactory.decodeFile(result.getStringExtra("data"));
        // For the 400 x 300 picture, the shorter side 300 times 4/5 gives 240 on each side.
        assertEquals(240, cropped.getWidth());
        assertEquals(240, cropped.getHeight());
        // Handing the crop result back sets the icon; only its squareness is checked, since the
        // view may scale the bitmap.
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, result);
        ImageView icon = info.findViewById(R.id.riv_friendIcon);
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        assertEquals("the square crop shows", shown.getWidth(), shown.getHeight());
    }
}
