/*
 * A ProgressDialog subclass that adds no behaviour of its own: both constructors and onCreate just
 * pass through to the platform dialog.
 */
package com.telratra.medicalrecords.ui.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, int theme) {

        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
