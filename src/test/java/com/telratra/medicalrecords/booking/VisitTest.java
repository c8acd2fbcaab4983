/*
 * Checks the booking history screen and the visit review screen against bookings made directly on
 * the server. setUp logs in a user and creates one member on the server, and every test reuses
 * that member's id. Where needed, a test adds a second member, books doctors with server.book,
 * then opens TreatmentRecordsActivity by member name and waits for its list to fill. The list's
 * first row is a header, so its count is always one more than the number of bookings, and
 * history() relies on that. The review test submits twice for one visit to see the second review
 * refused.
 */
package com.telratra.medicalrecords.booking;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.db.MyRegisterHospitalDbHelper;
import com.telratra.medicalrecords.entities.Comment;
import com.telratra.medicalrecords.entities.MyRegisterHospitalEntity;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.records.TreatmentRecordsActivity;
import com.telratra.medicalrecords.ui.activity.registration.CommentActivity;
import com.telratra.medicalrecords.ui.activity.registration.CommentListActivity;
import com.telratra.medicalrecords.ui.activity.user.MyRegisterDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** After a booking: a member's booking history, and reviewing the visit. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {

    private StandInServer server;
    private UserEntity user;
    /**
     * Member id returned by the server, created anew before every test.
     */
    private int zhangWei;

    @Before
    public void setUp() {
        server = TestEnv.server();
        user = TestEnv.loginUser("13800000073", "123456", "小张");
        zhangWei = Booked.member(server, user, "张伟", "本人", "110101198005120030");
    }

    @Test
    public void seeAMembersBookingHistory() {
        int liNa = Booked.member(server, user, "李娜", "妻子", "110105198510230041");
        // One booking per member, with different doctors, so the first member's history must show
        // only the doctor-301 visit.
        String visit = server.book(user.getUid(), zhangWei, 301);
        server.book(user.getUid(), liNa, 101);

        TreatmentRecordsActivity history = Booked.open(TreatmentRecordsActivity.class,
                new Intent().putExtra("faimyName", "张伟"));
        ListView rows = ((PullToRefreshListView) history.findViewById(R.id.registerhospital_listview)).getRefreshableView();
        // row 0 is the list's header
        TestEnv.until(() -> rows.getCount() == 2);
        // Position 1 is the first booking after the header.
        MyRegisterHospitalEntity booking = (MyRegisterHospitalEntity) rows.getItemAtPosition(1);
        assertEquals("赵丽", booking.doctorname);
        rows.performItemClick(null, 1, 1);
        // Tapping the row opens the detail screen with that booking's id as reghistoryid, the same
        // id that server.book returned.
        assertEquals(visit, Booked.next(history, MyRegisterDetailActivity.class).getStringExtra("reghistoryid"));
    }

    /** The member's booking history once its first page is shown. */
    private static ListView history(String name, int rows) {
        TreatmentRecordsActivity history = Booked.open(TreatmentRecordsActivity.class, new Intent().putExtra("faimyName", name));
        ListView list = ((PullToRefreshListView) history.findViewById(R.id.registerhospital_listview)).getRefreshableView();
        // Waits for rows + 1 entries because of the header, and also for the list to be visible.
        TestEnv.until(() -> list.isShown() && list.getCount() == rows + 1);
        return list;
    }

    private static int stored(String name) {
        // Counts stored booking rows by realname, whatever member or user they belong to.
        return MyRegisterHospitalDbHelper.selecteAll(TestEnv.context(), "realname='" + name + "'", null, false).size();
    }

    @Test
    public void oneMembersHistoryKeepsTheOthersStoredBookings() {
        int liNa = Booked.member(server, user, "李娜", "妻子", "110105198510230041");
        server.book(user.getUid(), zhangWei, 301);
        server.book(user.getUid(), liNa, 101);
        // Loading one member's history and then the other's leaves one stored row for each, so
        // showing one member does not drop the other's stored bookings.
        history("李娜", 1);
        history("张伟", 1);
        assertEquals(1, stored("李娜"));
        assertEquals(1, stored("张伟"));
    }

    @Test
    public void aBookingStoredAfterAFirstLoadWithNoAnswerShowsOnTheChange() {
        // Cutting the myregister path leaves the first load without an answer, so the screen shows
        // its unsupported layout.
        server.cut("registration/myregister");
        TreatmentRecordsActivity history = Booked.open(TreatmentRecordsActivity.class, new Intent().putExtra("faimyName", "张伟"));
        TestEnv.until(() -> history.findViewById(R.id.layout_unsurpport).isShown());
        MyRegisterHospitalEntity booking = new MyRegisterHospitalEntity();
        booking.mid = user.getUid();
        booking.realname = "张伟";
        // The booking is written straight to the table with the user's uid and the member's name.
        // The test relies on the notification that follows to make the open screen reload from
        // storage and show it as the single row after the header.
        MyRegisterHospitalDbHelper.insertAll(TestEnv.context(), Collections.singletonList(booking));
        ObserversManager.getInstance().notifyOnDataChanged();
        ListView rows = ((PullToRefreshListView) history.findViewById(R.id.registerhospital_listview)).getRefreshableView();
        TestEnv.until(() -> rows.isShown() && rows.getCount() == 2);
    }

    private CommentActivity review(String visit, int stars, String remark) {
        // Sets the stars and remark and submits without waiting, so callers wait for the finish or
        // for a toast.
        CommentActivity comment = Booked.open(CommentActivity.class, new Intent().putExtra("recordId", visit));
        ((RatingBar) comment.findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) comment.findViewById(R.id.edt_comment)).setText(remark);
        comment.findViewById(R.id.btn_submit).performClick();
        return comment;
    }

    @Test
    public void reviewAVisitOnce() {
        String visit = server.book(user.getUid(), zhangWei, 301);
        CommentActivity comment = review(visit, 4, "医生很细心");
        TestEnv.until(comment::isFinishing);
        // After a stored review the screen finishes with result code 7008, not RESULT_OK.
        assertEquals(7008, shadowOf(comment).getResultCode());

        // The doctor id goes in as a long extra; the list then shows the one review with its
        // remark.
        CommentListActivity reviews = Booked.open(CommentListActivity.class, new Intent().putExtra("doctorId", 301L));
        ListView list = reviews.findViewById(R.id.list_view);
        TestEnv.until(() -> list.getCount() == 1);
        assertEquals("医生很细心", ((Comment) list.getItemAtPosition(0)).remark);

        review(visit, 5, "再评一次");
        // A second review of the same visit is refused, and only the toast shows it.
        TestEnv.until(() -> "该次就诊已评价".equals(TestEnv.toastText()));
    }
}
