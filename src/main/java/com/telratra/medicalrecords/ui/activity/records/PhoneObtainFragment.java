/*
 * Lets the user fetch a report by phone number plus a verification code. The value field is
 * prefilled with the chosen person's mobile number, and the code row is made visible. The
 * overridden hooks supply the parameter name "mobile", the hint, the initial value and the extra
 * "identifycode" parameter. The code button validates the number, posts an encrypted code request
 * with the hospital name and starts a countdown on the button. The timer is kept so onDestroy can
 * cancel it.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.utils.AESUtil;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.MyCountTimer;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.net.RequestManager;
import com.telratra.medicalrecords.ui.view.HeadToast;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 手机号查报告：就诊时留的手机号（先填上就诊人的）和发到这个手机的验证码（同取病历的验证码）
 */
public class PhoneObtainFragment extends ObtainRecordFragment {

    /**
     * Reassigned on every code request, so only the most recently started timer is cancelled in
     * onDestroy.
     */
    private MyCountTimer countTimer;

    @Override
    protected String paramName() {
        return "mobile";
    }

    @Override
    protected int hintRes() {
        return R.string.obtain_hint_phone;
    }

    @Override
    protected String initialValue() {
        Family person = getPerson();
        // Returns an empty string instead of null when no person is chosen or the person has no
        // mobile number.
        return person == null || person.mobile == null ? "" : person.mobile;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // The code is trimmed, and an empty code is still sent as an empty string.
        params.put("identifycode", codeEdit.getText().toString().trim());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // codeLayout and valueEdit come from the base view, so super.onCreateView must run before
        // they are touched.
        codeLayout.setVisibility(View.VISIBLE);
        view.findViewById(R.id.btn_obtain_code).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any other click is handed to the base class, which handles its own buttons.
        if (v.getId() != R.id.btn_obtain_code) {
            super.onClick(v);
            return;
        }
        String phone = valueEdit.getText().toString().trim();
        // Accepts 11 digits that start with 1 followed by 3–9. A number starting 13 passes, while
        // one starting 12 or only 10 digits long is refused, and then no request is sent and no
        // timer starts.
        if (!Utils.valid(phone, "^1[3-9]\\d{9}$")) {
            HeadToast.showMsg(getActivity(), R.string.obtain_hint_phone, Toast.LENGTH_SHORT);
            return;
        }
        Hospital hospital = getHospital();
        Map<String, String> params = RequestManager.getParam(getActivity());
        try {
            // The number is AES-encrypted and then URL-encoded as UTF-8. If either step throws,
            // the exception is only printed and the request continues with whatever the map
            // already held.
            params.put("mobile", URLEncoder.encode(AESUtil.aesEncrypt(phone), "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty name is sent when no hospital is selected.
        params.put("hospitalname", hospital == null ? "" : hospital.name);
        // The countdown starts before any response arrives, so it runs even when the request later
        // fails.
        countTimer = MyCountTimer.startTimer((TextView) v);
        HttpHelper.postAsync(RequestUrls.URL_GET_VERIFICATION_CODE, null, params, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                HeadToast.showMsg(getActivity(), R.string.toast_check_network, Toast.LENGTH_SHORT);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The server's "msg" is shown on success and on error alike; a body that does not
                // parse shows an empty message.
                JSONObject root = JsonParseUtil.parse2Json(response.body().string());
                HeadToast.showMsg(getActivity(), root != null ? root.optString("msg") : "", Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onDestroy() {
        // This is null when no code was ever requested.
        if (countTimer != null) {
            countTimer.cancel();
        }
        super.onDestroy();
    }
}
