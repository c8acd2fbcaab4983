/*
 * Collects a family member's relation, real name and optional ID card number, each edited on its
 * own child screen, then checks them locally and sends the new member to the family service. Child
 * screens are opened with startActivityForResultWithExtra, and their results come back through
 * onActivityResult into three text views, which onClick reads again on every tap. Confirm
 * validates the input, checks the local family table for a duplicate, then addRelative sends the
 * request. On success the returned family is stored locally and observers are notified. The screen
 * then either returns the new fid or, when opened from the register flow, moves on to hospital
 * selection, and in that flow the cancel link is hidden and the back key is swallowed.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.FamilyService;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPersonActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "AddPersonActivity";
    public static final String FROM_EXTRA = "from";
    /**
     * Request codes that onActivityResult uses to route each child screen's result; a
     * REQUEST_HOSPITAL result with RESULT_OK closes this screen.
     */
    private static final int REQUEST_RELATION = 1, REQUEST_NAME = 2, REQUEST_ID_CARD = 3, REQUEST_HOSPITAL = 4;
    Button confirmButton;
    String name, idCard;
    private TextView relationText, nameText, idCardText;
    /**
     * Holds the latest add request so that addRelative and onDestroy can cancel it; a new request
     * replaces the old one.
     */
    private Call pendingCall;
    private FamilyService familyService = new ApiFactory<FamilyService>().create(ApiFactory.ApiType.FAMILY);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_addperson);
        initViews();
        initRelationText();
        String from = getFrom();
        // The register flow is detected by the "from" extra equalling "RegisterActivity"; the
        // extra is null when the caller did not set it, so null is checked first.
        if (from != null && from.equals("RegisterActivity")) {
            findViewById(R.id.tv_cancel).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_confirm)).setText(R.string.common_next);
        }
    }

    private String getFrom() {
        return getIntent().getStringExtra(FROM_EXTRA);
    }

    private UserEntity getCurrentUser() {
        return UserEntityDbHelper.selectLoginUser(this);
    }

    private void initViews() {
        View relationLayout, nameLayout, idCardLayout;
        relationLayout = findViewById(R.id.ll_relation);
        nameLayout = findViewById(R.id.ll_name);
        idCardLayout = findViewById(R.id.ll_SFZNum);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        relationLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        idCardLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        relationText = (TextView) findViewById(R.id.tv_selfOrFriend);
        nameText = (TextView) findViewById(R.id.tv_realName);
        idCardText = (TextView) findViewById(R.id.tv_SFZNum);
    }

    private void initRelationText() {
        // Looks for a family row registered by the logged-in user themself, e.g. uid 42 gives
        // "isregbyself='1' AND userID=42"; if one exists, the default relation becomes relatives
        // instead of self.
        String where = "isregbyself='1' AND userID=" + UserEntityDbHelper.selectLoginUser(this).getUid();
        Family family = FamilyDbHelper.selecte(this, where, null, false);
        if (family == null) {
            relationText.setText(R.string.family_self);
        } else {
            relationText.setText(R.string.relatives);
        }
    }

    @Override
    public void onClick(View v) {
        // Both fields are re-read from the views on every click, so the child screens get the
        // current text as their starting value and validation sees the latest results.
        name = nameText.getText().toString();
        idCard = idCardText.getText().toString();
        switch (v.getId()) {
            case R.id.ll_relation: {
                startActivityForResultWithExtra(ChooseRelationActivity.class, REQUEST_RELATION, "");
                break;
            }
            case R.id.ll_name: {
                startActivityForResultWithExtra(InputNameActivity.class, REQUEST_NAME, name);
                break;
            }
            case R.id.ll_SFZNum: {
                startActivityForResultWithExtra(InputSFZNumActivity.class, REQUEST_ID_CARD, idCard);
                break;
            }
            case R.id.btn_confirm: {
                // With an empty name in the register flow, adding is skipped and hospital choice
                // opens directly; otherwise a toast asks for the name.
                if (Utils.isEmpty(name)) {
                    String from = getFrom();
                    if (from != null && from.equals("RegisterActivity")) {
                        startActivityForResultWithExtra(ChooseHospitalActivity.class, REQUEST_HOSPITAL, TAG);
                        break;
                    }
                    HeadToast.showMsg(this, "请输入真实姓名", Toast.LENGTH_SHORT);
                    break;
                }
                // Names must be 2 to 20 characters inclusive: a one-character name or a
                // 21-character name is rejected.
                if (name.length() < 2 || name.length() > 20) {
                    HeadToast.showMsg(this, "真实姓名错误，请重新输入", Toast.LENGTH_SHORT);

                    break;
                }
                // The ID card is optional and only checked when typed; a valid number shows a
                // confirmation toast and processing continues.
                if (!Utils.isEmpty(idCard)) {
                    if (!Utils.isValidIdCard(idCard)) {
                        HeadToast.showMsg(this, R.string.toast_ID_error, Toast.LENGTH_SHORT);
                        break;
                    } else
                        HeadToast.showMsg(this, R.string.toast_ID_correct, Toast.LENGTH_SHORT);
                }

                String relation = relationText.getText().toString();
                LogManager.d(TAG, "relation=" + relation);
                // Branches on whether the relation text is the literal 本人; only the other branch
                // checks name duplicates and the network.
                if (!relation.equals("本人")) {
                    LogManager.d(TAG, "-------添加的不为本人----");
                    // quotes are doubled so the typed values stay inside the SQL literals
                    String where = "";
                    // The name is non-empty by this point, so the query matches name and user when
                    // no ID was typed, or name, cid and user when one was; getCurrentUserId looks
                    // the user up by state=0 and gives "" when none is found.
                    if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(idCard)) {
                        where = "name='" + name.replace("'", "''") + "' AND userID='" + getCurrentUserId() + "'";
                    } else if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(idCard)) {
                        where = "name='" + name.replace("'", "''") + "' AND cid='" + idCard.replace("'", "''")
                                + "' AND userID='" + getCurrentUserId() + "'";
                    }
                    Family family = FamilyDbHelper.selecte(this, where, null, false);
                    LogManager.d(TAG, " It is exsist " + family);
                    // A matching row means this person is already stored for the user, so nothing
                    // is sent.
                    if (family != null) {
                        HeadToast.showMsg(this, "真实姓名存在，请不要重复添加", Toast.LENGTH_LONG);
                        confirmButton.setEnabled(true);
                        break;
                    }
                    if (!NetworkManager.isConnnected(this)) {
                        HeadToast.showMsg(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                        break;
                    }
                    // The button is disabled before the request goes out.
                    confirmButton.setEnabled(false);
                    addRelative(AddPersonActivity.this, name, relation, idCard);

                    // Hides the soft keyboard once the request has started.
                    InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                } else {
                    // 添加本人 --先检查是否能够加入
                    LogManager.d(TAG, "-------添加的是本人----");
                    // For the self relation, any existing row with that relation under the
                    // logged-in user blocks a second one.
                    String where = "relation='" + relation + "' AND userID=" + UserEntityDbHelper.selectLoginUser(this).getUid();
                    Family family = FamilyDbHelper.selecte(this, where, null, false);
                    if (family != null) {
                        LogManager.d(TAG, "-------添加的是本人----");
                        HeadToast.showMsg(this, "已经添加过本人了", Toast.LENGTH_SHORT);
                        confirmButton.setEnabled(true);
                        break;
                    }
                    LogManager.d(TAG, "-------添加的是本人----");
                    addRelative(AddPersonActivity.this, name, relation, idCard);
                }
                break;
            }

            case R.id.tv_cancel: {
                finish();
                break;
            }
            case R.id.tv_skip: {
                finish();
                break;
            }
        }
    }

    /**
     * Shows the loading dialog, cancels any earlier add request and keeps the new call in
     * pendingCall; both callbacks dismiss the dialog first.
     */
    public void addRelative(Context context, final String name, final String relation,
            final String idCard) {
        showLoadingDialog(AddPersonActivity.this);
        confirmButton.setEnabled(true);
        cancelPendingCall();
        pendingCall = familyService.addFamily(AddPersonActivity.this, name, relation, idCard,
                new ApiCallbacks.ResponseCallback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        dismissLoadingDialog();
                        showToast(AddPersonActivity.this, "添加亲友失败，请检查网络", true);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        dismissLoadingDialog();
                        // The body can be read only once, so it is kept in s and used both for the
                        // JSON checks and for handleCommonError.
                        String s = response.body().string();
                        LogManager.d(TAG, "添加人界面添加亲友返回实体为＝" + s);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(s);
                            // Status "0" is success: the "data" object is parsed into a Family,
                            // inserted and announced in the callback itself, while the add-friend
                            // notification and navigation are posted through mHandler.
                            if (jsonObject.getString("status").equals("0")) {
                                final Family family = JsonParseUtil.parseJsonObject2Family(JsonParseUtil.parse2Json(s)
                                        .optJSONObject("data"));
                                FamilyDbHelper.insert(AddPersonActivity.this, family);
                                ObserversManager.getInstance().notifyOnUpdateFamiliesListner();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
                                        // In the register flow the hospital picker opens next, and
                                        // its OK result finishes this screen in onActivityResult;
                                        // otherwise the new fid is returned to the caller.
                                        if (getFrom() != null
                                                && getFrom().equals("RegisterActivity")) {
                                            startActivityForResultWithExtra(
                                                    ChooseHospitalActivity.class, REQUEST_HOSPITAL,
                                                    TAG);
                                        } else {
                                            setResult(RESULT_OK,
                                                    new Intent().putExtra("fid", family.fid));
                                            finish();
                                        }
                                    }
                                });

                            } else if (!AddPersonActivity.this.handleCommonError(s)) {
                                // Reached only when handleCommonError returns false; the server's
                                // msg text is shown in a tip dialog.
                                AddPersonActivity.this.showTipDialog(AddPersonActivity.this,
                                        jsonObject.getString("msg"));
                            }
                        } catch (JSONException e1) {
                            // Malformed JSON is only printed; the loading dialog was already
                            // dismissed at the start of onResponse.
                            e1.printStackTrace();
                        }
                    }
                });
    }

    private String getCurrentUserId() {
        // Selects the stored user whose state column is 0.
        UserEntity user = UserEntityDbHelper.selecte(this, "state=" + 0, null, false);
        if (user != null) {
            return user.getUid();
        } else {
            return "";
        }
    }

    /**
     * The child screen receives the text under the "extra" key; FLAG_ACTIVITY_SINGLE_TOP reuses
     * the target if it is already on top.
     */
    private void startActivityForResultWithExtra(Class activityClass, int requestCode,
            CharSequence charSequence) {
        Intent intent = new Intent(AddPersonActivity.this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", charSequence);
        LogManager.d(TAG, "charSequence=" + charSequence);
        startActivityForResult(intent, requestCode);
    }

    private void startActivityWithExtra(Class activityClass, String data) {
        Intent intent = new Intent(AddPersonActivity.this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", data);
        startActivity(intent);
    }

    /**
     * Does nothing when no call was made or the call is already cancelled, so it can be called
     * repeatedly.
     */
    private void cancelPendingCall() {
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops an add request that is still running when the screen goes away.
        cancelPendingCall();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In the register flow the back key release is consumed by returning true, so the user
        // cannot leave this step with back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String from = getFrom();
            if (from != null && from.equals("RegisterActivity")) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Child screens return their value under "result"; any result other than RESULT_OK leaves
        // the fields unchanged.
        if (REQUEST_RELATION == requestCode && resultCode == RESULT_OK) {
            relationText.setText(data.getCharSequenceExtra("result"));

        } else if (REQUEST_NAME == requestCode && resultCode == RESULT_OK) {
            nameText.setText(data.getCharSequenceExtra("result"));
        } else if (REQUEST_ID_CARD == requestCode && resultCode == RESULT_OK) {
            idCardText.setText(data.getCharSequenceExtra("result"));
        } else if (REQUEST_HOSPITAL == requestCode && resultCode == RESULT_OK) {
            finish();
        }
    }

}
