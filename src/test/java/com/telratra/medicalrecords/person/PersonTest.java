/*
 * Tests choosing and adding a patient. SelectiPatientActivity lists the logged-in user's family
 * rows, and AddPersonActivity builds a new row from picker screens for name, ID number and
 * relation. pick drives every text picker the same way, relying on InputNameActivity and
 * InputSFZNumActivity sharing the edt_sfzNum and tv_complete ids. The add screen offers "本人" when
 * no self row exists and "亲属" once one does, so tests set up a self row by inserting it directly.
 */
package com.telratra.medicalrecords.person;

import android.app.Activity;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.ui.activity.user.AddPersonActivity;
import com.telratra.medicalrecords.ui.activity.user.ChooseRelationActivity;
import com.telratra.medicalrecords.ui.activity.user.InputNameActivity;
import com.telratra.medicalrecords.ui.activity.user.InputSFZNumActivity;
import com.telratra.medicalrecords.ui.activity.user.SelectiPatientActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.telratra.medicalrecords.TestEnv.context;
import static com.telratra.medicalrecords.TestEnv.until;
import static com.telratra.medicalrecords.person.Screens.back;
import static com.telratra.medicalrecords.person.Screens.click;
import static com.telratra.medicalrecords.person.Screens.next;
import static com.telratra.medicalrecords.person.Screens.text;
import static com.telratra.medicalrecords.person.Screens.toast;
import static com.telratra.medicalrecords.person.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonTest {

    private static final String SELF_CID = "330102198805060029";

    /**
     * Kept as the string login returns and parsed to int wherever a Family row is built.
     */
    private String uid;

    @Before
    public void setUp() {
        TestEnv.server();
        uid = TestEnv.loginUser("13800000008", "abc123", "小红").getUid();
    }

    /** Fills a field of the add-person screen through its picker screen. */
    private static void pick(AddPersonActivity add, int row, Class<? extends Activity> picker, String value) {
        click(add, row);
        Activity screen = next(add, picker);
        type(screen, R.id.edt_sfzNum, value);
        click(screen, R.id.tv_complete);
        back(add, screen);
    }

    @Test
    public void withNoPatientAddYourselfThroughThePickersAndPickYourself() {
        SelectiPatientActivity select = Robolectric.buildActivity(SelectiPatientActivity.class).setup().get();
        ListView list = select.findViewById(R.id.list_friends);
        // With no rows, the add-self prompt is shown; once one row exists it must be hidden.
        assertTrue(select.findViewById(R.id.ll_addSelfOrFriend).isShown());
        click(select, R.id.addSelfOrFriend);
        AddPersonActivity add = next(select, AddPersonActivity.class);
        assertEquals("本人", text(add, R.id.tv_selfOrFriend));
        pick(add, R.id.ll_name, InputNameActivity.class, "王小红");
        pick(add, R.id.ll_SFZNum, InputSFZNumActivity.class, SELF_CID);
        assertEquals("王小红", text(add, R.id.tv_realName));

        click(add, R.id.btn_confirm);
        until(add::isFinishing);
        Family self = FamilyDbHelper.selecte(context(), "name='王小红'", null, false);
        assertEquals("本人", self.relation);
        // The add screen returns the stored row's fid, which must match the row read back by name.
        assertEquals(self.fid, shadowOf(add).getResultIntent().getIntExtra("fid", 0));
        until(() -> list.getAdapter().getCount() == 1);
        assertFalse(select.findViewById(R.id.ll_addSelfOrFriend).isShown());

        // Clicking row 0 returns its fid and its position as the string "0".
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(self.fid, shadowOf(select).getResultIntent().getIntExtra("fid", 0));
        assertEquals("0", shadowOf(select).getResultIntent().getStringExtra("position"));
    }

    @Test
    public void aRelativeWithAPickedRelationIsAddedAndCheckedWhenPickedBefore() {
        // A self row with isregbyself 1 makes the add screen default to "亲属" instead of "本人".
        Family self = new Family(Integer.parseInt(uid), "王小红", "本人", "0", SELF_CID);
        self.isregbyself = 1;
        FamilyDbHelper.insert(context(), self);
        AddPersonActivity add = Robolectric.buildActivity(AddPersonActivity.class).setup().get();
        assertEquals("亲属", text(add, R.id.tv_selfOrFriend));
        click(add, R.id.ll_relation);
        ChooseRelationActivity relation = next(add, ChooseRelationActivity.class);
        ListView relations = relation.findViewById(R.id.list_view);
        // Item 1 of the relation list is "父亲", which then replaces the label on the add screen.
        shadowOf(relations).performItemClick(1);
        back(add, relation);
        assertEquals("父亲", text(add, R.id.tv_selfOrFriend));
        pick(add, R.id.ll_name, InputNameActivity.class, "王大山");
        pick(add, R.id.ll_SFZNum, InputSFZNumActivity.class, "110101196001010011");
        click(add, R.id.btn_confirm);
        until(add::isFinishing);

        // The extra "1" opens the list with CheckedTextView rows labelled as name followed by the
        // relation in full-width brackets. The added relative is row 1 and is checked.
        SelectiPatientActivity select = Robolectric.buildActivity(SelectiPatientActivity.class,
                new android.content.Intent(context(), SelectiPatientActivity.class).putExtra("extra", "1")).setup().get();
        ListView list = select.findViewById(R.id.list_friends);
        assertEquals(2, list.getAdapter().getCount());
        CheckedTextView second = (CheckedTextView) list.getAdapter().getView(1, null, list);
        assertEquals("王大山（父亲）", second.getText().toString());
        assertTrue(second.isChecked());
    }

    @Test
    public void aNameIsNeededAndABadIdNumberIsRefused() {
        AddPersonActivity add = Robolectric.buildActivity(AddPersonActivity.class).setup().get();
        // Confirm without a name is refused with a toast, and the screen stays open.
        click(add, R.id.btn_confirm);
        assertEquals("请输入真实姓名", toast());
        assertFalse(add.isFinishing());

        click(add, R.id.ll_SFZNum);
        InputSFZNumActivity sfz = next(add, InputSFZNumActivity.class);
        // An 18-character number of the same shape as SELF_CID is refused with the ID error toast,
        // and the picker stays open.
        type(sfz, R.id.edt_sfzNum, "330102198813450021");
        click(sfz, R.id.tv_complete);
        assertEquals("身份证号码有误", toast());
        assertFalse(sfz.isFinishing());
    }
}
