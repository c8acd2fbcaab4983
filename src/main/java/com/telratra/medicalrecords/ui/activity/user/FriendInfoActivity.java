/*
 * Shows one relative's profile, loaded from the local Family table by the "id" intent extra, and
 * lets the user edit the name, ID number, mobile, insurance number and medical cards, and pick a
 * new avatar. Each edit opens a dialog, checks the input, and posts uid, ticket and riid plus the
 * new value with HttpHelper.postAsync. When the reply's status is "0", the shared static family is
 * updated (usually replaced by the server's copy) and written back through FamilyDbHelper. Views
 * then change inside mHandler.post, and ObserversManager tells other listeners about the change.
 * Avatar selection chains two activities, gallery then cropper, through onActivityResult. The
 * activity registers as a family listener in onCreate and unregisters in onDestroy.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.gallery.activity.GalleryActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.db.MedicalCardDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.listener.OnFamiliesChangeListener;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.adapter.MedicalCardAdapter;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets notified of family changes through ObserversManager (onAddFamilies) and handles its own
 * clicks for the avatar, the edit icons and the add buttons in onClick.
 */
public class FriendInfoActivity extends BaseActivity implements View.OnClickListener, OnFamiliesChangeListener {

    private static final String TAG = "FriendInfoActivity";

    /**
     * Used twice: as a boolean extra telling the gallery it is picking a head portrait, and as the
     * key under which the gallery returns the chosen path.
     */
    private static final String HEAD_PORTRAIT = "head_portrait";
    /**
     * The two request codes let onActivityResult tell a gallery result from a cropper result.
     */
    private static final int CODE_REQUEST_ALBUM = 101;
    private static final int CODE_REQUEST_CROPPER = 102;
    private ImageView mUserIcon;

    /**
     * Static, so it points at the button of whichever instance ran onCreate most recently. Its
     * text is refreshed from family.infoCompletion after several successful edits.
     */
    public static Button btn_infoCompletion;

    /**
     * Cached copy of family.name. The rename dialog prefills from it, so the rename callback
     * updates it on the UI thread.
     */
    private String name;
    TextView tv_friendName, tv_friendRealName, tv_friendSFZNum, tv_friendGender, tv_friendBirthday, tv_friendMobile, tv_insuranceCardNum;
    LinearLayout ll_insuranceCard;
    UserEntity userEntity;
    /**
     * Static and replaced as a whole after most successful responses. Callbacks read it when they
     * run, not when their dialog opened, so local id and fid come from the latest object.
     */
    public static Family family;
    /**
     * Read once in onCreate to choose between the insurance number row and the add button. Later
     * edits go through family.insuranceid instead.
     */
    String insuranceid;
    /**
     * Login credentials taken from the user row whose state is 0. They are sent with every request
     * this screen makes.
     */
    public static String uid;
    public static String ticket;
    /**
     * The relative's fid as a string. It names the relative in every request and selects this
     * relative's cards in the medical card table.
     */
    public static String riid;
    /**
     * Inflates every edit dialog. dialogView is reassigned by each dialog and holds only the most
     * recently opened one.
     */
    LayoutInflater factory;
    View dialogView;
    ImageView iv_insuranceCardModify, iv_insuranceCardDel;
    Button btn_insuranceCard, btn_medicalCard;
    /**
     * Filled from the local table in onCreate and refilled in place after a card is added, so the
     * adapter keeps working on the same list object.
     */
    List<MedicalCard> medicalCardList;
    /**
     * Set only by the spinner's onItemSelected in the add-medical-card dialog, and used as the
     * lookup key into hospitalCodeName.
     */
    String hospitalname;
    private MedicalCardAdapter adapter;
    public static ListView medicalCardListView;
    /**
     * Maps hospital name to hospital code. It is filled each time the add-medical-card dialog
     * opens and never cleared, so entries from earlier openings stay.
     */
    HashMap<Object, Object> hospitalCodeName = new HashMap<>();
    /**
     * The name text as it was just before the current edit, restored when the edit would make the
     * text invalid.
     */
    private String beforeTextContent;
    private int cursorPos;
    /**
     * Set while the name watcher restores beforeTextContent. The restoring setText fires the
     * watcher again, and this flag makes that nested pass skip checking.
     */
    private boolean resetText;
    /**
     * One or more characters from the CJK range U+4E00 to U+9FA5, underscore, or ASCII letters.
     * Digits, spaces and punctuation fail the match.
     */
    private Pattern pattern = Pattern.compile("^[\\u4e00-\\u9fa5_a-zA-Z]+$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_friends_basicinfo);
        Utils.goBack(this);
        // Inflates every edit dialog. dialogView is reassigned by each dialog and holds only the
        // most recently opened one.
        factory = LayoutInflater.from(this);
        mUserIcon = (ImageView) findViewById(R.id.riv_friendIcon);
        mUserIcon.setOnClickListener(this);

        btn_infoCompletion = (Button) findViewById(R.id.btn_infoCompletion);

        //get user's basic information
        tv_friendName = (TextView) findViewById(R.id.tv_friendName);
        tv_friendRealName = (TextView) findViewById(R.id.tv_friendRealName);
        TextView tv_friendRelation = (TextView) findViewById(R.id.tv_friendRelation);
        tv_friendSFZNum = (TextView) findViewById(R.id.tv_friendSFZNum);
        tv_friendGender = (TextView) findViewById(R.id.tv_friendGender);
        tv_friendBirthday = (TextView) findViewById(R.id.tv_friendBirthday);
        tv_friendMobile = (TextView) findViewById(R.id.tv_friendMobile);
        // Local row id of the relative. It is concatenated into the selection text, e.g. id 7
        // gives "familyid=7".
        int id = getIntent().getExtras().getInt("id");
        // Everything below dereferences family, so a matching row must exist for this id.
        family = FamilyDbHelper.selecte(this, "familyid=" + id, null, false);
        name = family.name;
        insuranceid = family.insuranceid;
        Utils.displayImage(family.headshoturl, mUserIcon);
        btn_infoCompletion.setText(family.infoCompletion);
        tv_friendName.setText(name);
        // Both name views show the same value and are updated together on rename.
        tv_friendRealName.setText(name);
        tv_friendRelation.setText(family.relation);
        tv_friendSFZNum.setText(family.cid);
        tv_friendGender.setText(family.gender);
        tv_friendBirthday.setText(family.birthday);
        tv_friendMobile.setText(family.mobile);

        //set onClickListener and write the action
        userEntity = UserEntityDbHelper.selecte(this, "state=0", null, false);

        ImageView btn_updateRealName = (ImageView) findViewById(R.id.btn_updateRealName);
        ImageView btn_updateidCID = (ImageView) findViewById(R.id.btn_updateidCID);
        ImageView btn_updateMobile = (ImageView) findViewById(R.id.btn_updateMobile);
        btn_updateRealName.setOnClickListener(this);
        // INVISIBLE rather than GONE, so the icon keeps its space in the layout when the relative
        // registered their own account.
        if (family.isregbyself == 1) {
            btn_updateMobile.setVisibility(View.INVISIBLE);
        } else {
            btn_updateMobile.setVisibility(View.VISIBLE);
        }
        btn_updateidCID.setOnClickListener(this);
        btn_updateMobile.setOnClickListener(this);
        uid = userEntity.getUid();
        ticket = userEntity.getToken();
        // riid uses fid, not the local id used in the query above.
        riid = String.valueOf(family.fid);

        //get user's insuranceCard
        ll_insuranceCard = (LinearLayout) findViewById(R.id.ll_insuranceCard);
        tv_insuranceCardNum = (TextView) findViewById(R.id.tv_insuranceCardNum);
        iv_insuranceCardModify = (ImageView) findViewById(R.id.iv_insuranceCardModify);
        iv_insuranceCardDel = (ImageView) findViewById(R.id.iv_insuranceCardDel);
        btn_insuranceCard = (Button) findViewById(R.id.btn_insuranceCard);
        btn_insuranceCard.setOnClickListener(this);
        // Exactly one of the number row and the add button is shown. The add and delete responses
        // swap them back and forth.
        if (Utils.isEmpty(insuranceid)) {
            ll_insuranceCard.setVisibility(View.GONE);
            btn_insuranceCard.setVisibility(View.VISIBLE);
        } else {
            ll_insuranceCard.setVisibility(View.VISIBLE);
            btn_insuranceCard.setVisibility(View.GONE);
            tv_insuranceCardNum.setText(insuranceid);
        }

        // Edits an existing insurance number. The dialog is prefilled and the cursor is placed
        // after the last character.
        iv_insuranceCardModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogView = factory.inflate(R.layout.activity_user_editinsurancecard,
                        null);
                final Dialog dialog = new Dialog(FriendInfoActivity.this,R.style.dialog);
                dialog.show();
                // The layout is set on the dialog's window after show(), replacing the dialog's
                // default content.
                dialog.getWindow().setContentView(dialogView);
                final EditText edt_insuranceCard = (EditText) dialogView.findViewById(R.id.edt_insuranceCard);
                edt_insuranceCard.setText(family.insuranceid);
                edt_insuranceCard.setSelection(family.insuranceid.length());

                Button confirm = (Button) dialogView.findViewById(R.id.confirm);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strInsuranceCard = edt_insuranceCard.getText().toString();
                        // Only the minimum length is enforced here: "12345" is refused, while
                        // "123456" or any longer text is sent.
                        if (Utils.isEmpty(strInsuranceCard)) {
                            HeadToast.showMsg(FriendInfoActivity.this, "社保卡号不能为空", Toast.LENGTH_SHORT);
                        } else if (strInsuranceCard.length() < 6) {
                            HeadToast.showMsg(FriendInfoActivity.this, "社保卡号为6-20位字母或数字", Toast.LENGTH_SHORT);
                        } else {
                            // The dialog closes before the request. If the request fails, the
                            // typed value is gone and the dialog must be reopened.
                            dialog.dismiss();
                            Map<String, String> params = new HashMap<>();
                            params.put("uid", uid);
                            params.put("ticket", ticket);
                            params.put("riid", riid);
                            params.put("insuranceid", strInsuranceCard);
                            // onFailure only logs, so a network error leaves the screen and the
                            // local record unchanged with no message to the user.
                            HttpHelper.postAsync(RequestUrls.URL_UPDATEINSURANCEID, null, params, new HttpHelper.HttpCallback() {

                                @Override
                                public void onFailure(Request request, IOException e) {
                                    LogManager.d(TAG, "请求失败＝ request : " + request.toString());
                                }

                                @Override
                                public void onResponse(Response response) throws IOException {
                                    // The body is read once into a string, because an OkHttp
                                    // response body can be consumed only once.
                                    String responseBody = response.body().string();
                                    LogManager.d(TAG, "返回实体为＝" + responseBody);
                                    try {
                                        JSONObject object = new JSONObject(responseBody);
                                        // "0" marks success. A reply without "status" makes
                                        // getString throw, which lands in the JSONException catch
                                        // below.
                                        if (object.getString("status").equals("0")) {
                                            JSONObject objectData = object.optJSONObject("data");
                                            // The server's copy replaces the whole local record.
                                            // The old local id is carried over because it is
                                            // assigned here rather than taken from the parsed
                                            // object.
                                            Family newFamily = JsonParseUtil.parseJsonObject2Family(objectData);
                                            newFamily.id = family.id;
                                            family = newFamily;
                                            // The database is written on the callback's thread.
                                            // Only view changes are deferred to mHandler.
                                            FamilyDbHelper.update(FriendInfoActivity.this, family);
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tv_insuranceCardNum.setText(family.insuranceid);
                                                    // Other registered screens receive the refreshed
                                                    // family. This activity is itself registered for
                                                    // family changes.
                                                    ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
                                                }
                                            });
                                        } else {
                                            // Shows the server's "msg". If the reply says the
                                            // account was logged in on another device, the user
                                            // state becomes 1 and the login screen opens.
                                            showRedToast(FriendInfoActivity.this, object.getString("msg"));
                                            if (JsonParseUtil.parseIsLoginByOtherDevices(responseBody)) {
                                                updateState(1);
                                                start2LoginRegister(FriendInfoActivity.this);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // Malformed JSON is only printed, leaving the screen as it
                                        // was.
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });

            }
        });
        // Clears the insurance number by posting an empty insuranceid to the same update endpoint
        // used for adding and editing.
        iv_insuranceCardDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogView = factory.inflate(R.layout.activity_user_deleteinsurancecard,
                        null);
                final Dialog dialog = new AlertDialog.Builder(FriendInfoActivity.this).create();
                dialog.show();
                // Touching outside the dialog closes it without a request.
                dialog.setCanceledOnTouchOutside(true);
                dialog.getWindow().setContentView(dialogView);
                Button confirm = (Button) dialogView.findViewById(R.id.userout_btn_sure);
                Button cancel = (Button) dialogView.findViewById(R.id.userout_btn_cancel);
                // One listener serves both buttons. Each tap first dismisses the dialog, and only
                // the confirm id sends the request.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (v.getId() == R.id.userout_btn_sure) {
                            Map<String, String> params = new HashMap<>();
                            params.put("uid", uid);
                            params.put("ticket", ticket);
                            params.put("riid", riid);
                            params.put("insuranceid", "");
                            HttpHelper.postAsync(RequestUrls.URL_UPDATEINSURANCEID, null, params, new HttpHelper.HttpCallback() {

                                @Override
                                public void onFailure(Request request, IOException e) {
                                    LogManager.d(TAG, "请求失败＝ request : " + request.toString());
                                }

                                @Override
                                public void onResponse(Response response) throws IOException {
                                    String responseBody = response.body().string();
                                    LogManager.d(TAG, "删除社保卡返回实体为＝" + responseBody);
                                    try {
                                        JSONObject object = new JSONObject(responseBody);
                                        if (object.getString("status").equals("0")) {
                                            JSONObject objectData = object.optJSONObject("data");
                                            Family newFamily = JsonParseUtil.parseJsonObject2Family(objectData);
                                            newFamily.id = family.id;
                                            family = newFamily;
                                            FamilyDbHelper.update(FriendInfoActivity.this, family);
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Only visibility changes. tv_insuranceCardNum keeps
                                                    // its old text, and the edit and add responses
                                                    // overwrite it with family.insuranceid.
                                                    ll_insuranceCard.setVisibility(View.GONE);
                                                    btn_insuranceCard.setVisibility(View.VISIBLE);
                                                    btn_infoCompletion.setText(family.infoCompletion);
                                                    ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
                                                }
                                            });
                                        } else {
                                            showRedToast(FriendInfoActivity.this, object.getString("msg"));
                                            if (JsonParseUtil.parseIsLoginByOtherDevices(responseBody)) {
                                                updateState(1);
                                                start2LoginRegister(FriendInfoActivity.this);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (v.getId() == R.id.userout_btn_cancel) {

                        }
                    }
                };
                confirm.setOnClickListener(clickListener);
                cancel.setOnClickListener(clickListener);

            }
        });

        //get medicalcards' info

        medicalCardListView = (ListView) findViewById(R.id.list_medicalCards);
        // Selects cards whose subjection column equals riid, quoted as a string, e.g. fid 12 gives
        // "subjection='12'".
        medicalCardList = MedicalCardDbHelper.selecteAll(this, "subjection='" + riid + "'", null, false);
        // The adapter also receives mHandler, which it can use to post back to this screen's
        // main-thread handler.
        adapter = new MedicalCardAdapter(this, medicalCardList, mHandler);
        // Fixes the list's height to the sum of its rows, so all cards show at once and the list
        // itself does not need to scroll.
        setListViewHeight(medicalCardListView, adapter, medicalCardList.size());
        medicalCardListView.setAdapter(adapter);
        btn_medicalCard = (Button) findViewById(R.id.btn_medicalCard);
        btn_medicalCard.setOnClickListener(this);

        // Matched by the unregister call in onDestroy.
        ObserversManager.getInstance().registerOnFamiliesChangListener(this);

    }

    /**
     * Builds each of the first count rows with getView and no recycled view, measures it at its
     * natural size, and sums the heights. It then adds one divider per row, e.g. three 120 px rows
     * with 2 px dividers give 360 + 6 = 366 px. count must not exceed the adapter's item count, or
     * getView is asked for a missing row.
     */
    private void setListViewHeight(ListView userList, BaseAdapter userListAdapter, int count) {
        int totalHeight = 0;
        for (int i = 0; i < count; i++) {
            View listItem = userListAdapter.getView(i, null, userList);

            // 计算子项View 的宽高
            listItem.measure(0, 0);

            // 计算所有子项View的高度
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = userList.getLayoutParams();
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        params.height = totalHeight + userList.getDividerHeight() * (count);
        userList.setLayoutParams(params);


    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id. Each edit case inflates a new layout into dialogView
        // and opens its own Dialog.
        switch (v.getId()) {
            case R.id.riv_friendIcon://update head icon img

                // Starts the avatar flow. The chosen image comes back in onActivityResult.
                start2PhotoAlbum();
                break;
            case R.id.btn_updateRealName://update realname

                dialogView = factory.inflate(R.layout.activity_user_updatename,
                        null);
                final Dialog dialog = new Dialog(this,R.style.dialog);
                dialog.show();
                dialog.getWindow().setContentView(dialogView);
                final EditText edit_name = (EditText) dialogView.findViewById(R.id.edit_name);
                edit_name.setText(name);
                // Moves the cursor to the end of the prefilled name.
                edit_name.setSelection(name.length());
                // Rejects any typed or pasted change that would make the whole name fail pattern.
                // beforeTextChanged saves the text, onTextChanged tests it when count is at least
                // 1, and a failure restores the saved text. Example: with "张三" shown, typing "1"
                // gives "张三1", which fails, so "张三" is restored. Deletions have count 0 and are
                // not checked, so the field can be emptied.
                edit_name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // During a restore the nested call must not overwrite beforeTextContent
                        // with the text being replaced.
                        if (!resetText) {
                            cursorPos = edit_name.getSelectionEnd();
                            beforeTextContent = s.toString();
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!resetText) {
                            if (count >= 1) {
                                Matcher matcher = pattern.matcher(s.toString());
                                if (!matcher.matches()) {
                                    // Set before setText, because setText re-enters this watcher
                                    // synchronously. The nested onTextChanged then clears the
                                    // flag.
                                    resetText = true;
                                    edit_name.setText(beforeTextContent);
                                    edit_name.invalidate();
                                }
                            }
                        } else {
                            // Reached only in the nested call caused by the restore. Clearing the
                            // flag here lets the next real edit be checked again.
                            resetText = false;
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs after every change, the restore included, so the cursor always ends
                        // at the end of the text.
                        edit_name.setSelection(edit_name.getText().length());
                    }
                });
                Button confirm = (Button) dialogView.findViewById(R.id.confirm);

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String strName = edit_name.getText().toString();
                        if (Utils.isEmpty(strName)) {
                            HeadToast.showMsg(FriendInfoActivity.this, "真实姓名不能为空", Toast.LENGTH_SHORT);
                        } else if (!Utils.valid(strName, "^[\\u4e00-\\u9fa5_a-zA-Z]+$")) {
                            HeadToast.showMsg(FriendInfoActivity.this, "请输入正确的姓名", Toast.LENGTH_SHORT);
                        } else {
                            dialog.dismiss();
                            Map<String, String> params = new HashMap<>();
                            params.put("uid", uid);
                            params.put("ticket", ticket);
                            params.put("riid", riid);
                            params.put("realname", strName);
                            HttpHelper.postAsync(RequestUrls.URL_UPDATEREALNAME, null, params, new HttpHelper.HttpCallback() {

                                @Override
                                public void onFailure(Request request, IOException e) {
                                    LogManager.d(TAG, "请求失败＝ request : " + request.toString());
                                }

                                @Override
                                public void onResponse(Response response) throws IOException {
                                    String responseBody = response.body().string();
                                    LogManager.d(TAG, "修改亲友姓名返回实体为＝" + responseBody);
                                    try {
                                        JSONObject object = new JSONObject(responseBody);
                                        if (object.getString("status").equals("0")) {
                                            // Unlike the other edits, the rename updates the
                                            // current family in place and does not read a record
                                            // from the response.
                                            family.name = strName;
                                            FamilyDbHelper.update(FriendInfoActivity.this, family);
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // Keeps the cached name in step, so the next rename
                                                    // dialog opens with the new name.
                                                    name = strName;
                                                    tv_friendName.setText(strName);
                                                    tv_friendRealName.setText(strName);
                                                    ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);

                                                }
                                            });
                                        } else {
                                            showRedToast(FriendInfoActivity.this, object.getString("msg"));
                                            if (JsonParseUtil.parseIsLoginByOtherDevices(responseBody)) {
                                                updateState(1);
                                                start2LoginRegister(FriendInfoActivity.this);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
                break;
            case R.id.btn_updateidCID://update id-card
                dialogView = factory.inflate(R.layout.activity_user_updatecid,
                        null);
            final Dialog dialogCID = new Dialog(this,R.style.dialog);
            dialogCID.show();
            dialogCID.getWindow().setContentView(dialogView);
            final EditText edt_id = (EditText) dialogView.findViewById(R.id.edt_id);
            // Prefills the current ID number and puts the cursor after it.
            edt_id.setText(family.cid);
            edt_id.setSelection(family.cid.length());

            Button confirmCID = (Button) dialogView.findViewById(R.id.confirm);
            confirmCID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String strCID = edt_id.getText().toString();
                    if (Utils.isEmpty(strCID)) {
                        HeadToast.showMsg(FriendInfoActivity.this, "身份证号不能为空", Toast.LENGTH_SHORT);
                    } else if (strCID.length() != 18) {
                        HeadToast.showMsg(FriendInfoActivity.this, "请输入正确的身份证号", Toast.LENGTH_SHORT);
                    } else {
                        dialogCID.dismiss();
                        Map<String, String> params = new HashMap<>();
                        params.put("uid", uid);
                        params.put("ticket", ticket);
                        params.put("riid", riid);
                        params.put("cid", strCID);
                        HttpHelper.postAsync(RequestUrls.URL_UPDATEIDCARD, null, params, new HttpHelper.HttpCallback() {

                            @Override
                            public void onFailure(Request request, IOException e) {
                                LogManager.d(TAG, "请求失败＝ request : " + request.toString());
                            }

                            @Override
                            public void onResponse(Response response) throws IOException {
                                String responseBody = response.body().string();
                                LogManager.d(TAG, "修改身份证返回实体为＝" + responseBody);
                                try {
                                    JSONObject object = new JSONObject(responseBody);
                                    if (object.getString("status").equals("0")) {
                                        JSONObject objectData = object.optJSONObject("data");
                                        Family newFamily = JsonParseUtil.parseJsonObject2Family(objectData);
                                        newFamily.id = family.id;
                                        family = newFamily;
                                        FamilyDbHelper.update(FriendInfoActivity.this, family);
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Gender and birthday are also shown from the
                                                // returned record, so they reflect whatever the
                                                // server sent back with the new number.
                                                tv_friendSFZNum.setText(strCID);
                                                tv_friendGender.setText(family.gender);
                                                tv_friendBirthday.setText(family.birthday);
                                                ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
                                            }
                                        });
                                    } else {
                                        showRedToast(FriendInfoActivity.this, object.getString("msg"));
                                        if (JsonParseUtil.parseIsLoginByOtherDevices(responseBody)) {
                                            updateState(1);
                                            start2LoginRegister(FriendInfoActivity.this);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
            break;
            // Edits the mobile number, normally reachable only when the icon is visible, i.e. when
            // isregbyself is not 1.
            case R.id.btn_updateMobile://update mobile number
                dialogView = factory.inflate(R.layout.activity_user_updatemobile, null);
                final Dialog dialogMobile = new Dialog(this, R.style.dialog);
                dialogMobile.show();
                dialogMobile.getWindow().setContentView(dialogView);
                final EditText edt_mobile = (EditText) dialogView.findViewById(R.id.edt_mobile);
                edt_mobile.setText(family.mobile);
                edt_mobile.setSelection(family.mobile.length());
                Button confirmMobile = (Button) dialogView.findViewById(R.id.confirm);
                confirmMobile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String strMobile = edt_mobile.getText().toString();
                        if (Utils.isEmpty(strMobile)) {
                            HeadToast.showMsg(FriendInfoActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT);
                        } else if (!Utils.valid(strMobile, "^1[3-9]\\d{9}$")) {
                            HeadToast.showMsg(FriendInfoActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT);
                        } else {
                            dialogMobile.dismiss();
                            Map<String, String> params = new HashMap<>();
                            params.put("uid", uid);
                            params.put("ticket", ticket);
                            params.put("riid", riid);
                            params.put("mobile", strMobile);
                            HttpHelper.postAsync(RequestUrls.URL_UPDATEMOBILENUMBER, null, params, new HttpHelper.HttpCallback() {

                                @Override
                                public void onFailure(Request request, IOException e) {
                                    LogManager.d(TAG, "请求失败＝ request : " + request.toString());
                                }

                                @Override
                                public void onResponse(Response response) throws IOException {
                                    String responseBody = response.body().string();
                                    LogManager.d(TAG, "修改手机号码返回实体为＝" + responseBody);
                                    try {
                                        JSONObject object = new JSONObject(responseBody);
                                        if (object.getString("status").equals("0")) {
                                            JSONObject objectData = object.optJSONObject("data");
                                            Family newFamily = JsonParseUtil.parseJsonObject2Family(objectData);
                                            newFamily.id = family.id;
                                            family = newFamily;
                                            FamilyDbHelper.update(FriendInfoActivity.this, family);
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tv_friendMobile.setText(family.mobile);
                                                    // The returned record may change the completion
                                                    // text, so the button is refreshed along with the
                                                    // number.
                                                    btn_infoCompletion.setText(family.infoCompletion);
                                                    ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
                                                }
                                            });
                                        } else {
                                            showRedToast(FriendInfoActivity.this, object.getString("msg"));
                                            if (JsonParseUtil.parseIsLoginByOtherDevices(responseBody)) {
                                                updateState(1);
                                                start2LoginRegister(FriendInfoActivity.this);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    }
                });
                break;
            // Adds a medical card at a hospital chosen from the local hospitals whose
            // ismedicalcard is '1'.
            case R.id.btn_medicalCard:

                dialogView = factory.inflate(R.layout.activity_user_addmedicalcard,
                        null);

                final Dialog dialogMedical = new Dialog(this, R.style.dialog);
                dialogMedical.show();
                dialogMedical.getWindow().setContentView(dialogView);
                Spinner mSpinner = (Spinner) dialogView.findViewById(R.id.sp_medicalCard);
                // Each time this dialog opens, the spinner items are rebuilt and name-to-code
                // pairs are added to hospitalCodeName.
                List<Hospital> hospitals = HospitalDbHelper.selectAll(FriendInfoActivity.this, "ismedicalcard='1'", null, false);
                List<String> mItems = new ArrayList<>();
                for (Hospital hospital : hospitals) {
                    mItems.add(hospital.name);
                    hospitalCodeName.put(hospital.name, hospital.code);
                }
                ArrayAdapter<String> hospitalAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mItems);
                mSpinner.setAdapter(hospitalAdapter);
                // Stores the chosen hospital's display name. Its code is found later through
                // hospitalCodeName.
                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String str = parent.getItemAtPosition(position).toString();
                        hospitalname = str;
                        LogManager.d(TAG, str);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                final EditText et_medicalCard = (EditText) dialogView.findViewById(R.id.et_medicalCard);
                Button confirmMedical = (Button) dialogView.findViewById(R.id.confirm);
                confirmMedical.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strMedicalCard = et_medicalCard.getText().toString();
                        if (Utils.isEmpty(strMedicalCard)) {
                            HeadToast.showMsg(FriendInfoActivity.this, "就诊卡号不能为空", Toast.LENGTH_SHORT);
                        } else if (strMedicalCard.length() < 6) {
                            HeadToast.showMsg(FriendInfoActivity.this, "就诊卡号为6-20位字母或数字", Toast.LENGTH_SHORT);
                        } else if (hospitalCodeName == null || hospitalCodeName.isEmpty()) {
                            HeadToast.showMsg(FriendInfoActivity.this, "没有支持就诊卡的医院，添加就诊卡失败", Toast.LENGTH_SHORT);
                        } else {
                            dialogMedical.dismiss();
                            Map<String, String> params = new HashMap<>();
                            params.put("uid", uid);
                            params.put("ticket", ticket);
                            params.put("riid", riid);
                            // The code is looked up by the selected name, so hospitalname must be
                            // a key that was put into the map above.
                            params.put("hospitalcode", hospitalCodeName.get(hospitalname).toString());
                            params.put("hospitalname", hospitalname);
                            params.put("medicalnum", strMedicalCard);
                            HttpHelper.postAsync(RequestUrls.URL_INSERTMEDICALCARD, null, params,
                                    new HttpHelper.HttpCallback() {
                                        @Override
                                        public void onFailure(Request request, IOException e) {
                                            LogManager.d(TAG, "请求失败＝ request : " + request.toString());
                                        }

                                        @Override
                                        public void onResponse(Response response) throws IOException {
                                            String responseBody = response.body().string();
                                            LogManager.d(TAG, "添加就诊卡返回实体为＝" + responseBody);
                                            try {
                                                JSONObject object = new JSONObject(responseBody);
                                                if (object.getString("status").equals("0")) {
                                                    JSONObject objectData = object.optJSONObject("data");
                                                    Family newFamily = JsonParseUtil.parseJsonObject2Family(objectData);
                                                    newFamily.id = family.id;
                                                    family = newFamily;
                                                    FamilyDbHelper.update(FriendInfoActivity.this, family);

                                                    // The reply's "medicalcardlist" is parsed with the
                                                    // relative's fid, and each card is inserted into the
                                                    // local table before the UI update.
                                                    final List<MedicalCard> cards = JsonParseUtil.parseJsonObject2MedicalList(objectData.getString("medicalcardlist"), family.fid);
                                                    LogManager.d(TAG, "添加就诊卡成功");
                                                    for (MedicalCard mc : cards) {
                                                        MedicalCardDbHelper.insert(FriendInfoActivity.this, mc);
                                                    }
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Refills the same list object in place with the
                                                            // server's full list, so the adapter sees the new
                                                            // cards. The height is recomputed for the new count
                                                            // before the list is redrawn.
                                                            medicalCardList.clear();
                                                            medicalCardList.addAll(cards);
                                                            setListViewHeight(medicalCardListView, adapter, medicalCardList.size());
                                                            medicalCardListView.setAdapter(adapter);
                                                            adapter.notifyDataSetChanged();
                                                            btn_infoCompletion.setText(family.infoCompletion);
                                                            ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
                                                        }
                                                    });
                                                } else {
                                                    showRedToast(FriendInfoActivity.this, object.getString("msg"));
                                                    if (JsonParseUtil.parseIsLoginByOtherDevices(responseBody)) {
                                                        updateState(1);
                                                        start2LoginRegister(FriendInfoActivity.this);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }
                });
                break;
            // Adds an insurance number when none exists. On success the number row is shown and
            // this button is hidden.
            case R.id.btn_insuranceCard:
                dialogView = factory.inflate(R.layout.activity_user_addinsurancecard,
                        null);
                final Dialog dialogInsurance = new Dialog(this, R.style.dialog);
                // The views come from dialogView, which is already inflated, so they can be looked
                // up before the dialog is shown.
                final EditText edt_insuranceCard = (EditText) dialogView.findViewById(R.id.edt_insuranceCard);
                Button confirmInsurance = (Button) dialogView.findViewById(R.id.confirm);
                dialogInsurance.show();
                // Showing the dialog and setting its content come after the lookups, which is fine
                // because they read from the already inflated dialogView.
                dialogInsurance.getWindow().setContentView(dialogView);
                confirmInsurance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strInsuranceCard = edt_insuranceCard.getText().toString();
                        if (Utils.isEmpty(strInsuranceCard)) {
                            HeadToast.showMsg(FriendInfoActivity.this, "社保卡号不能为空", Toast.LENGTH_SHORT);
                        } else if (strInsuranceCard.length() < 6) {
                            // Same checks as the edit dialog: non-empty and at least 6 characters.
                            HeadToast.showMsg(FriendInfoActivity.this, "社保卡号为6-20位字母或数字", Toast.LENGTH_SHORT);
                        } else {
                            dialogInsurance.dismiss();
                            Map<String, String> params = new HashMap<>();
                            params.put("uid", uid);
                            params.put("ticket", ticket);
                            params.put("riid", riid);
                            params.put("insuranceid", strInsuranceCard);
                            HttpHelper.postAsync(RequestUrls.URL_UPDATEINSURANCEID, null, params, new HttpHelper.HttpCallback() {

                                @Override
                                public void onFailure(Request request, IOException e) {
                                    LogManager.d(TAG, "请求失败＝ request : " + request.toString());
                                }

                                @Override
                                public void onResponse(Response response) throws IOException {
                                    String responseBody = response.body().string();
                                    LogManager.d(TAG, "添加社保卡返回实体为＝" + responseBody);
                                    try {
                                        JSONObject object = new JSONObject(responseBody);
                                        if (object.getString("status").equals("0")) {
                                            JSONObject objectData = object.optJSONObject("data");
                                            Family newFamily = JsonParseUtil.parseJsonObject2Family(objectData);
                                            newFamily.id = family.id;
                                            family = newFamily;
                                            FamilyDbHelper.update(FriendInfoActivity.this, family);
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ll_insuranceCard.setVisibility(View.VISIBLE);
                                                    btn_insuranceCard.setVisibility(View.GONE);
                                                    tv_insuranceCardNum.setText(family.insuranceid);
                                                    btn_infoCompletion.setText(family.infoCompletion);
                                                    ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
                                                }
                                            });
                                        } else {
                                            showRedToast(FriendInfoActivity.this, object.getString("msg"));
                                            if (JsonParseUtil.parseIsLoginByOtherDevices(responseBody)) {
                                                updateState(1);
                                                start2LoginRegister(FriendInfoActivity.this);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * star activity to photo album.
     */
    private void start2PhotoAlbum() {
        // Asks the gallery for a head portrait. The path comes back in the result intent under
        // HEAD_PORTRAIT.
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra(HEAD_PORTRAIT, true);
        // SINGLE_TOP reuses the gallery if it is already at the top of the task instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, CODE_REQUEST_ALBUM);
    }

    /**
     * start activity to cropper image.
     */
    private void start2CropperActivity(String path) {
        // Sends the chosen path under "data". The cropper returns its output path under the same
        // key.
        Intent intent = new Intent(this, CropImageForFriendActivity.class);
        intent.putExtra("data", path);
        startActivityForResult(intent, CODE_REQUEST_CROPPER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two steps chained: an OK gallery result with a non-empty path starts the cropper, and an
        // OK cropper result shows the image. Any other code, a cancelled result or null data is
        // ignored.
        if (requestCode == CODE_REQUEST_ALBUM
                && resultCode == RESULT_OK) {
            if (data != null) {
                String path = data.getStringExtra(HEAD_PORTRAIT);
                if (!TextUtils.isEmpty(path)) {
                    LogManager.d(TAG, " path : " + path);
                    start2CropperActivity(path);

                } else {
                    LogManager.e(TAG, " the path is not valid. ");
                }
            }
        } else if (requestCode == CODE_REQUEST_CROPPER
                && resultCode == RESULT_OK) {
            if (data != null) {
                String path = data.getStringExtra("data");
                if (!TextUtils.isEmpty(path)) {
                    // Decodes the cropped file for display in the avatar view. No upload happens
                    // in this method.
                    mUserIcon.setImageBitmap(Utils.decodeBitmap(path, mUserIcon));
                }
                // The cropper's intent is passed on unchanged as this activity's own result
                // whenever it is non-null, even if its path was empty.
                setResult(RESULT_OK, data);
            }
        }
    }


    @Override
    public void onAddFamilies(Family family) {
        Utils.displayImage(family.headshoturl, mUserIcon);
        btn_infoCompletion.setText(family.infoCompletion);
    }

    @Override
    public void onRemoveFamily(Family family) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ObserversManager from calling back into this destroyed activity.
        ObserversManager.getInstance().unRegisterOnFamiliesChangListener(this);
    }
}
