/*
 * Text-entry screen for one card number, opened for a result. Its title and hint follow the
 * numeric "extra2" type in add mode, or otherwise the "extraflag" edit label, and the field starts
 * with "cardnum". Completing checks, for the known card types, that the number is present and at
 * least five characters long. It then requires a network connection, returns the number as
 * "result" and finishes. Cancelling finishes with no result set. A text watcher shows the clear
 * button only while the field holds text.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

public class AddInsurancecardActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private static final String TAG = "AddInsurancecardActivity";
    private TextView tv_cancel;
    private TextView tv_complete;
    private EditText edt_sfzNum;
    private CharSequence beforeTextChanged;
    private ImageButton ib_clear;
    private String extraType;
    private String cardNum;
    private String extraFlag;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityuser_addinsurancecard);
        initViews();
        initData();
    }

    private void initViews() {
        title = (TextView) findViewById(R.id.textView2);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_complete = (TextView) findViewById(R.id.tv_complete);
        tv_cancel.setOnClickListener(this);
        tv_complete.setOnClickListener(this);
        edt_sfzNum = (EditText) findViewById(R.id.edt_sfzNum);
        edt_sfzNum.addTextChangedListener(this);
        ib_clear = (ImageButton) findViewById(R.id.ib_clear);
        ib_clear.setOnClickListener(this);
    }

    private void initData() {
        extraType = getIntent().getStringExtra("extra2");
        cardNum = getIntent().getStringExtra("cardnum");
        extraFlag = getIntent().getStringExtra("extraflag");
        // The watcher was attached in initViews, so this setText fires afterTextChanged. The clear
        // button therefore starts visible only when a number was passed in.
        edt_sfzNum.setText(cardNum);
        // A non-empty extra2 means add mode and must parse as an integer. The edit flag is read
        // only when extra2 is absent.
        if (!Utils.isEmpty(extraType)) {
            if (Integer.parseInt(extraType) == 2) {
                edt_sfzNum.setHint("请输入社保卡号");
                title.setText("社保卡");
            } else if (Integer.parseInt(extraType) == 3) {
                edt_sfzNum.setHint("请输入健康卡号");
                title.setText("健康卡");
            } else if (Integer.parseInt(extraType) == 4) {
                edt_sfzNum.setHint("请输入市民卡号");
                title.setText("市民卡");
            }
        } else {
            if (!Utils.isEmpty(extraFlag)) {
                if (extraFlag.equals("修改社保卡")) {
                    edt_sfzNum.setHint("请输入社保卡号");
                    title.setText("社保卡");
                } else if (extraFlag.equals("修改健康卡")) {
                    edt_sfzNum.setHint("请输入健康卡号");
                    title.setText("健康卡");
                } else if (extraFlag.equals("修改市民卡")) {
                    edt_sfzNum.setHint("请输入市民卡号");
                    title.setText("市民卡");
                }
            }
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                String cardNumber = edt_sfzNum.getText().toString();
                // Empty checks come before length checks, so an empty field gets the enter-number
                // toast. For example, "1234" with type 2 passes the empty check and fails the
                // length check, since 4 < 5. A type other than 2, 3 or 4 matches no branch and
                // skips validation.
                if (!Utils.isEmpty(extraType)) { //添加
                    if (Integer.parseInt(extraType) == 2 && Utils.isEmpty(cardNumber)) {
                        HeadToast.showMsg(this, "请输入社保卡号", 0);
                        return;
                    } else if (Integer.parseInt(extraType) == 3 && Utils.isEmpty(cardNumber)) {
                        HeadToast.showMsg(this, "请输入健康卡号", 0);
                        return;
                    } else if (Integer.parseInt(extraType) == 4 && Utils.isEmpty(cardNumber)) {
                        HeadToast.showMsg(this, "请输入市民卡号", 0);
                        return;
                    } else if (Integer.parseInt(extraType) == 2 && cardNumber.length()<5) {
                        HeadToast.showMsg(this, "社保卡号错误，请重新输入", 0);
                        return;
                    } else if (Integer.parseInt(extraType) == 3 && cardNumber.length()<5) {
                        HeadToast.showMsg(this, "健康卡号错误，请重新输入", 0);
                        return;
                    } else if (Integer.parseInt(extraType) == 4 && cardNumber.length()<5) {
                        HeadToast.showMsg(this, "市民卡号错误，请重新输入", 0);
                        return;
                    }
                } else { //修改
                    // Edit mode runs the same checks keyed by the flag label. An empty or unknown
                    // flag skips them all.
                    if (!Utils.isEmpty(extraFlag)) {
                        if (extraFlag.equals("修改社保卡") && Utils.isEmpty(cardNumber)) {
                            HeadToast.showMsg(this, "请输入社保卡号", 0);
                            return;
                        } else if (extraFlag.equals("修改健康卡") && Utils.isEmpty(cardNumber)) {
                            HeadToast.showMsg(this, "请输入健康卡号", 0);
                            return;
                        } else if (extraFlag.equals("修改市民卡") && Utils.isEmpty(cardNumber)) {
                            HeadToast.showMsg(this, "请输入市民卡号", 0);
                            return;
                        } else if (extraFlag.equals("修改社保卡") && cardNumber.length()<5) {
                            HeadToast.showMsg(this, "社保卡号错误，请重新输入", 0);
                            return;
                        } else if (extraFlag.equals("修改健康卡") && cardNumber.length()<5) {
                            HeadToast.showMsg(this, "健康卡号错误，请重新输入", 0);
                            return;
                        } else if (extraFlag.equals("修改市民卡") && cardNumber.length()<5) {
                            HeadToast.showMsg(this, "市民卡号错误，请重新输入", 0);
                            return;
                        }
                    }
                }
                // The network check runs only after validation passes. When offline, the toast
                // shows and the screen stays open with no result.
                if (!NetworkManager.isConnnected(this)) {
                    HeadToast.showMsg(AddInsurancecardActivity.this,
                            R.string.toast_check_network, 0);
                    return;
                }
                Intent intent = new Intent();
                // The card id and area it was opened with go back beside the number.
                intent.putExtra("extra3", getIntent().getStringExtra("extra3"));
                intent.putExtra("extra4", getIntent().getStringExtra("extra4"));
                // The number goes back as a String, and callers read it with getCharSequenceExtra.
                intent.putExtra("result", cardNumber);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.ib_clear:
                // Clearing the text fires afterTextChanged, which hides the clear button.
                edt_sfzNum.setText("");
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the field directly; s holds the same text. GONE also removes the button's space in
        // the layout.
        if (Utils.isEmpty(edt_sfzNum.getText())) {
            ib_clear.setVisibility(View.GONE);
        } else
            ib_clear.setVisibility(View.VISIBLE);
    }


}
