/*
 * Base for each report-query form. Subclasses supply paramName, hintRes, initialValue and
 * addParams, and this class builds the view, validates the input, posts the request and handles
 * the reply. When paramName is null, onCreateView returns a bare TextView with no confirm button.
 * Otherwise the hospital and person are read from the local database on each use. The host must be
 * an ObtainRecordActivity, because the loading dialog is reached by casting getActivity(). Every
 * reply path dismisses the dialog first. Success work is posted through mainHandler, and the found
 * count is delivered 800 ms after the result page starts.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.net.RequestManager;
import com.telratra.medicalrecords.ui.view.HeadToast;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * 采集页里的一种取报告方式，由 ObtainRecordFragmentFactory 按 label 建立，参数在 arguments 里
 * （label, extra, from, hid, fid, max_card_num）。子类给出要填的一项（参数名、提示、初始内容），
 * 本页把它连同就诊人（fid）和医院（本地 hid 的医院）发到 report/queryrecords；查完打开取报告结果页
 * （同取病历），采集页以 RESULT_OK 关闭。没有要填的项时只显示方式名称。
 */
public class ObtainRecordFragment extends Fragment implements View.OnClickListener, HttpHelper.HttpCallback {

    /**
     * Set only in the form layout. onClick is reached only through that layout's confirm button,
     * so it never sees a null here.
     */
    protected EditText valueEdit;
    protected View codeLayout;
    protected EditText codeEdit;
    /**
     * Tied to the main looper, so runnables posted from the HTTP callback run on the UI thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 发给 report/queryrecords 的参数名，null 为没有要填的
     */
    protected String paramName() {
        // onClick also uses this as a map key, so a subclass that shows the form must return a
        // non-null name.
        return null;
    }

    /**
     * 输入框的提示
     */
    protected int hintRes() {
        // Subclasses that return a paramName need a real string resource here, because the form
        // passes this value to setHint.
        return 0;
    }

    /**
     * 输入框开始时的内容
     */
    protected String initialValue() {
        // Read once in onCreateView, so later changes to the stored data don't refresh the box.
        return "";
    }

    /**
     * 其他参数，如手机验证码
     */
    protected void addParams(Map<String, String> params) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Label-only mode reads the "label" argument and inflates nothing else.
        if (paramName() == null) {
            TextView labelView = new TextView(inflater.getContext());
            labelView.setText(getArguments().getString("label"));
            return labelView;
        }
        View view = inflater.inflate(R.layout.fragment_obtain_record, container, false);
        // A missing local hospital shows an empty name instead of failing.
        Hospital hospital = getHospital();
        ((TextView) view.findViewById(R.id.tv_obtain_hospital)).setText(hospital == null ? "" : hospital.name);
        valueEdit = (EditText) view.findViewById(R.id.et_obtain_value);
        valueEdit.setHint(hintRes());
        valueEdit.setText(initialValue());
        codeLayout = view.findViewById(R.id.layout_obtain_code);
        codeEdit = (EditText) view.findViewById(R.id.et_obtain_code);
        view.findViewById(R.id.btn_obtain_confirm).setOnClickListener(this);
        return view;
    }

    protected Hospital getHospital() {
        // getInt returns 0 when "hid" is absent. The query runs on every call, once in
        // onCreateView and again in onClick, with no caching.
        return HospitalDbHelper.selecte(getActivity(), "hid='" + getArguments().getInt("hid") + "'", null, false);
    }

    /**
     * 就诊人，没选时为 null
     */
    protected Family getPerson() {
        // Same lookup pattern as getHospital, keyed by the "fid" argument.
        return FamilyDbHelper.selecte(getActivity(), "familyid='" + getArguments().getInt("fid") + "'", null, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_obtain_confirm) {
            String value = valueEdit.getText().toString().trim();
            // The input is trimmed first. An empty value shows the box's hint as the message and
            // sends nothing.
            if (Utils.isEmpty(value)) {
                HeadToast.showMsg(getActivity(), valueEdit.getHint().toString(), Toast.LENGTH_SHORT);
                return;
            }
            Hospital hospital = getHospital();
            Map<String, String> params = RequestManager.getParam(getActivity());
            // riid carries the person id. hospitalcode is empty when no local hospital row exists.
            params.put("riid", String.valueOf(getArguments().getInt("fid")));
            params.put("hospitalcode", hospital == null ? "" : hospital.code);
            params.put(paramName(), value);
            // Runs last, so subclass parameters can add to the map or replace any entry put above.
            addParams(params);
            ((ObtainRecordActivity) getActivity()).showLoadingDialog(getActivity());
            HttpHelper.postAsync(RequestUrls.URL_QUERY_RECORDS, null, params, this);
        }
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // Dismissed first, so the dialog closes even when the toast can't be shown.
        dismissLoading();
        HeadToast.showMsg(getActivity(), R.string.toast_check_network, Toast.LENGTH_SHORT);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        // Dismissed before the body is read, so an exception while reading still leaves the dialog
        // closed.
        dismissLoading();
        // An OkHttp body can be read only once, so it is kept in a string and reused for both
        // checks.
        String body = response.body().string();
        JSONObject root = JsonParseUtil.parse2Json(body);
        if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(body)) {
            // optInt gives 0 when "data" is missing or not a number. The value is made final so
            // the runnables can capture it.
            final int found = root.optInt("data");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    // The fragment may have been detached by the time this runs, so nothing is
                    // started then.
                    if (activity == null) {
                        return;
                    }
                    Intent intent = new Intent(activity, ObtainRecordResultActivity.class);
                    // The result page receives only the person id. The found count goes through
                    // ObserversManager instead.
                    intent.putExtra("familyId", getArguments().getInt("fid"));
                    activity.startActivity(intent);
                    // 结果页建好后再告诉它查到没有，同取病历页
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on mainHandler, so it still fires after this activity has
                            // finished.
                            ObserversManager.getInstance().notifyOnObtainRecordResultListner(found);
                        }
                    }, 800);
                    // The result is set before finish so the caller sees RESULT_OK.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
        } else {
            // Covers both HTTP errors and server-reported failures. A body that isn't JSON gives a
            // null root and an empty message.
            HeadToast.showMsg(getActivity(), root != null ? root.optString("msg") : "", Toast.LENGTH_SHORT);
        }
    }

    private void dismissLoading() {
        // After detach there is no activity to cast, so the dismiss is skipped.
        if (getActivity() != null) {
            ((ObtainRecordActivity) getActivity()).dismissLoadingDialog();
        }
    }

    /**
     * 返回键先交给本页；返回 true 表示已处理，页面不再关闭
     */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // The default false lets the back key behave normally. A subclass returns true to consume
        // it.
        return false;
    }
}
