/*
 * Shows a failure message for a response body, on the main thread.
 */
package com.telratra.medicalrecords.net;

import android.text.TextUtils;

import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.ui.MyApplication;
import com.telratra.medicalrecords.ui.view.HeadToast;

import org.json.JSONObject;

public class ResponeUtil {

    public static void parseResponeFailure(final String responeBody, final int toastResId) {
        // Posting to the application handler lets this be called from OkHttp callback threads,
        // while the toast is shown on the handler's thread.
        MyApplication.getM_Handler().post(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = JsonParseUtil.parse2Json(responeBody);
                String msg = "";
                if (obj != null) {
                    msg = obj.optString("msg");
                }
                // The body's "msg" field is used when the body parses as JSON and the field is
                // non-empty; otherwise the toastResId resource string is shown.
                if (TextUtils.isEmpty(msg)) {
                    HeadToast.showMsg(MyApplication.getM_Context(), toastResId, 0);
                } else {
                    HeadToast.showMsg(MyApplication.getM_Context(), msg, 0);
                }
            }
        });
    }
}
