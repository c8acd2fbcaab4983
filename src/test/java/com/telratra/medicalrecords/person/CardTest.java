/*
 * Tests the card screens: adding a social insurance card with its area and number, and editing
 * health and visit cards from CardDetailActivity. Pickers that answer by result
 * (ChooseCityActivity, AutoPickActivity) are fed a result through the shadow's receiveResult.
 * Number editors opened with next are filled, confirmed and returned through back. Each test reads
 * the outcome from the result code and result intent the screen sets, so the extra keys asserted
 * here are the contract with the screen that opened it.
 */
package com.telratra.medicalrecords.person;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.ui.activity.records.AutoPickActivity;
import com.telratra.medicalrecords.ui.activity.records.ChooseCityActivity;
import com.telratra.medicalrecords.ui.activity.user.Add2InsuranceCardActivity;
import com.telratra.medicalrecords.ui.activity.user.AddInsurancecardActivity;
import com.telratra.medicalrecords.ui.activity.user.CardDetailActivity;
import com.telratra.medicalrecords.ui.activity.user.MedicalCardNumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.telratra.medicalrecords.TestEnv.context;
import static com.telratra.medicalrecords.person.Screens.back;
import static com.telratra.medicalrecords.person.Screens.click;
import static com.telratra.medicalrecords.person.Screens.next;
import static com.telratra.medicalrecords.person.Screens.text;
import static com.telratra.medicalrecords.person.Screens.toast;
import static com.telratra.medicalrecords.person.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    @Before
    public void setUp() {
        TestEnv.server();
        TestEnv.loginUser("13800000008", "abc123", "小红");
    }

    /**
     * extra picks the card kind; extra2 is the shown card number, extra4 the hospital name.
     * extra3's value 77 comes back in the result as "extra3" for a health card and as "pkcard" for
     * a visit card.
     */
    private static CardDetailActivity detail(String kind) {
        Intent intent = new Intent(context(), CardDetailActivity.class).putExtra("extra", kind)
                .putExtra("extra2", "A12345").putExtra("extra3", "77").putExtra("extra4", "杭州市第一人民医院");
        return Robolectric.buildActivity(CardDetailActivity.class, intent).setup().get();
    }

    @Test
    public void addASocialInsuranceCardWithItsAreaAndNumber() {
        // The extra value "2" makes the screen a social insurance card screen, titled "社保卡".
        Intent intent = new Intent(context(), Add2InsuranceCardActivity.class).putExtra("extra", "2");
        Add2InsuranceCardActivity add = Robolectric.buildActivity(Add2InsuranceCardActivity.class, intent).setup().get();
        assertEquals("社保卡", text(add, R.id.textView2));
        // Confirming before an area is chosen is refused with a toast.
        click(add, R.id.btn_sure);
        assertEquals("请选择地区", toast());

        click(add, R.id.layout_area);
        assertEquals(ChooseCityActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // The city picker returns areaid as an int and choosecity as a name. The same area comes
        // back later as the string "330100" under mCurAreaID.
        shadowOf(add).receiveResult(new Intent(add, ChooseCityActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("areaid", 330100).putExtra("choosecity", "杭州"));
        assertEquals("杭州", text(add, R.id.edt_name));

        click(add, R.id.layout_cardnum);
        AddInsurancecardActivity number = next(add, AddInsurancecardActivity.class);
        assertEquals("请输入社保卡号", ((EditText) number.findViewById(R.id.edt_sfzNum)).getHint().toString());
        // "3301" is refused with the card-number error; the 12-digit "330100123456" is accepted.
        type(number, R.id.edt_sfzNum, "3301");
        click(number, R.id.tv_complete);
        assertEquals("社保卡号错误，请重新输入", toast());
        type(number, R.id.edt_sfzNum, "330100123456");
        click(number, R.id.tv_complete);
        back(add, number);

        click(add, R.id.btn_sure);
        // Confirm finishes with RESULT_OK, the number under "result" and the area under
        // "mCurAreaID".
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("330100123456", shadowOf(add).getResultIntent().getStringExtra("result"));
        assertEquals("330100", shadowOf(add).getResultIntent().getStringExtra("mCurAreaID"));
    }

    @Test
    public void aHealthCardsDetailOpensItsEditorAndPassesTheNewNumberOn() {
        // A health-card detail shows its number prefilled and hides the hospital row.
        CardDetailActivity detail = detail("修改健康卡");
        assertEquals("健康卡详情", text(detail, R.id.textView2));
        assertEquals("A12345", text(detail, R.id.edt_cardnum2));
        assertFalse(detail.findViewById(R.id.layout_hospital).isShown());

        click(detail, R.id.layout_cardnum2);
        AddInsurancecardActivity number = next(detail, AddInsurancecardActivity.class);
        assertEquals("健康卡", text(number, R.id.textView2));
        // The editor opens with the current number, and the edited number becomes the detail's
        // result once it returns, with no further confirm on the detail.
        assertEquals("A12345", text(number, R.id.edt_sfzNum));
        type(number, R.id.edt_sfzNum, "B67890");
        click(number, R.id.tv_complete);
        back(detail, number);
        assertEquals("B67890", shadowOf(detail).getResultIntent().getStringExtra("result"));
        assertEquals("77", shadowOf(detail).getResultIntent().getStringExtra("extra3"));
    }

    @Test
    public void aVisitCardsDetailTakesANewNumberForItsHospital() {
        // A visit-card detail shows its hospital and hides the area row.
        CardDetailActivity detail = detail("修改就诊卡");
        assertEquals("杭州市第一人民医院", text(detail, R.id.tv_auto));
        assertFalse(detail.findViewById(R.id.layout_area2).isShown());
        click(detail, R.id.layout_hospital);
        assertEquals(AutoPickActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The hospital picker's answer replaces both the hospital name and code, which must reach
        // the final result.
        shadowOf(detail).receiveResult(new Intent(detail, AutoPickActivity.class),
                Activity.RESULT_OK, new Intent().putExtra("result", "浙江省人民医院").putExtra("hospitalcode", "ZJ002"));

        click(detail, R.id.layout_cardnum2);
        // Visit cards take their number from MedicalCardNumActivity instead of
        // AddInsurancecardActivity.
        MedicalCardNumActivity number = next(detail, MedicalCardNumActivity.class);
        type(number, R.id.edt_sfzNum, "ZR0099");
        click(number, R.id.tv_complete);
        back(detail, number);
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals("ZR0099", result.getStringExtra("result"));
        assertEquals("77", result.getStringExtra("pkcard"));
        assertEquals("浙江省人民医院", result.getStringExtra("hospitalname"));
        assertEquals("ZJ002", result.getStringExtra("hospitalcode"));
    }
}
