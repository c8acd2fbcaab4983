/*
 * Books appointments end to end. setUp logs a user in, gives him one family member on the server
 * and in the local database, and stores the two bookable hospitals. Each test then opens a
 * doctor's schedule through Booked and goes on to BookingRegisterOkActivity. confirmScreen returns
 * only once the ID card row is shown, which the tests take as the hospital's rules having arrived.
 * The tests check the toasts and the screens started for a full slot, a missing patient, and a
 * hospital that wants a visit card.
 */
package com.telratra.medicalrecords.booking;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.db.MyRegisterHospitalDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.registration.ChooseMedicalCardActivity;
import com.telratra.medicalrecords.ui.activity.registration.DoctorDetailActivity;
import com.telratra.medicalrecords.ui.activity.user.BookingRegisterGuildlineActivity;
import com.telratra.medicalrecords.ui.activity.user.BookingRegisterOkActivity;
import com.telratra.medicalrecords.ui.activity.user.MyRegisterDetailActivity;
import com.telratra.medicalrecords.ui.activity.user.SelectiPatientActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book a time slot with a doctor: DoctorDetailActivity -> BookingRegisterOkActivity -> the booking. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    private StandInServer server;
    private UserEntity user;

    @Before
    public void setUp() {
        server = TestEnv.server();
        user = TestEnv.loginUser("13800000071", "123456", "小王");
        // The only member at the start, so grid position 0 is this member.
        Booked.member(server, user, "张伟", "本人", "110101198005120030");
        Booked.hospitals();
    }

    /** The booking screen for the doctor's first time slot tomorrow morning, once the hospital's rules are in. */
    private BookingRegisterOkActivity confirmScreen(long doctorId) {
        DoctorDetailActivity doctor = Booked.timeSlots(doctorId);
        Booked.tapSlot(doctor, 0);
        BookingRegisterOkActivity confirm = Booked.open(BookingRegisterOkActivity.class,
                Booked.next(doctor, BookingRegisterOkActivity.class));
        // layout_sfz being shown is the sign used here that the hospital's rules are loaded.
        TestEnv.until(() -> confirm.findViewById(R.id.layout_sfz).isShown());
        return confirm;
    }

    private static void confirmFor(BookingRegisterOkActivity confirm, int patient) {
        ((GridView) confirm.findViewById(R.id.grid_petient)).performItemClick(null, patient, patient);
        confirm.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void bookASlotWithADoctor() {
        BookingRegisterOkActivity confirm = confirmScreen(301);
        // The booking screen shows the doctor and the slot tapped.
        assertTrue(TestEnv.shows(confirm, "赵丽"));
        assertTrue(TestEnv.shows(confirm, "上午08:00-08:30"));
        confirm.findViewById(R.id.tv_bookingRegisterNotice).performClick();
        BookingRegisterGuildlineActivity notice = Booked.open(BookingRegisterGuildlineActivity.class,
                Booked.next(confirm, BookingRegisterGuildlineActivity.class));
        // Compared after trim, so surrounding whitespace does not count.
        assertEquals("请携带本人身份证于就诊当天到挂号窗口取号。",
                ((TextView) notice.findViewById(R.id.treatment_txt)).getText().toString().trim());

        // another time that day: the afternoon
        confirm.findViewById(R.id.layout_order_time).performClick();
        ListView times = confirm.findViewById(R.id.list_drawer);
        // The time drawer lists three times for the day; row 2 is the afternoon one.
        TestEnv.until(() -> times.getCount() == 3);
        times.performItemClick(null, 2, 2);
        assertTrue(TestEnv.shows(confirm, "下午 14:00-14:30"));

        confirmFor(confirm, 0);
        Intent booked = Booked.next(confirm, MyRegisterDetailActivity.class);
        assertEquals("张伟", booked.getStringExtra("realname"));
        // The booking's id from the server's answer is passed on and must not be empty.
        assertFalse(booked.getStringExtra("reserveid").isEmpty());
        // the app's list of bookings is fetched again and now holds this one
        TestEnv.until(() -> MyRegisterHospitalDbHelper.selectAll(confirm).size() == 1);
        // regtime holds the afternoon time chosen in the drawer, not the slot first tapped.
        assertEquals("下午 14:00-14:30", MyRegisterHospitalDbHelper.selectAll(confirm).get(0).regtime);
    }

    @Test
    public void theNameOpensThePatientPickerAndThePickedMemberBecomesThePatient() {
        // Added after setUp's member, so the picker lists it first.
        int lina = Booked.member(server, user, "李娜", "妻子", "110105198510230041");
        BookingRegisterOkActivity confirm = confirmScreen(301);
        assertEquals("张伟", ((TextView) confirm.findViewById(R.id.edt_name)).getText().toString());
        confirm.findViewById(R.id.layout_name).performClick();
        Intent picker = Booked.next(confirm, SelectiPatientActivity.class);
        SelectiPatientActivity select = Booked.open(SelectiPatientActivity.class, picker);
        ListView members = select.findViewById(R.id.list_friends);
        // the newest member comes first
        members.getAdapter().getView(0, null, members).performClick();
        // The picker's own result code and intent are passed back by hand.
        shadowOf(confirm).receiveResult(picker, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("李娜", ((TextView) confirm.findViewById(R.id.edt_name)).getText().toString());
        confirm.findViewById(R.id.layout_cardnum).performClick();
        // The card screen receives the picked member's id as fid, the id the server assigned.
        assertEquals(lina, Booked.next(confirm, ChooseMedicalCardActivity.class).getIntExtra("fid", 0));
    }

    @Test
    public void followADoctor() {
        DoctorDetailActivity doctor = Booked.open(DoctorDetailActivity.class, new Intent().putExtra("doctorId", 101L));
        // The count rises by one on follow and falls back on unfollow, with a toast for the
        // unfollow.
        TestEnv.until(() -> TestEnv.shows(doctor, "12人关注"));
        doctor.findViewById(R.id.tv_attention).performClick();
        TestEnv.until(() -> TestEnv.shows(doctor, "13人关注") && TestEnv.shows(doctor, "已关注"));
        doctor.findViewById(R.id.tv_attention).performClick();
        TestEnv.until(() -> TestEnv.shows(doctor, "12人关注") && "已取消关注".equals(TestEnv.toastText()));
    }

    @Test
    public void aPatientMustBeChosen() {
        BookingRegisterOkActivity confirm = confirmScreen(301);
        // Confirming with no patient picked is refused; tapping the ID row then asks for a patient
        // too.
        confirm.findViewById(R.id.btn_confirm).performClick();
        TestEnv.until(() -> "请先选择就诊人".equals(TestEnv.toastText()));
        confirm.findViewById(R.id.layout_sfz).performClick();
        TestEnv.until(() -> "请选择就诊人".equals(TestEnv.toastText()));
    }

    @Test
    public void aFullSlotCannotBeBooked() {
        // 赵丽's 08:30-09:00 tomorrow is taken: the drawer stays open for another choice
        DoctorDetailActivity doctor = Booked.timeSlots(301);
        Booked.tapSlot(doctor, 1);
        // A full slot only shows a toast; the booking screen must not start.
        TestEnv.until(() -> "该时段已约满".equals(TestEnv.toastText()));
        assertFalse(TestEnv.started(doctor, BookingRegisterOkActivity.class));
        // 08:00-08:30 has one place: the second booking of it is refused
        BookingRegisterOkActivity confirm = confirmScreen(301);
        confirmFor(confirm, 0);
        Booked.next(confirm, MyRegisterDetailActivity.class);
        // Clears earlier toasts so the wait below sees only the toast for the second booking.
        ShadowToast.reset();
        confirm.findViewById(R.id.btn_confirm).performClick();
        TestEnv.until(() -> "该时段已约满".equals(TestEnv.toastText()));
    }

    @Test
    public void aHospitalThatWantsAVisitCardRefusesABookingWithout() {
        BookingRegisterOkActivity confirm = confirmScreen(101);
        // This hospital shows the visit card row, and confirming without choosing a card is
        // refused.
        assertTrue(confirm.findViewById(R.id.layout_cardnum).isShown());
        confirmFor(confirm, 0);
        TestEnv.until(() -> "请选择就诊卡".equals(TestEnv.toastText()));
        assertFalse(TestEnv.started(confirm, MyRegisterDetailActivity.class));
    }
}
