/*
 * Template for one-field input screens: subclasses supply the title and an optional check, and
 * onClick handles cancel, clear and complete on the shared layout. Complete trims the text and
 * rejects empty input before check is called. Only when the tip is zero does it build the result
 * intent, let putResult add to it, and finish.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

/**
 * 输入一项文字并返回：打开时填入 "cardnum"（没有时用 "extra"），完成时把输入作为 "result" 以
 * RESULT_OK 返回，取消时直接关闭。子类给出标题和校验。
 */
public abstract class InputTextActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Protected so that subclasses can read or change the field.
     */
    protected EditText inputEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityuser_addinsurancecard);
        ((TextView) findViewById(R.id.textView2)).setText(getTitleRes());
        inputEdit = (EditText) findViewById(R.id.edt_sfzNum);
        String text = getIntent().getStringExtra("cardnum");
        // "cardnum" is used whenever it is present, even if empty; "extra" is used only when
        // "cardnum" is missing.
        inputEdit.setText(text != null ? text : getIntent().getStringExtra("extra"));
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_complete).setOnClickListener(this);
        findViewById(R.id.ib_clear).setOnClickListener(this);
    }

    /**
     * Returns the string resource id shown as the title.
     */
    protected abstract int getTitleRes();

    /**
     * 输入合格时返回 0，否则返回提示文字的资源 id；输入已去掉首尾空白且不为空
     */
    protected int check(String text) {
        return 0;
    }

    /**
     * 子类可往结果里再放别的项
     */
    protected void putResult(Intent data) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.ib_clear:
                inputEdit.setText("");
                break;
            case R.id.tv_complete:
                String text = inputEdit.getText().toString().trim();
                // Whitespace-only input such as "  " trims to an empty string and shows
                // input_empty, so check is never called with empty text.
                int tip = Utils.isEmpty(text) ? R.string.input_empty : check(text);
                if (tip != 0) {
                    // The screen stays open after a rejected input so the user can correct it.
                    HeadToast.showMsg(this, tip, 0);
                    break;
                }
                Intent data = new Intent();
                data.putExtra("result", text);
                // putResult runs after "result" is set, so a subclass can add keys or replace that
                // value.
                putResult(data);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }
}
