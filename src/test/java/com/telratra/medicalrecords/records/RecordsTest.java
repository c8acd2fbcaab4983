/*
 * Drives the medical-records screens under Robolectric against the server from TestEnv. It follows
 * the path from a member's records list (MedicalActivity) to one record's attachment grid
 * (MedicalDetailActivity) and on to the full-screen ImagePagerActivity. Every test starts from the
 * state setUp leaves: no pending uploads, a logged-in user and a record id from
 * Records.selfWithVisits. Assertions check the views and also the server's own data through
 * Records.recordsOnServer, so a deletion is confirmed where it is stored. Photo tests wait on
 * ImageLoader's disk cache and the pager's drawable, and the last test replaces the loader's
 * configuration, then restores the app's own in finally.
 */
package com.telratra.medicalrecords.records;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.helper.UploaderHelper;
import com.telratra.medicalrecords.entities.MedicalRecordAttach;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.MyApplication;
import com.telratra.medicalrecords.ui.activity.records.ImagePagerActivity;
import com.telratra.medicalrecords.ui.activity.records.MedicalActivity;
import com.telratra.medicalrecords.ui.activity.records.MedicalDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A member's records, a record's attachments (deleting one) and its photos full screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * The logged-in user; its uid and token make up the download URLs the photo tests wait for.
     */
    private UserEntity user;
    /**
     * Record id from Records.selfWithVisits, passed to every Records.records, upload and server
     * query below.
     */
    private int riid;

    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        // UploaderHelper is a singleton that outlives a single test, so a queue left by an earlier
        // test is cancelled before this one touches the server data.
        UploaderHelper.getInstance().cancel();
        user = TestEnv.loginUser("13800000001", "123456", "小明");
        riid = Records.selfWithVisits(user);
    }

    @Test
    public void membersRecordsOpenAndAPhotoIsDeleted() throws Exception {
        // The title shows the opened member's name, which differs from the logged-in user's.
        MedicalActivity records = Records.records(riid, 2);
        assertEquals("张伟", ((TextView) records.findViewById(R.id.title)).getText().toString());
        MedicalDetailActivity detail = Records.detail(records, "2015-03-12");
        GridView grid = (GridView) detail.findViewById(R.id.grid);
        // The record of that day starts with two attachments, so one deletion must leave exactly
        // one.
        assertEquals(2, grid.getAdapter().getCount());

        // The long-press listener is called directly for position 0 with a null view, which must
        // bring up the confirmation dialog.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定删除该图片吗？", ((TextView) ask.findViewById(R.id.tip)).getText().toString());
        // Confirming deletes on the server and the grid shrinks asynchronously, so the count is
        // awaited before the toast is checked.
        ask.findViewById(R.id.userout_btn_sure).performClick();
        Records.until(() -> grid.getAdapter().getCount() == 1);
        assertEquals("删除成功", TestEnv.toastText());
        // The server's copy must match the screen; records of other days are skipped by their
        // checktime.
        JSONArray onServer = Records.recordsOnServer(user, riid);
        for (int i = 0; i < onServer.length(); i++) {
            JSONObject record = onServer.getJSONObject(i);
            if (record.getString("checktime").equals("2015-03-12")) {
                assertEquals(1, record.getJSONArray("attachlist").length());
            }
        }
    }

    @Test
    public void closedRecordsScreenStopsItsBadgePollAndPendingReload() throws Exception {
        MedicalActivity records = Records.records(riid, 2);
        // onDetailItemRemove posts message 1 on the activity's private handler, read here by
        // reflection because there is no accessor.
        records.onDetailItemRemove(); // a reload 2 s later
        Field field = MedicalActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(records);
        assertTrue(handler.hasMessages(1));
        // Closing the screen must remove both message 1 and message 2 from the handler, or they
        // would fire on a finished activity.
        Records.back(records);
        assertFalse(handler.hasMessages(1));
        assertFalse(handler.hasMessages(2));
    }

    @Test
    public void photoOpensFullScreenFromTheServer() {
        MedicalDetailActivity detail = Records.detail(Records.records(riid, 2), "2015-03-12");
        // Tapping the second tile opens the pager at that photo, so the indicator reads 2/2.
        Records.tapAttachment(detail, 1);
        ImagePagerActivity pager = Records.next(detail, ImagePagerActivity.class);
        assertEquals("2/2", ((TextView) pager.findViewById(R.id.indicator)).getText().toString());
        // the thumbnail first, then the photo itself from record/download with the user's ticket
        String mraid = ((MedicalRecordAttach) ((GridView) detail.findViewById(R.id.grid)).getAdapter().getItem(1)).mid;
        // The wait passes only once this exact URL, with uid, ticket and mraid as query
        // parameters, is in the disk cache and the pager shows a bitmap.
        String photo = RequestUrls.URL_DOWNLOAD_FILE + "?uid=" + user.getUid() + "&ticket=" + user.getToken() + "&mraid=" + mraid;
        Records.until(() -> ImageLoader.getInstance().getDiskCache().get(photo) != null && shown(pager));
    }

    /**
     * A photo counts as shown once the pager's image view holds a BitmapDrawable; a missing view
     * or any other drawable returns false.
     */
    private static boolean shown(ImagePagerActivity pager) {
        ImageView image = (ImageView) pager.findViewById(R.id.image);
        return image != null && image.getDrawable() instanceof BitmapDrawable;
    }

    /** A record with a photo over 1 MB, opened on a mobile network. */
    private MedicalDetailActivity largePhotoOffWifi() throws Exception {
        // 1200 * 1024 = 1,228,800 bytes, just over 1 MB (1,048,576 bytes), so the photo is large
        // enough for the prompt this method sets up.
        Records.upload(user, riid, "2015-09-09", "内科", Records.photo(TestEnv.context().getCacheDir(), "big.png", 1200 * 1024));
        ConnectivityManager cm = (ConnectivityManager) TestEnv.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed ConnectivityManager reports a connected TYPE_MOBILE network, so the app
        // sees no Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        return Records.detail(Records.records(riid, 3), "2015-09-09");
    }

    @Test
    public void largePhotoOffWifiAsksFirstAndRemembersTheAnswer() throws Exception {
        MedicalDetailActivity detail = largePhotoOffWifi();

        Records.tapAttachment(detail, 0);
        Dialog traffic = ShadowDialog.getLatestDialog();
        assertTrue(traffic.isShowing());
        ((CheckBox) traffic.findViewById(R.id.check_remeber)).setChecked(true);
        traffic.findViewById(R.id.btn_confirm).performClick();
        Records.next(detail, ImagePagerActivity.class);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(detail).getBoolean("auto_download_pdf", true));

        // The second tap goes straight to the pager: the latest dialog is still the first one, so
        // no new prompt was created.
        Records.tapAttachment(detail, 0);
        assertEquals(traffic, ShadowDialog.getLatestDialog());
        Records.next(detail, ImagePagerActivity.class);
    }

    @Test
    public void largePhotoAlreadyDownloadedOpensWithoutAsking() throws Exception {
        // one disk cache, as in the app's one process (ImageLoader keeps the first test's)
        MyApplication.setM_DisCache(ImageLoader.getInstance().getDiskCache());
        MedicalDetailActivity detail = largePhotoOffWifi();

        Records.tapAttachment(detail, 0);
        Dialog traffic = ShadowDialog.getLatestDialog();
        traffic.findViewById(R.id.btn_confirm).performClick();
        ImagePagerActivity pager = Records.next(detail, ImagePagerActivity.class);
        String photo = RequestUrls.URL_DOWNLOAD_FILE + "?uid=" + user.getUid() + "&ticket=" + user.getToken() + "&mraid="
                + ((MedicalRecordAttach) ((GridView) detail.findViewById(R.id.grid)).getAdapter().getItem(0)).mid;
        // Waits until the full photo is on disk and displayed, so the next open finds it already
        // downloaded.
        Records.until(() -> ImageLoader.getInstance().getDiskCache().get(photo) != null && shown(pager));
        Records.back(pager);

        Records.tapAttachment(detail, 0);
        // Still the same dialog and not showing, so the second open skipped the prompt.
        assertEquals(traffic, ShadowDialog.getLatestDialog());
        assertFalse(traffic.isShowing());
        Records.next(detail, ImagePagerActivity.class);
    }

    @Test
    public void photoAfterAPdfOpensAtItsOwnPlace() throws Exception {
        File dir = TestEnv.context().getCacheDir();
        // Both photos share a day and department, so they belong to the record opened for that day
        // below.
        Records.upload(user, riid, "2015-06-20", "放射科", Records.photo(dir, "first.png", 0));
        Records.upload(user, riid, "2015-06-20", "放射科", Records.photo(dir, "second.png", 0));
        MedicalDetailActivity detail = Records.detail(Records.records(riid, 2), "2015-06-20");
        // The item at grid position 0 has attachtype "2"; the photo at position 1 must open as
        // 1/2, so the pager counts only the photos and not that item.
        assertEquals("2", ((MedicalRecordAttach) ((GridView) detail.findViewById(R.id.grid)).getAdapter().getItem(0)).attachtype);

        Records.tapAttachment(detail, 1);
        ImagePagerActivity pager = Records.next(detail, ImagePagerActivity.class);
        assertEquals("1/2", ((TextView) pager.findViewById(R.id.indicator)).getText().toString());
    }

    /**
     * Opens the pager directly, with one full URL and one thumbnail URL in parallel single-element
     * arrays.
     */
    private static ImagePagerActivity pager(String thumbnail, String url) {
        return Records.open(ImagePagerActivity.class, new Intent().putExtra(ImagePagerActivity.EXTRA_IMAGE_URLS, new String[]{url})
                .putExtra(ImagePagerActivity.EXTRA_IMAGE_THUMBNAIL, new String[]{thumbnail}));
    }

    @Test
    public void aPhotoWhoseThumbnailFailsStillOpens() throws Exception {
        File photo = Records.photo(TestEnv.context().getCacheDir(), "full.png", 0);
        // The thumbnail path does not exist, so its load fails, yet the full photo must still be
        // displayed.
        ImagePagerActivity pager = pager("file:///missing/thumbnail.png", "file://" + photo.getPath());
        Records.until(() -> shown(pager));
    }

    @Test
    public void aPhotoTooLargeForMemoryIsTriedSmallerAndThenGivenUp() throws Exception {
        // Collects each decode attempt's scale type; a copy-on-write list because the loader calls
        // the decoder on its own threads.
        List<ImageScaleType> tried = new CopyOnWriteArrayList<>();
        ImageLoader.getInstance().destroy();
        // The singleton is rebuilt with a decoder that always throws OutOfMemoryError, so every
        // attempt fails.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(TestEnv.context()).imageDecoder(info -> {
            tried.add(info.getImageScaleType());
            throw new OutOfMemoryError();
        }).build());
        try {
            String url = "file://" + Records.photo(TestEnv.context().getCacheDir(), "huge.png", 0).getPath();
            // The same URL serves as thumbnail and photo; the progress view turning GONE marks the
            // end of loading.
            View progress = pager(url, url).findViewById(R.id.progress);
            Records.until(() -> progress.getVisibility() == View.GONE);
            // Two more seconds let any further retry show up in tried before the checks.
            Records.idle(2000);
            // Index 0 is the first attempt; the retries must step to EXACTLY and then
            // EXACTLY_STRETCHED, with at most four attempts in all.
            assertEquals(ImageScaleType.EXACTLY, tried.get(1));
            assertEquals(ImageScaleType.EXACTLY_STRETCHED, tried.get(2));
            assertTrue("tried again and again: " + tried, tried.size() <= 4);
        } finally {
            // Restores the app's loader setup so later tests do not inherit the failing decoder.
            ImageLoader.getInstance().destroy();
            MyApplication.initImageLoader(TestEnv.context());
        }
    }
}
