/*
 * Drives the medical-card screens of the booking flow under Robolectric against the server that
 * TestEnv starts, and checks which card number each screen hands back and which rows it leaves in
 * the card and family tables. Before each test, setUp logs in a user and loads the hospitals, and
 * each test then creates a member on the server through Booked.member. A test opens a screen with
 * Booked.open, follows the activity that screen started with Booked.next, and passes a finished
 * screen's result to its opener with receiveResult. Screens do not return to their callers on
 * their own here, so each hop back is replayed by hand, in order.
 */
package com.telratra.medicalrecords.booking;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.MedicalCardDbHelper;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.records.AutoPickActivity;
import com.telratra.medicalrecords.ui.activity.registration.ChangeMedicalcardActivity;
import com.telratra.medicalrecords.ui.activity.registration.ChooseMedicalCardActivity;
import com.telratra.medicalrecords.ui.activity.registration.DoctorDetailActivity;
import com.telratra.medicalrecords.ui.activity.user.AddMedicalcardActivity;
import com.telratra.medicalrecords.ui.activity.user.BookingRegisterOkActivity;
import com.telratra.medicalrecords.ui.activity.user.MedicalCardNumActivity;
import com.telratra.medicalrecords.ui.activity.user.MyRegisterDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The visit card of a booking at 北京协和医院, which finds its cards by ID number and keeps one per patient. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

    private StandInServer server;
    private UserEntity user;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from its own server, logged-in user and
        // hospital list.
        server = TestEnv.server();
        user = TestEnv.loginUser("13800000072", "123456", "小李");
        Booked.hospitals();
    }

    /** The card screen as the booking screen opens it for the member. */
    private ChooseMedicalCardActivity chooseCard(int fid, String cid) {
        // Opens the card screen with the extras the booking screen gives it: member id fid, ID
        // number cid, hospital 101, max_card_num 1 and is_verify_his 1.
        return Booked.open(ChooseMedicalCardActivity.class, new Intent().putExtra("fid", fid).putExtra("cid", cid)
                .putExtra("hospital_id", "101").putExtra("max_card_num", 1).putExtra("is_verify_his", 1));
    }

    /** The card screen opens the number screen; the user types the number there. */
    private static void typeNumber(Activity cardScreen, int numberRow, String number) {
        // The click only records the started intent. The number screen is then built from that
        // intent, filled in and completed, and its result goes back to cardScreen under the same
        // intent, so the request is matched.
        cardScreen.findViewById(numberRow).performClick();
        Intent asked = Booked.next(cardScreen, MedicalCardNumActivity.class);
        MedicalCardNumActivity input = Booked.open(MedicalCardNumActivity.class, asked);
        ((EditText) input.findViewById(R.id.edt_sfzNum)).setText(number);
        input.findViewById(R.id.tv_complete).performClick();
        shadowOf(cardScreen).receiveResult(asked, Activity.RESULT_OK, shadowOf(input).getResultIntent());
    }

    /** The screen finished with RESULT_OK: its result goes back to the screen that opened it. */
    private static Intent result(Activity screen) {
        // Polls until the screen finishes, because a screen may finish only after an answer
        // arrives; the result code and intent are read only after that.
        TestEnv.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    private List<MedicalCard> cards(int fid) {
        // Selects on subjection, the card column that holds the owning member's id, so only that
        // member's cards are returned.
        return MedicalCardDbHelper.selecteAll(TestEnv.context(), "subjection=" + fid, null, false);
    }

    @Test
    public void chooseTheCardTheHospitalFoundAndBook() {
        // Booking end to end: take the first slot of doctor 101, pick the first patient on the
        // confirm screen, then open the card screen from it.
        Booked.member(server, user, "张伟", "本人", "110101198005120030");
        DoctorDetailActivity doctor = Booked.timeSlots(101);
        Booked.tapSlot(doctor, 0);
        BookingRegisterOkActivity confirm = Booked.open(BookingRegisterOkActivity.class,
                Booked.next(doctor, BookingRegisterOkActivity.class));
        // layout_cardnum appears only once the confirm screen has loaded, so the test waits for it
        // before tapping the patient grid.
        TestEnv.until(() -> confirm.findViewById(R.id.layout_cardnum).isShown());
        ((GridView) confirm.findViewById(R.id.grid_petient)).performItemClick(null, 0, 0);
        confirm.findViewById(R.id.layout_cardnum).performClick();

        Intent asked = Booked.next(confirm, ChooseMedicalCardActivity.class);
        ChooseMedicalCardActivity choose = Booked.open(ChooseMedicalCardActivity.class, asked);
        GridView grid = choose.findViewById(R.id.grid_card);
        // The grid fills from the hospital's answer; a count of one means exactly one card was
        // found for this member's ID number.
        TestEnv.until(() -> grid.getCount() == 1);
        grid.performItemClick(null, 0, 0);
        // result(choose) waits for the choose screen to finish after the tap. The confirm screen
        // then shows the number it got back.
        shadowOf(confirm).receiveResult(asked, Activity.RESULT_OK, result(choose));
        assertEquals("XH00012345", ((TextView) confirm.findViewById(R.id.tv_cardnum)).getText().toString());

        confirm.findViewById(R.id.btn_confirm).performClick();
        // Only checks that the booking detail screen is the next one started after confirming.
        Booked.next(confirm, MyRegisterDetailActivity.class);
    }

    @Test
    public void addACardWhenTheHospitalHasNone() {
        int fid = Booked.member(server, user, "李娜", "妻子", "110105198510230041");
        ChooseMedicalCardActivity choose = chooseCard(fid, "110105198510230041");
        // No tap comes first: this member has no card at the hospital, so the choose screen goes
        // straight on to the add screen.
        Intent asked = Booked.next(choose, AddMedicalcardActivity.class);
        AddMedicalcardActivity add = Booked.open(AddMedicalcardActivity.class, asked);
        assertTrue(TestEnv.shows(add, "北京协和医院"));
        typeNumber(add, R.id.layout_keshi, "XH00099999");
        add.findViewById(R.id.btn_sure).performClick();

        // Two hops back: the add screen returns to the choose screen, which then returns the new
        // number to its own caller.
        shadowOf(choose).receiveResult(asked, Activity.RESULT_OK, result(add));
        assertEquals("XH00099999", result(choose).getStringExtra("card_num"));
        assertEquals("XH00099999", cards(fid).get(0).cardNum);
        // The family table still holds exactly one row for fid, so adding a card neither adds nor
        // duplicates the member.
        assertEquals(1, FamilyDbHelper.selecteAll(choose, "familyid=" + fid, null, false).size());
    }

    @Test
    public void changeTheOnlyCard() {
        int fid = Booked.member(server, user, "张伟", "本人", "110101198005120030");
        ChooseMedicalCardActivity choose = chooseCard(fid, "110101198005120030");
        // The change link shows only once the existing card has loaded.
        TestEnv.until(() -> choose.findViewById(R.id.tv_change_card).isShown());
        choose.findViewById(R.id.tv_change_card).performClick();
        Intent asked = Booked.next(choose, ChangeMedicalcardActivity.class);
        ChangeMedicalcardActivity change = Booked.open(ChangeMedicalcardActivity.class, asked);
        // The change screen shows the current number before a new one is typed.
        assertTrue(TestEnv.shows(change, "XH00012345"));
        typeNumber(change, R.id.layout_new_num, "XH00054321");
        change.findViewById(R.id.btn_sure).performClick();

        shadowOf(choose).receiveResult(asked, Activity.RESULT_OK, result(change));
        assertEquals("XH00054321", result(choose).getStringExtra("card_num"));
        // A change replaces the card in place: one stored card remains, now with the new number.
        assertEquals(1, cards(fid).size());
        assertEquals("XH00054321", cards(fid).get(0).cardNum);
    }

    @Test
    public void withoutAMemberOrHospitalTheChangeScreenPicksTheHospital() {
        // Opened with only extra set to "1" and no member, hospital or card, so the hospital has
        // to be picked on this screen.
        ChangeMedicalcardActivity change = Booked.open(ChangeMedicalcardActivity.class, new Intent().putExtra("extra", "1"));
        change.findViewById(R.id.layout_hospital).performClick();
        Intent asked = Booked.next(change, AutoPickActivity.class);
        // The picker's answer is built by hand: result holds the hospital name and hospitalcode
        // its code.
        shadowOf(change).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("result", "北京协和医院").putExtra("hospitalcode", "H1001"));
        typeNumber(change, R.id.layout_new_num, "XH00054321");
        change.findViewById(R.id.btn_sure).performClick();
        // The result carries the picked hospital name and the typed number as the strHospital and
        // strMedicalCard strings.
        assertEquals("北京协和医院", result(change).getStringExtra("strHospital"));
        assertEquals("XH00054321", result(change).getStringExtra("strMedicalCard"));
    }
}
