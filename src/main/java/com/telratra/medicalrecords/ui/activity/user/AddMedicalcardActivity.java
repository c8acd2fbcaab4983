/*
 * Screen for adding or editing a medical card, made of a hospital and a card number, each chosen
 * in a picker opened for a result. In add mode with a family id, confirming posts the card through
 * FamilyService, updates the stored Family row, replaces that family's stored cards with the
 * reply's list and returns. Without a family id it returns the selections directly. In edit mode
 * it returns the number, pkcard and hospital, taking a missing hospital from the stored card.
 * Intent values can lock the hospital so that only the number can change.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.db.MedicalCardDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.FamilyService;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.ui.activity.records.AutoPickActivity;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class AddMedicalcardActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AddMedicalcardActivity";
    private static final int REQUEST_HOSPITAL = 2;
    private static final int REQUEST_CARD_NUMBER = 3;
    private TextView hospitalView;
    private TextView cardNumView;
    private TextView titlebar;
    private Button btnSure;
    private String extraType;
    private String cardNum;
    private String extraFlag;
    /**
     * Server id of the card being edited. initData turns a missing value into "", so the SQL
     * escape and the request never receive null.
     */
    private String pkCard = "";
    private CharSequence beforeTextChanged;
    /**
     * Sent to the hospital picker as "isfirst" and not changed anywhere here.
     */
    private String isFirst = "1";
    /**
     * Set only by the hospital picker result, so it stays null when the hospital came from the
     * intent or from the hid lookup.
     */
    private String strHospitalName;
    private String hospitalcode;
    /**
     * Set only by the card-number picker result. The add path sends and returns this value, not
     * the prefilled cardNum.
     */
    private String strMedicalCardNum = "";
    private Button btnConfirm;
    private FamilyService familyService = new ApiFactory<FamilyService>().create(ApiFactory.ApiType.FAMILY);
    /**
     * Hospital name sent to the server. It is filled from the intent, the hid lookup or the
     * picker, whichever ran last.
     */
    private String hospitalName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityuser_addmedicalcard);
        findViewById(R.id.backTV).setOnClickListener(this);
        initViews();
        initData();
    }

    private int getFid() {
        // Returns -1 when the caller sent no fid, in which case btn_sure returns the selections
        // without calling the server.
        return getIntent().getIntExtra("fid", -1);
    }

    private int getHid() {
        return getIntent().getIntExtra("hid", -1);
    }

    private void initData() {
        Intent intent = getIntent();
        extraType = intent.getStringExtra("extra");
        extraFlag = intent.getStringExtra("extraflag");
        cardNum = intent.getStringExtra("cardnum");
        pkCard = intent.getStringExtra("pkcard") == null ? "" : intent.getStringExtra("pkcard");
        hospitalName = intent.getStringExtra("hospitalname");
        LogManager.d(TAG, "hospitalname=" + hospitalName);

        int Flag=intent.getIntExtra("CardManagerActivityFlag",0);
        LogManager.d(TAG, "CardManagerActivityFlag=" + Flag);
        if (!Utils.isEmpty(extraFlag)) {
            if (extraFlag.equals("修改就诊卡")) {
                titlebar.setText("就诊卡详情");
                hospitalView.setText(hospitalName);
                cardNumView.setText(cardNum);
            }
        }

        // Flag 1 locks the hospital to the name passed in the intent.
        if (Flag == 1) {
            LogManager.d(TAG, "CardManagerActivityFlag进来了");
            lockHospitalField();
        }
        int hid = getHid();

        // The hid must match a stored hospital row, because its name and code are read without a
        // null check. This lookup overrides any name from the intent before locking.
        if (hid != -1) {
            Hospital hospital = HospitalDbHelper.selecte(this, "hid='" + hid + "'", "id", true);
            hospitalName = hospital.name;
            hospitalcode = hospital.code;
            lockHospitalField();
        }

    }

    private void lockHospitalField() {
        hospitalView.setText(hospitalName);
        // With both the text view and its row disabled, their clicks no longer reach onClick, so
        // the picker cannot open. Removing the compound drawables drops the view's icons.
        hospitalView.setEnabled(false);
        findViewById(R.id.layout_hospital).setEnabled(false);
        hospitalView.setCompoundDrawables(null,null,null,null);

    }

    private void initViews() {
        titlebar = (TextView) findViewById(R.id.textView2);
        hospitalView = (TextView) findViewById(R.id.tv_auto);
        cardNumView = (TextView) findViewById(R.id.upload_edit_keshi);
        btnSure = (Button) findViewById(R.id.btn_sure);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        hospitalView.setOnClickListener(this);
        cardNumView.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnSure.setOnClickListener(this);
        findViewById(R.id.layout_hospital).setOnClickListener(this);
        findViewById(R.id.layout_keshi).setOnClickListener(this);
    }


    private void saveMedicalCard(final String cardNum) {
        showLoadingDialog(this);
        // Arguments in order: fid as a string, pkCard ("" for a new card), extraType, the picked
        // number, hospital code and name, and an empty string.
        familyService.addMedicalCard(this, String.valueOf(getFid()), pkCard, String.valueOf(extraType), cardNum, hospitalcode, hospitalName, "", new ApiCallbacks.ResponseCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                LogManager.d(TAG, "增加就诊卡失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                // A response body can be read only once, so the raw text is kept for logging,
                // parsing and handleCommonError.
                String rawResponse = response.body().string();
                LogManager.d(TAG, "xx新增就诊卡返回xx" + rawResponse);
                try {
                    JSONObject json = new JSONObject(rawResponse);
                    // Status "0" means success. Any other status goes first to handleCommonError,
                    // and its msg is toasted only if that returns false.
                    if (json.getString("status").equals("0")) {
                        HeadToast.showMsg(AddMedicalcardActivity.this, "添加就诊卡成功", 0);
                        JSONObject data = json.optJSONObject("data");
                        Family family = JsonParseUtil.parseJsonObject2Family(data);
                        // userId and the row id are copied from the stored family row with the same
                        // fid, which is then updated. That row must exist, or the exception is caught
                        // below and the screen stays open.
                        Family stored = FamilyDbHelper.selecte(AddMedicalcardActivity.this, "familyid='" + getFid() + "'", "id", true);
                        family.userID = stored.userID;
                        family.id = stored.id;
                        FamilyDbHelper.update(AddMedicalcardActivity.this, family);
                        // The reply's card list is parsed against the family's fid. The stored
                        // cards with that subjection are then deleted and each parsed card
                        // inserted, so the local list matches the server's.
                        List<MedicalCard> cards=  JsonParseUtil.parseJsonObject2MedicalList(data.getString("medicalcardlist"), family.fid);
                        List<MedicalCard> oldCards = MedicalCardDbHelper.selecteAll(AddMedicalcardActivity.this, "subjection='" + family.fid + "'", null, false);
                        //先删除所有就诊卡
                        MedicalCardDbHelper.deleteAll(AddMedicalcardActivity.this, oldCards);
                        for(MedicalCard card : cards) {
                            MedicalCardDbHelper.insert(AddMedicalcardActivity.this, card);
                        }
                        // Returns the picked hospital and number together with the family id.
                        returnResult(getFid());
                    } else if (!handleCommonError(rawResponse)) {
                        showToast(AddMedicalcardActivity.this, json.getString("msg"), true);
                    }
                } catch (Exception e) {
                    // JSON errors and a missing family row land here, skipping returnResult and
                    // leaving the screen open. The dialog was already dismissed at the top.
                    e.printStackTrace();
                }
            }
        });
    }

    private void returnResult(int fid) {
        Intent intent = new Intent();
        // strHospitalName and strMedicalCardNum hold only picker results, so a locked hospital
        // goes back as null and an unpicked number as "".
        intent.putExtra("strHospital", strHospitalName);
        intent.putExtra("hospitalcode", hospitalcode);
        intent.putExtra("strMedicalCard", strMedicalCardNum);
        intent.putExtra("fid", fid);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_edit_keshi:
            case R.id.layout_keshi:
                // The card-number picker gets cardNum as its title extra and extraType as
                // "isfirst".
                startPicker(MedicalCardNumActivity.class, REQUEST_CARD_NUMBER, cardNum, "", extraType);
                break;
            case R.id.layout_hospital:
            case R.id.tv_auto:
                startPicker(AutoPickActivity.class, REQUEST_HOSPITAL, getString(R.string.pick_hospital), "filter", isFirst);
                break;
            case R.id.btn_sure:
                // These checks read the visible text, which may come from the intent, so a
                // prefilled card passes before any picker is used.
                if (Utils.isEmpty(hospitalView.getText().toString())) {
                    HeadToast.showMsg(AddMedicalcardActivity.this, "请选择医院", 0);
                    return;
                }
                if (Utils.isEmpty(cardNumView.getText().toString())) {
                    HeadToast.showMsg(AddMedicalcardActivity.this, "请选择卡号", 0);
                    return;
                }
                if (!Utils.isEmpty(extraType)) {   //添加
                    // Add mode with a family id saves through the server. Without one it returns
                    // fid -1 so the caller keeps the selection.
                    if (getFid() != -1) {
                        saveMedicalCard(strMedicalCardNum);
                    } else {
                        returnResult(-1);
                    }
                    return;
                }
                Intent intent = new Intent();
                // If no hospital was picked here, the edit keeps its old hospital: name and code
                // come from the logged-in user's stored card whose mid equals the escaped pkCard.
                // They stay unset when card is null.
                if (Utils.isEmpty(strHospitalName)) {
                    MedicalCard card = MedicalCardDbHelper.selecte(this, "userID=" + UserEntityDbHelper.selectLoginUser(this).uid + " AND mid=" + DatabaseUtils.sqlEscapeString(pkCard), null, false);
                    if (card != null) {
                        strHospitalName = card.hospitalName;
                        hospitalcode = card.hospitalCode;
                    }
                }
                // Edit mode returns the visible number, which is the prefilled cardNum unless the
                // picker replaced it.
                intent.putExtra("result", cardNumView.getText().toString());
                intent.putExtra("pkcard", pkCard);
                intent.putExtra("hospitalname", strHospitalName);
                intent.putExtra("hospitalcode", hospitalcode);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.backTV:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_HOSPITAL && resultCode == Activity.RESULT_OK) {
            // The picked name goes into both fields, so a later save sends it and returnResult
            // returns it. The code comes from "hospitalcode".
            strHospitalName = data.getCharSequenceExtra("result").toString();
            hospitalName = strHospitalName;
            hospitalcode = data.getStringExtra("hospitalcode");
            hospitalView.setText(data.getCharSequenceExtra("result"));
        } else if (requestCode == REQUEST_CARD_NUMBER && resultCode == Activity.RESULT_OK) {
            // Only the text view and strMedicalCardNum change. cardNum keeps the original number,
            // which is still the picker's title on the next open.
            strMedicalCardNum = data.getCharSequenceExtra("result").toString();
            cardNumView.setText(data.getCharSequenceExtra("result"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * title is sent as "extra", type as "filter" and isFirst as "isfirst". SINGLE_TOP reuses the
     * picker if it is already on top.
     */
    private void startPicker(Class<?> clz, int requestCode, CharSequence title, String type, String isFirst) {
        Intent intent = new Intent(this, clz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", title);
        intent.putExtra("filter", type);
        intent.putExtra("isfirst", isFirst);
        startActivityForResult(intent, requestCode);
    }

}
