/*
 * Screen for adding or editing a social-security, health or citizen card, made of a region and a
 * number. In add mode the numeric "extra" value (2, 3 or 4) picks the card type. In edit mode
 * "extraflag", "cardnum", "pkcard" and "areaname" fill in the existing card. The region comes from
 * ChooseCityActivity and the number from AddInsurancecardActivity, each opened for a result.
 * Confirming returns the number and the region id as a string, and during an edit with no region
 * picked it looks the region up in the stored card row.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.MedicalCardDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.ui.activity.records.ChooseCityActivity;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

public class Add2InsuranceCardActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "Add2InsuranceCardActivity";
    private static final int REQUEST_CHOOSE_AREA = 1111;
    private LinearLayout mLayoutArea;
    private LinearLayout mLayoutCardNum;
    /**
     * Region id from the city chooser. -1 means no region was picked on this screen, and it is
     * sent back as "-1" unless the edit lookup replaces it.
     */
    private int areaId = -1;
    private TextView edtName;
    private TextView edtCardNum;
    private Button btnSure;
    private String extra;
    private String extraFlag;
    private TextView title;
    private String cardNum;
    private String pkCard;
    private TextView edtcardtype;
    private String areaName;
    /**
     * Number last returned by the card-number editor. It stays null until that editor succeeds,
     * and it is what the add path sends back.
     */
    private String newCardNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add2insurancecard);
        initViews();
        initData();
        Utils.goBack(this);
        super.onCreate(savedInstanceState);
    }

    private void initViews() {
        mLayoutArea = (LinearLayout) findViewById(R.id.layout_area);
        mLayoutCardNum = (LinearLayout) findViewById(R.id.layout_cardnum);
        edtName = (TextView) findViewById(R.id.edt_name);
        edtCardNum = (TextView) findViewById(R.id.edt_cardnum);
        title = (TextView) findViewById(R.id.textView2);
        edtcardtype = (TextView) findViewById(R.id.edt_cardtype2);
        btnSure = (Button) findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(this);
        mLayoutArea.setOnClickListener(this);
        mLayoutCardNum.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        // A non-empty extra marks add mode and must be a numeric string, because each branch
        // parses it. Values other than 2, 3 and 4 keep the layout's default hint and title.
        extra = intent.getStringExtra("extra");
        extraFlag = intent.getStringExtra("extraflag");
        cardNum = intent.getStringExtra("cardnum");
        pkCard = intent.getStringExtra("pkcard");
        areaName = intent.getStringExtra("areaname");

        if (!Utils.isEmpty(extra)) {
            if (Integer.parseInt(extra) == 2) {
                edtCardNum.setHint("请输入社保卡号");
                title.setText("社保卡");
                edtcardtype.setText("社保卡");
            } else if (Integer.parseInt(extra) == 3) {
                edtCardNum.setHint("请输入健康卡号");
                title.setText("健康卡");
                edtcardtype.setText("健康卡");
            } else if (Integer.parseInt(extra) == 4) {
                edtCardNum.setHint("请输入市民卡号");
                title.setText("市民卡");
                edtcardtype.setText("市民卡");
            }
        }
        initEditData();
    }


    private void initEditData() {
        // The medical-card edit flag and unknown flags leave the fields as they are. The three
        // card flags show the stored number and put the region name into edtName.
        if (!Utils.isEmpty(extraFlag) && !extraFlag.equals("修改就诊卡")) {
            if (extraFlag.equals("修改社保卡")) {
                edtcardtype.setText("社保卡");
                edtCardNum.setText(cardNum);
                title.setText("社保卡详情");
                edtName.setText(areaName);
            } else if (extraFlag.equals("修改健康卡")) {
                edtcardtype.setText("健康卡");
                edtCardNum.setText(cardNum);
                title.setText("健康卡详情");
                edtName.setText(areaName);
            } else if (extraFlag.equals("修改市民卡")) {
                edtcardtype.setText("市民卡");
                edtCardNum.setText(cardNum);
                title.setText("市民卡详情");
                edtName.setText(areaName);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_area:
                openAreaChooser();
                break;
            case R.id.layout_cardnum:
                // The editor gets extra as "extra2", plus the flag and the current number, and
                // answers under request code 50021.
                Intent intent = new Intent(this, AddInsurancecardActivity.class);
                intent.putExtra("extra2", extra);
                intent.putExtra("cardnum", cardNum);
                intent.putExtra("extraflag", extraFlag);
                startActivityForResult(intent, 50021);
                break;
            case R.id.btn_sure:
                // The first empty field shows its toast and the screen stays open.
                if (Utils.isEmpty(edtName.getText().toString())) {
                    HeadToast.showMsg(Add2InsuranceCardActivity.this, "请选择地区", 0);
                    return;
                }
                if (Utils.isEmpty(edtCardNum.getText().toString())) {
                    HeadToast.showMsg(Add2InsuranceCardActivity.this, "请选择卡号", 0);
                    return;
                }
                // Add mode returns newCardNum rather than the field text, together with areaId
                // even when it is still -1.
                if (!Utils.isEmpty(extra)) {//添加
                    Intent intent1 = new Intent();
                    intent1.putExtra("result", newCardNum);
                    intent1.putExtra("mCurAreaID", areaId + "");
                    setResult(Activity.RESULT_OK, intent1);
                    finish();
                    return;
                }
                Intent intent1 = new Intent();
                // With no region picked during an edit, the region comes from the logged-in user's
                // stored card whose mid equals the escaped, quoted pkCard. A null pkCard becomes
                // mid=NULL, which SQL never treats as equal, so areaId stays -1 unless a card
                // comes back. card.area must be numeric for parseInt.
                if (areaId == -1) {
                    MedicalCard card = MedicalCardDbHelper.selecte(this, "userID=" + UserEntityDbHelper.selectLoginUser(this).uid + " AND mid=" + (pkCard == null ? "NULL" : DatabaseUtils.sqlEscapeString(pkCard)), null, false);
                    if (card != null) {
                        areaId = Integer.parseInt(card.area);
                    }
                }
                // Edit mode returns the field text, which is the prefilled cardNum if the editor
                // was never opened.
                intent1.putExtra("result", edtCardNum.getText().toString());
                intent1.putExtra("pkcard", pkCard);
                intent1.putExtra("mCurAreaID", areaId + "");
                setResult(Activity.RESULT_OK, intent1);
                finish();
                break;
        }
    }

    public void openAreaChooser() {
        Intent intent = new Intent(this, ChooseCityActivity.class);
        // SINGLE_TOP reuses the chooser when it is already on top instead of stacking a second
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CHOOSE_AREA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing areaid extra yields -1.
        if (requestCode == REQUEST_CHOOSE_AREA && resultCode == Activity.RESULT_OK) {
            areaId = data.getIntExtra("areaid", -1);
            String strCity = data.getStringExtra("choosecity");
            edtName.setText(strCity);
        } else if (requestCode == 50021 && resultCode == Activity.RESULT_OK) {
            // The editor stores a String under "result", which getCharSequenceExtra returns
            // because String is a CharSequence. cardNum is updated so the next trip to the editor
            // starts from the new number.
            newCardNum = data.getCharSequenceExtra("result").toString();
            cardNum = newCardNum;
            edtCardNum.setText(newCardNum);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
