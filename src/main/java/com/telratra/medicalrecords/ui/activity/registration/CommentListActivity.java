/*
 * Shows every comment on one doctor. The title shows the count the caller passed in, and the list
 * comes from one asynchronous request keyed by the doctor id. The activity is its own callback:
 * both callbacks close the loading dialog first. On success the list is filled through mHandler;
 * on failure the common error handler gets the first chance, then the server's message is shown.
 */
package com.telratra.medicalrecords.ui.activity.registration;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.RegistrationApi;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.entities.Comment;
import com.telratra.medicalrecords.ui.adapter.CommentAdapter;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 医生的全部评价。extras："doctorId"（long）、"comment_count"（int，显示在标题里）。
 */
public class CommentListActivity extends BaseActivity implements ApiCallbacks.ResponseCallback {
    private static final String TAG = "CommentListActivity";
    /**
     * Assigned in onCreate before the request starts, so it is set by the time the response
     * arrives.
     */
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_page);
        Utils.goBack(this);
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.valu_count,
                getIntent().getIntExtra("comment_count", 0)));
        listView = (ListView) findViewById(R.id.list_view);
        showLoadingDialog(this);
        RegistrationApi api = new ApiFactory<RegistrationApi>().create(ApiFactory.ApiType.REGISTRATION);
        // The call is registered with addCall under the API's simple class name. A missing
        // "doctorId" defaults to -1 and is sent as the text "-1".
        addCall(RegistrationApi.class.getSimpleName(), api.getComments(this,
                String.valueOf(getIntent().getLongExtra("doctorId", -1)), this));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        showToast(this, R.string.toast_check_network, true);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        // The body is read once and reused for the log, the success check and the parsing, because
        // an OkHttp response body can only be consumed once.
        String res = response.body().string();
        LogManager.d(TAG, " onResponse : " + res);
        // Both the HTTP status and the server's own status must report success before the data is
        // parsed.
        if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(res)) {
            final List<Comment> comments = JsonParseUtil.parseComments(JsonParseUtil.parse2Json(res).optJSONArray("data"));
            // The adapter is set through mHandler, so the list is changed on the handler's thread
            // rather than the callback's.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listView.setAdapter(new CommentAdapter(CommentListActivity.this, comments));
                }
            });
        } else if (!handleCommonError(res)) {
            // This runs only when handleCommonError did not handle the error; a body that is not
            // JSON shows an empty toast.
            JSONObject root = JsonParseUtil.parse2Json(res);
            showToast(this, root != null ? root.optString("msg") : "", true);
        }
    }
}
