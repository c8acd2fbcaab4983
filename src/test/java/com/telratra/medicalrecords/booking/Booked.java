/*
 * Static helpers shared by the booking tests. They seed the local database with family members and
 * bookable hospitals whose ids match the server's records, build activities, and wait for started
 * screens. timeSlots and tapSlot walk DoctorDetailActivity from its schedule list to its drawer of
 * time slots, from which the tests go on to the booking screen.
 */
package com.telratra.medicalrecords.booking;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.registration.DoctorDetailActivity;

import org.robolectric.Robolectric;

import java.util.Arrays;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the booking tests: what the app holds before a test, opening screens, waiting. */
final class Booked {

    private Booked() {
    }

    /** A family member on the server stand-in, kept in the app as the member list keeps it. Returns its riid. */
    static int member(StandInServer server, UserEntity user, String name, String relation, String cid) {
        // Parses the uid as an int, so a non-numeric uid throws; the fid is then overwritten with
        // the id the server assigns.
        Family family = new Family(Integer.parseInt(user.getUid()), name, relation, "1", cid);
        family.fid = server.addPatient(user.getUid(), name, relation, cid);
        // Stored locally with the server's id, so screens reading the local list pass on an id the
        // server knows.
        FamilyDbHelper.insert(TestEnv.context(), family);
        return family.fid;
    }

    /** The hospitals one may book at, as the app keeps them: 北京协和医院 (hid 101) and 中日友好医院 (hid 103), the ids the server gives them. */
    static void hospitals() {
        Hospital xiehe = new Hospital(101, "H1001", "北京协和医院", "1", null, null, null);
        Hospital zhongri = new Hospital(103, "H1003", "中日友好医院", "0", null, null, null);
        // isOrder set to 1 on both, so both count as hospitals one may book at.
        xiehe.isOrder = zhongri.isOrder = 1;
        HospitalDbHelper.insertAll(TestEnv.context(), Arrays.asList(xiehe, zhongri));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the screen the activity starts next and returns its intent. */
    static Intent next(Activity from, Class<?> type) {
        // One-element array so the lambda can keep the intent it took.
        Intent[] started = new Intent[1];
        // Each poll takes the next started intent off the queue, so intents for other screens are
        // consumed and dropped until one for the wanted class appears.
        TestEnv.until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(type.getName()));
        return started[0];
    }

    /** Opens the doctor and his first day in the schedule; returns the screen with the time slots shown. */
    static DoctorDetailActivity timeSlots(long doctorId) {
        DoctorDetailActivity doctor = open(DoctorDetailActivity.class, new Intent().putExtra("doctorId", doctorId));
        ListView schedule = doctor.findViewById(R.id.list_schedule);
        // The schedule loads from the server, so the first day is tapped only once a row is there.
        TestEnv.until(() -> schedule.getCount() > 0);
        // Clicks a row view made by the adapter instead of an item click on the ListView, so the
        // row's own click listener handles it.
        schedule.getAdapter().getView(0, null, schedule).performClick();
        ListView slots = doctor.findViewById(R.id.list_drawer);
        TestEnv.until(() -> slots.getCount() > 0);
        return doctor;
    }

    /** Taps the time slot at this row of the doctor's drawer. */
    static void tapSlot(DoctorDetailActivity doctor, int row) {
        ListView slots = doctor.findViewById(R.id.list_drawer);
        // Here the ListView's item click is used instead, with both position and id set to the
        // row.
        slots.performItemClick(slots.getAdapter().getView(row, null, slots), row, row);
    }
}
