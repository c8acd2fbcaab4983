/*
 * Runs the upload flow end to end: from the records screen to UpLoadMedicalActivity, through the
 * gallery picker, into the UploaderHelper queue, then back to the records and progress screens.
 * Every test counts what the server actually stored. setUp resets the shared uploader, logs in,
 * creates a record, calls Records.configuration and installs DeviceImages, whose files the gallery
 * lists. The helpers must run in order: uploadScreen opens the form, pickInGallery adds photos,
 * fillAndConfirm fills the fields and starts the upload, and photosOnServer counts the result.
 * Further tests cover a retry after failure, removing an item in flight, a recreated screen and an
 * unanswered member request.
 */
package com.telratra.medicalrecords.records;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.gallery.activity.GalleryActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.helper.UploaderHelper;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.records.ImagePagerActivity;
import com.telratra.medicalrecords.ui.activity.records.MedicalActivity;
import com.telratra.medicalrecords.ui.activity.records.MedicalDetailActivity;
import com.telratra.medicalrecords.ui.activity.records.UpLoadMedicalActivity;
import com.telratra.medicalrecords.ui.activity.records.UploadProgressActivity;
import com.telratra.medicalrecords.ui.view.FamilyAddDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upload record photos: the records screen -> UpLoadMedicalActivity -> the photo picker -> UploaderHelper. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Kept so a test can cut an endpoint with server.cut, after which that request gets no answer.
     */
    private StandInServer server;
    private UserEntity user;
    private int riid;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        // The uploader singleton keeps its queue across tests, so it is cancelled before each one.
        UploaderHelper.getInstance().cancel();
        user = TestEnv.loginUser("13800000001", "123456", "小明");
        riid = Records.selfWithVisits(user);
        Records.configuration(user);
        DeviceImages.install();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The records screen's upload button; the member comes preselected. */
    private UpLoadMedicalActivity uploadScreen(MedicalActivity records) {
        records.findViewById(R.id.tv_upload).performClick();
        UpLoadMedicalActivity upload = Records.next(records, UpLoadMedicalActivity.class);
        // One idle second lets the form's member tiles and hospital list load before a test uses
        // them.
        Records.idle(1000);
        return upload;
    }

    /** Taps the add-photo tile, ticks the newest photos in the picker and confirms. */
    private void pickInGallery(UpLoadMedicalActivity upload, int count) {
        GridView grid = (GridView) upload.findViewById(R.id.myGrid);
        // The add-photo tile is the grid's last item, so its index is count - 1; the drawable
        // check confirms it is that tile.
        int add = grid.getAdapter().getCount() - 1;
        View addTile = grid.getAdapter().getView(add, null, grid);
        ImageView icon = (ImageView) addTile.findViewById(R.id.img_thumbnail);
        assertEquals(R.drawable.ic_add_photo_nor, shadowOf(icon.getDrawable()).getCreatedFromResId());
        grid.performItemClick(addTile, add, add);

        GalleryActivity gallery = Records.next(upload, GalleryActivity.class);
        GridView photos = (GridView) gallery.findViewById(R.id.id_gridView);
        Records.until(() -> photos.getAdapter() != null);
        // Ticking positions 1 to count selects that many photos; with count 2 the button then
        // reads 完成(2/9).
        for (int i = 1; i <= count; i++) { // 0 is the camera tile
            photos.getAdapter().getView(i, null, photos).findViewById(R.id.id_item_select).performClick();
        }
        assertEquals("完成(" + count + "/9)", text(gallery.getWindow().getDecorView(), R.id.tv_selected));
        gallery.findViewById(R.id.tv_selected).performClick();
        // returnResult hands the gallery's result back to the form, whose grid then holds the
        // picked photos plus the add tile, hence count + 1.
        Records.returnResult(gallery, upload);
        assertEquals(count + 1, grid.getAdapter().getCount());
    }

    /** Hospital (found by its pinyin initials) and department, then the upload button. */
    private String fillAndConfirm(UpLoadMedicalActivity upload) {
        AutoCompleteTextView hospital = (AutoCompleteTextView) upload.findViewById(R.id.upload_edit_hospital);
        Records.until(() -> hospital.getAdapter().getCount() == 4); // each hospital of the server once
        ((Filterable) hospital.getAdapter()).getFilter().filter("bjxh");
        // Filtering by the pinyin initials leaves a single hospital, whose text is then put in the
        // field.
        Records.until(() -> hospital.getAdapter().getCount() == 1);
        hospital.setText(hospital.getAdapter().getItem(0).toString());
        ((TextView) upload.findViewById(R.id.upload_edit_keshi)).setText("内科");
        // The date is read before confirming because it becomes the record's checktime, which
        // photosOnServer uses to find the record.
        String day = text(upload.getWindow().getDecorView(), R.id.clinic_date_edit);
        upload.findViewById(R.id.upload_confirm).performClick();
        return day;
    }

    /**
     * Returns the attachment count of the record with that checktime, or 0 when the server has no
     * such record.
     */
    private int photosOnServer(String checktime) throws Exception {
        JSONArray records = Records.recordsOnServer(user, riid);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (record.getString("checktime").equals(checktime)) {
                return record.getJSONArray("attachlist").length();
            }
        }
        return 0;
    }

    @Test
    public void photosPickedInTheGalleryUploadAndShowInTheRecords() throws Exception {
        DeviceImages.add("Camera", "a.png");
        DeviceImages.add("Camera", "b.png");
        UpLoadMedicalActivity upload = uploadScreen(Records.records(riid, 2));
        pickInGallery(upload, 2);
        String day = fillAndConfirm(upload);

        MedicalActivity records = Records.next(upload, MedicalActivity.class);
        ListView list = (ListView) records.findViewById(R.id.list);
        // Waiting also for the uploader to go idle makes the server count below final.
        Records.until(() -> list.getAdapter().getCount() == 3 && !UploaderHelper.getInstance().isUploading());
        assertEquals(2, photosOnServer(day));
        MedicalDetailActivity detail = Records.detail(records, day);
        Records.until(() -> ((GridView) detail.findViewById(R.id.grid)).getAdapter().getCount() == 2);
        Records.tapAttachment(detail, 0);
        Records.next(detail, ImagePagerActivity.class);
    }

    @Test
    public void memberTilesStillAnswerAfterTheScreenIsRecreated() {
        // Builds the form directly, without the records screen, and recreates it as a
        // configuration change would.
        ActivityController<UpLoadMedicalActivity> controller = Robolectric.buildActivity(UpLoadMedicalActivity.class).setup();
        Records.idle(1000);
        controller.recreate();
        Records.idle(1000);
        UpLoadMedicalActivity upload = controller.get();
        // The tile tagged "-1" on the new instance must still open FamilyAddDialog, so its
        // listener is set on the recreated views.
        Records.withTag(upload.findViewById(R.id.pager_upload), "-1").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FamilyAddDialog);
    }

    @Test
    public void aFailedUploadIsRetriedFromTheProgressScreen() throws Exception {
        DeviceImages.add("Camera", "a.png");
        File saving = DeviceImages.add("Camera", "b.png");
        // Truncates b.png to zero bytes so its upload fails while a.png succeeds.
        new FileOutputStream(saving).close(); // still being written by the camera: empty
        UpLoadMedicalActivity upload = uploadScreen(Records.records(riid, 2));
        pickInGallery(upload, 2);
        String day = fillAndConfirm(upload);

        MedicalActivity records = Records.next(upload, MedicalActivity.class);
        View progressIcon = records.findViewById(R.id.img_upload_progress);
        // The icon appears once an upload has failed; waiting for the uploader to go idle as well
        // makes the server count final.
        Records.until(() -> progressIcon.getVisibility() == View.VISIBLE && !UploaderHelper.getInstance().isUploading());
        assertEquals(1, photosOnServer(day));
        progressIcon.performClick();
        UploadProgressActivity progress = Records.next(records, UploadProgressActivity.class);
        ListView rows = (ListView) progress.findViewById(R.id.listView);
        // One row per photo: the empty one is marked failed and the other completed, and the retry
        // button is visible.
        assertEquals("上传失败", text(rows.getAdapter().getView(0, null, rows), R.id.tv_indicator));
        assertEquals("上传完成", text(rows.getAdapter().getView(1, null, rows), R.id.tv_indicator));
        View again = progress.findViewById(R.id.tv_upload_again);
        assertEquals(View.VISIBLE, again.getVisibility());

        // New content is written under the same path, since the retry sends the path that failed.
        Records.photo(saving.getParentFile(), saving.getName(), 0); // the camera has finished it
        again.performClick();
        Records.until(() -> !UploaderHelper.getInstance().isUploading() && UploaderHelper.getInstance().getUploadErrorPaths().isEmpty());
        assertEquals(2, photosOnServer(day));
        Records.until(() -> progressIcon.getVisibility() == View.GONE);
        Records.back(progress);
        // After closing, no listener in ObserversManager may be an inner class of
        // UploadProgressActivity; the list is private, hence ReflectionHelpers.
        for (Object listener : (List<?>) ReflectionHelpers.getField(ObserversManager.getInstance(), "mOnUplodFileListeners")) {
            assertNotEquals("the closed screen still listens", UploadProgressActivity.class, listener.getClass().getEnclosingClass());
        }
    }

    @Test
    public void removingThePhotoBeingUploadedGoesOnWithTheOthers() throws Exception {
        List<String> paths = new ArrayList<>();
        for (String name : new String[]{"a.png", "b.png", "c.png"}) { // a large first one: still on its way when removed
            // 4 << 20 is 4,194,304 bytes for the first photo only, so its upload is still running
            // when it is removed.
            paths.add(Records.photo(new File(TestEnv.context().getCacheDir(), "photos"), name, paths.isEmpty() ? 4 << 20 : 0).getPath());
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", user.getUid());
        params.put("ticket", user.getToken());
        params.put("riid", "" + riid);
        params.put("hospitalname", "北京协和医院");
        params.put("department", "内科");
        params.put("checktime", "2015-09-01");
        UploaderHelper uploader = UploaderHelper.getInstance();
        // The queue is filled first; uploadFile then starts it with the same fields the form would
        // send.
        uploader.addToUploadQueue(paths, riid);
        uploader.uploadFile(params);
        // removeItem must return true for the path in flight; the other two must then finish with
        // no errors and be the only paths left.
        assertTrue(uploader.removeItem(paths.get(0)));
        Records.until(() -> !uploader.isUploading());
        assertEquals(Collections.emptyList(), uploader.getUploadErrorPaths());
        assertEquals(Arrays.asList(paths.get(1), paths.get(2)), uploader.getUploadPath());
    }

    @Test
    public void aMemberAddedOnTheUploadScreenThatGetsNoAnswerIsReported() throws Exception {
        UpLoadMedicalActivity upload = uploadScreen(Records.records(riid, 2));
        // From here relative/add gets no answer, so adding a member ends in the network toast.
        server.cut("relative/add");
        Records.withTag(upload.getWindow().getDecorView(), "-1").performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edit_name)).setText("李娜");
        ((EditText) add.findViewById(R.id.edt_id)).setText("110105198510230041");
        add.findViewById(R.id.confirm).performClick();
        Records.until(() -> "请检查网络".equals(TestEnv.toastText()));
        // The dialog stays open after the failed request.
        assertTrue(add.isShowing());
    }
}
