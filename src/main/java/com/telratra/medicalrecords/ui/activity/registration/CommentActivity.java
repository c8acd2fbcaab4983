/*
 * Collects a star rating, a comment of at most 200 characters drawn from a fixed set of allowed
 * characters, and an anonymity choice, and submits them for the record id taken from the intent.
 * The three TextWatcher callbacks share lastText, lastSequence, lastCursorPos and ignoreChange:
 * beforeTextChanged takes a snapshot, onTextChanged restores it when the new text has a character
 * outside the pattern, and afterTextChanged trims text that is too long. One request is held in
 * commentCall. It is cancelled before a new submit and on destroy. On success the screen closes
 * with result code 7008.
 */
package com.telratra.medicalrecords.ui.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.RegistrationApi;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 评价
 */
public class CommentActivity extends BaseActivity implements TextWatcher, View.OnClickListener, ApiCallbacks.ResponseCallback {
    private static final String TAG = "CommentActivity";

    private RatingBar ratingBar;
    private EditText edtComment;
    private CheckBox checkBox;
    private int commentLength;
    private String lastText;
    private CharSequence lastSequence;
    private int lastCursorPos;
    /**
     * The whole text must match: ASCII letters, digits and underscore, the CJK range shown,
     * full-width and half-width commas, periods and exclamation marks, and spaces.
     */
    private Pattern contentPattern = Pattern.compile("[\\w\\d\\u4e00-\\u9fff\\，\\。\\！\\,\\.\\!\\x20]+");
    /**
     * Set while the saved text is put back, so the watcher passes that this causes neither take a
     * snapshot nor check the text. onTextChanged clears it on the next pass.
     */
    private boolean ignoreChange;
    private Call commentCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        initViews();
    }

    private String getRecordId() {
        return getIntent().getStringExtra("recordId");
    }

    private void initViews() {
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        edtComment = (EditText) findViewById(R.id.edt_comment);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        edtComment.addTextChangedListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
    }

    private void submitComment(String recordId, String isAnonymity, String star, String remark) {
        showLoadingDialog(CommentActivity.this);
        // Only the latest submit stays in flight. Its reply comes to this activity's onFailure and
        // onResponse.
        cancelComment();
        commentCall = new ApiFactory<RegistrationApi>().create(ApiFactory.ApiType.REGISTRATION)
                .addComment(this, recordId, isAnonymity, star, remark, this);
    }

    private void cancelComment() {
        if (commentCall != null && !commentCall.isCanceled()) {
            commentCall.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelComment();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //记录变化前的文本和光标，输入非法字符时用来恢复
        if (!ignoreChange) {
            // The snapshot is skipped while a restore is running, so it keeps the last valid text
            // and cursor.
            lastCursorPos = edtComment.getSelectionEnd();
            lastText = s.toString();
            lastSequence = s;
        }
        LogManager.d(TAG, "beforeTextChanged :  s : " + s + " start : " + start + " before :  count : " + count + " cur pos : " + lastCursorPos);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LogManager.d(TAG, "onTextChanged :  s : " + s + " start : " + start + " before : " + before + " count : " + count);
        if (!ignoreChange) {
            // Only insertions are checked, so deletions never trigger a restore. Example: typing
            // "#" after "ok" gives "ok#", which fails the match, so "ok" and its cursor position
            // come back.
            if (count >= 1) {
                Matcher matcher = contentPattern.matcher(s.toString());
                if (!matcher.matches()) {
                    ignoreChange = true;
                    // setText fires the watcher again. ignoreChange makes that pass skip both the
                    // snapshot and the check.
                    edtComment.setText(lastText);
                    edtComment.setSelection(lastCursorPos);
                    edtComment.invalidate();
                }
            }
        } else {
            ignoreChange = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        int selectionStart = edtComment.getSelectionStart();
        int selectionEnd = edtComment.getSelectionEnd();
        if (lastSequence.length() > 200) {
            // Over 200 characters, the characters past 200 are removed from before the cursor. Typing
            // a 201st character at the end drops it, and the cursor moves to the end.
            selectionStart -= lastSequence.length() - 200;
            s.delete(selectionStart, selectionEnd);
            edtComment.setText(s);
            edtComment.setSelection(edtComment.length());
        }
        // Stores the length after every edit, including trimmed ones.
        commentLength = s.length();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            // The cast truncates the rating, so 0 stars blocks submitting and no request is sent.
            int rating = (int) ratingBar.getRating();
            boolean isAnonymity = checkBox.isChecked();
            int anonymity = isAnonymity ? 1 : 0;
            String recordId = getRecordId();
            String remark = edtComment.getText().toString();
            if (rating == 0) {
                showToast(CommentActivity.this, R.string.comment_level_toast, false);
            } else if (TextUtils.isEmpty(remark)) {
                showToast(CommentActivity.this, R.string.comment_content_toast, false);
            } else {
                submitComment(recordId, String.valueOf(anonymity), String.valueOf(rating), remark);
            }
        } else if (v.getId() == R.id.backBtn) {
            finish();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A network failure only closes the loading dialog and shows no message.
        dismissLoadingDialog();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        String res = response.body().string();
        LogManager.d(TAG, " onResponse : " + res);
        if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(res)) {
            showToast(CommentActivity.this, R.string.comment_successfully, false);
            String recordId = getRecordId();
            // The launching intent is reused with recordId put back, and 7008 is the result code
            // the caller receives.
            Intent intent = getIntent();
            intent.putExtra("recordId", recordId);
            setResult(7008, intent);
            // finish runs through mHandler after the toast has been shown.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else if (!handleCommonError(res)) {
            JSONObject root = JsonParseUtil.parse2Json(res);
            showToast(CommentActivity.this, root != null ? root.optString("msg") : "", true);
        }
    }
}
