/*
 * Confirm/cancel dialog whose constructors and setters fill label, title and callback fields.
 * onCreate copies them onto the inflated views when the dialog is created, so setter calls made
 * after that do not change what is shown. Both buttons go through one shared click handler that
 * dismisses the dialog; only the yes button then forwards to the optional OnConfirmClick.
 */
package com.telratra.medicalrecords.ui.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telratra.medicalrecords.R;

/**
 * Confirm/cancel dialog whose layout comes from a resource id: dialog_custom unless another is
 * given by constructor or setView before the first show. A layout given must hold the same ids
 * (yes_tv, no_tv, title_tv).
 */
public class CustomDialog extends ProgressDialog implements View.OnClickListener {

    private int layoutResID = R.layout.dialog_custom;
    private Button no_tv;
    private Button yes_tv;
    private TextView title_tv;
    private String yesText;
    private String noText;
    private String tips;
    private OnConfirmClick mConfirmClick;
    public static String location = "top";

    /**
     * Sets default labels and an empty title, and leaves mConfirmClick null, so yes only dismisses
     * the dialog.
     */
    public CustomDialog(Context context) {
        super(context);
        yesText = "确定";
        noText = "取消";
        tips = "";
    }

    public CustomDialog(Context context, int theme, String tips) {
        super(context, theme);
        yesText = "确定";
        noText = "取消";
        this.tips = tips;
    }

    public CustomDialog(Context context, int theme, String tips, String yesText,
                        String noText) {
        super(context, theme);
        this.tips = tips;
        this.yesText = yesText;
        this.noText = noText;
    }

    public CustomDialog(Context context, int theme, String tips, String yesText,
                        String noText, int layoutId, OnConfirmClick confirmClic
    ) {
        super(context, theme);
        this.tips = tips;
        this.yesText = yesText;
        this.noText = noText;
        this.layoutResID = layoutId;
        this.mConfirmClick = confirmClic;
    }

    public CustomDialog(Context context, int theme, String tips, String yesText,
                        String noText, OnConfirmClick listener) {
        super(context, theme);
        this.tips = tips;
        this.yesText = yesText;
        this.noText = noText;
        this.mConfirmClick = listener;
    }

    /**
     * Null or empty text is ignored and the current label is kept; for example, setYesText("")
     * leaves the default label in place.
     */
    public void setYesText(String yesText) {
        if (!TextUtils.isEmpty(yesText)) {
            this.yesText = yesText;
        }

    }

    public void setNoText(String noText) {
        if (!TextUtils.isEmpty(noText)) {
            this.noText = noText;
        }
    }

    public void setView(int layoutId) {
        this.layoutResID = layoutId;
    }

    /**
     * Returns the layout resource id, not a View; onCreate passes it to setContentView.
     */
    public int getView() {
        return layoutResID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(getView());
        yes_tv = (Button) findViewById(R.id.yes_tv);
        no_tv = (Button) findViewById(R.id.no_tv);
        title_tv = (TextView) findViewById(R.id.title_tv);
        yes_tv.setText(yesText);
        no_tv.setText(noText);
        title_tv.setText(tips);
        no_tv.setOnClickListener(this);
        yes_tv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Dismisses for either button before any callback runs, so OnConfirmClick always runs with
        // the dialog already dismissed; the no button needs nothing further.
        dismiss();
        // 取消为缺省时不处理
        if (v == no_tv) {
        } else if (v == yes_tv) {
            if (mConfirmClick != null) mConfirmClick.onClick(v);
        }

    }

    public interface OnConfirmClick {
        public void onClick(View view);
    }
}
