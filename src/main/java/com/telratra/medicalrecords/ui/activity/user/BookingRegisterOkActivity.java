/*
 * Confirms a doctor appointment. It reads a positional string array from the launching intent into
 * the summary views and loads the login user's family members into a patient grid. It also fetches
 * the hospital's booking config, which decides whether the medical card and ID card rows are
 * shown. The time row can open a right-hand drawer of time slots fetched from the server, and a
 * pick there rewrites orderParams[7] and selectedTime. On confirm it submits the reservation with
 * the grid's selected patient and caches that patient locally. On success it opens the booking
 * detail screen and replaces the local "my register" table with the server's list. The activity is
 * itself the callback for the slot and config requests, and it tells their replies apart by
 * comparing the request URL with the tag constants.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.CacheInfo2BookingRegisterDbHelper;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.db.MyRegisterHospitalDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.CacheInfo2BookingRegister;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.MyRegisterHospitalEntity;
import com.telratra.medicalrecords.entities.RegisterTimeSlot;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.ApiService;
import com.telratra.medicalrecords.api.RegistrationApi;
import com.telratra.medicalrecords.ui.activity.registration.ChooseMedicalCardActivity;
import com.telratra.medicalrecords.ui.adapter.DrawerListAdapter;
import com.telratra.medicalrecords.ui.adapter.PatientGridAdapter;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.LoadingDialog;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 预约挂号确认
 */
public class BookingRegisterOkActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, ApiCallbacks.ResponseCallback {
    private static final String TAG = "BookingRegisterOkActivity";
    /**
     * The four tags key cancelCall and addCall. In onFailure and onResponse they are also compared
     * with the request URL by exact string equality, so a reply is routed only when its URL equals
     * the constant character for character.
     */
    private static final String RESERVE_REQUEST_TAG = RequestUrls.URL_ORDER_TIME;
    private static final String MY_REGISTER_REQUEST_TAG = RequestUrls.URL_MY_REGISTER;
    private static final String CONFIRM_REQUEST_TAG = RequestUrls.URL_CONFIRM_RESERVE;
    private static final String HOSPITAL_REQUEST_TAG=RequestUrls.URL_HOSPITAL_CONFIG;
    private DrawerLayout drawerLayout;
    private ImageView iconView;
    private TextView hospitalNameView;
    private TextView departmentNameView;
    private TextView doctorNameView;
    private TextView doctorRankView;
    private TextView regDateView;
    private TextView regTimeView;
    private TextView expertView;
    private TextView feeView;
    private EditText idCardInput;
    private TextView cardNumView;
    private GridView patientGrid;
    private PatientGridAdapter patientAdapter;
    private TextView nameView;
    /**
     * The position string returned by the patient chooser, sent back to it on the next open; it
     * stays null until the chooser has returned once.
     */
    private String position;
    int selectedFid;
    /**
     * The patient the booking is for. A grid tap, the chooser result, the add-person result and
     * request code 1007 set it. The card chooser, the confirm step and the success callback read
     * it.
     */
    protected Family selectedMember;
    /**
     * Only used to prefill the name view; selectedMember stays null until a patient is actually
     * picked.
     */
    Family defaultMember;
    /**
     * Shared positional order data. Most entries are only read, but a drawer pick overwrites index
     * 7 so the confirm request sends the new period flag.
     */
    String[] orderParams;
    /**
     * The time range without its leading period digit, e.g. "108:00-09:00" in orderParams[7] gives
     * "08:00-09:00".
     */
    String selectedTime;
    /**
     * Slot and hospital-config queries go through registrationClient, while reservation and
     * my-register queries go through apiService.
     */
    private RegistrationApi registrationClient = new ApiFactory<RegistrationApi>()
            .create(ApiFactory.ApiType.REGISTRATION);
    private ApiService apiService = new ApiFactory<ApiService>()
            .create(ApiFactory.ApiType.NONE);
    /**
     * Hospital config values, null until the config response reaches parseConfig;
     * updateViewVisibility unboxes them, so it must only run after parseConfig.
     */
    private Integer needIdCard;
    private Integer needMedicalCard;
    private Integer maxMedicalCardNum;
    private Integer needVerifyHis;
    private String checkReportIntro;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    protected static final int REQUEST_ADD_PERSON = 1001;
    protected static final int REQUEST_CHOOSE_CARD = 1003;
    protected static final int REQUEST_SELECT_PATIENT = 102;
    /**
     * Replaced by a freshly parsed list on each slot reply and cleared when the slot request
     * fails.
     */
    private List<RegisterTimeSlot> drawerItems = new ArrayList<RegisterTimeSlot>();
    /**
     * Upper bound in characters for the ID input once whitespace is stripped; see the text
     * watcher.
     */
    private int maxIdCardLength = 18;
    /**
     * Static, so it outlives this activity instance: once a patient has come back from the
     * chooser, later instances in the same process skip the default-name prefill.
     */
    private static boolean hasSelectedPatient=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before bindOrderInfo, which writes into the views it finds.
        // loadHospitalInfo reads orderParams[0], so it must come after bindOrderInfo.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_bookingregisterok);
        Utils.goBack(this);
        initViews();
        bindOrderInfo();
        loadHospitalInfo();
    }

    /**
     * Looks up all views, wires the click listeners and prefills the name. The order data is bound
     * later in bindOrderInfo.
     */
    private void initViews() {
        nameView = (TextView) findViewById(R.id.edt_name);

        // Family rows of the logged-in user, ordered by familyid; selectLoginUser must return a
        // user here or getUid fails.
        List<Family> families = FamilyDbHelper.selecteAll(this,
                "userID=" + UserEntityDbHelper.selectLoginUser(this).getUid(), "familyid", false);
        // Only the name text is prefilled from the first member. The grid selection is untouched,
        // so confirm still demands a grid pick.
        if (families != null && !families.isEmpty()&&!hasSelectedPatient) {
            defaultMember=families.get(0);
            nameView.setText(defaultMember.name);
        }

        hospitalNameView = (TextView) findViewById(R.id.tv_hospitalName);
        departmentNameView = (TextView) findViewById(R.id.tv_departmentName);
        doctorNameView = (TextView) findViewById(R.id.tv_doctorName);
        doctorRankView = (TextView) findViewById(R.id.tv_doctorRank);
        regDateView = (TextView) findViewById(R.id.tv_regDate);
        regTimeView = (TextView) findViewById(R.id.tv_regTime);
        expertView = (TextView) findViewById(R.id.tv_isExpert);
        feeView = (TextView) findViewById(R.id.tv_register_fee);
        cardNumView = (TextView) findViewById(R.id.tv_cardnum);
        idCardInput = (EditText) findViewById(R.id.edt_sfz_card);
        patientGrid = (GridView) findViewById(R.id.grid_petient);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        iconView = (ImageView) findViewById(R.id.img_icon);

        // Locked closed, so the drawer cannot be swiped open; only the openDrawer call in
        // showDrawer opens it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setupIdCardWatcher();
        findViewById(R.id.layout_cardnum).setOnClickListener(this);
        findViewById(R.id.tv_bookingRegisterNotice).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.layout_sfz).setOnClickListener(this);
        findViewById(R.id.layout_name).setOnClickListener(this);
        patientGrid.setOnItemClickListener(this);
    }

    private void bindOrderInfo() {
        // These are positional order parameters (DoctorDetailActivity.buildBookingParams), and the
        // array needs at least 19 entries. Index 0 is the hospital id, 1 the department id, 2 the
        // doctor id, 6 is the date with slashes, 7 is a period digit followed by the time, and 18
        // is the number of time slots the doctor had.
        orderParams = getIntent().getStringArrayExtra("params");
        // Indexes 13 and 14 are the hospital and department names, 11 and 12 the doctor's name and
        // rank.
        hospitalNameView.setText(orderParams[13]);
        departmentNameView.setText(orderParams[14]);
        doctorNameView.setText(orderParams[11]);
        doctorRankView.setText(orderParams[12]);
        regDateView.setText(orderParams[6].replace('/', '-'));
        selectedTime = orderParams[7].substring(1, orderParams[7].length());
        // Only a leading "1" reads as morning; any other first character shows afternoon.
        regTimeView.setText(orderParams[7].substring(0, 1).equals("1") ? "上午"
                + selectedTime : "下午" + selectedTime);
        // Index 8 must be the exact text "true" to show the expert clinic label.
        expertView.setText(orderParams[8].equals("true") ? "专家门诊" : "普通门诊");
        // Index 15 is the doctor's image URI; an empty URI or a failed load shows ic_personage
        // instead.
        ImageloaderHelper.display(orderParams[15], iconView, buildImageOptions());
        // Index 3 is the registration fee, shown as received.
        feeView.setText(orderParams[3]);
        // parseInt throws if index 18 is not a number. With exactly one slot the arrow drawable is
        // removed and the time row gets no listener, so the drawer cannot be opened. With any
        // other count, tapping the row queries the slots.
        if (Integer.parseInt(orderParams[18])==1){
            regTimeView.setCompoundDrawables(null,null,null,null);
        }else {
            findViewById(R.id.layout_order_time).setOnClickListener(this);
        }
        loadPatients();
    }


    /**
     * Images are cached in memory and on disk, decoded as RGB_565 with EXIF orientation honoured,
     * and faded in over 300 ms.
     */
    private DisplayImageOptions buildImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_personage)
                .showImageOnFail(R.drawable.ic_personage)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new FadeInBitmapDisplayer(300))
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Posted to mHandler because it runs from the config response callback. A flag of 1 shows a
     * row and any other value hides it; the tip row follows the ID card flag.
     */
    private void updateViewVisibility() {
        mHandler.post(new Runnable() {
            public void run() {
                findViewById(R.id.layout_cardnum).setVisibility(
                        needMedicalCard == 1 ? View.VISIBLE : View.GONE);

                findViewById(R.id.layout_sfz).setVisibility(
                        needIdCard == 1 ? View.VISIBLE : View.GONE);
                findViewById(R.id.layout_tip).setVisibility(
                        needIdCard == 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Keeps the ID input within 18 characters and groups a complete valid number with spaces. The
     * two callbacks interact because each setText fires the watcher again.
     */
    private void setupIdCardWatcher() {
        idCardInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Editable edt = idCardInput.getText();
                // len counts the raw text, spaces included, while idcard has all whitespace
                // removed. For a formatted 22-character entry len exceeds 18, but a stripped value
                // that passes Utils.isValidIdCard is left alone.
                int len = edt.length();
                String idcard = edt.toString().trim();
                idcard = idcard.replaceAll("\\s*", "");
                if (len > maxIdCardLength) {
                    if (!Utils.isValidIdCard(idcard)) {
                        int selEndIndex = Selection.getSelectionEnd(edt);
                        // The rewritten text is the stripped value cut to 18 characters, so the
                        // spaces also go. The nested setText fires the watcher again, but with at
                        // most 18 characters the length check fails and the recursion ends.
                        String truncated = idcard.substring(0, idcard.length() > maxIdCardLength ? maxIdCardLength : idcard
                                .length());
                        idCardInput.setText(truncated);
                        edt = idCardInput.getText();
                        int newLen = edt.length();
                        // The old cursor position may lie past the shorter text, so it is clamped
                        // to the new length before setSelection.
                        if (selEndIndex > newLen) {
                            selEndIndex = edt.length();
                        }
                        Selection.setSelection(edt, selEndIndex);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {
                String string = s.toString();
                // Only unspaced text of exactly 15 or 18 characters is grouped: 15 becomes five
                // groups of 3, and 18 becomes 3, 3, 4, 4 and 4. The result is 19 or 22 characters
                // long, so the nested watcher call does not group it again.
                if (string.length() == 15 && Utils.isValidIdCard(string)) {
                    String str1 = string.substring(0, 3);
                    String str2 = string.substring(3, 6);
                    String str3 = string.substring(6, 9);
                    String str4 = string.substring(9, 12);
                    String str5 = string.substring(12, string.length());
                    String str = str1 + " " + str2 + " " + str3 + " " + str4
                            + " " + str5;
                    idCardInput.setText(str);
                } else if (string.length() == 18 && Utils.isValidIdCard(string)) {
                    String str1 = string.substring(0, 3);
                    String str2 = string.substring(3, 6);
                    String str3 = string.substring(6, 10);
                    String str4 = string.substring(10, 14);
                    String str5 = string.substring(14, 18);
                    String str = str1 + " " + str2 + " " + str3 + " " + str4
                            + " " + str5;
                    idCardInput.setText(str);
                } else {
                    string=string.replaceAll("\\s*", "");
                }

            }
        });

    }

    private void loadPatients() {
        // The user is found by state=0 here, not through selectLoginUser. When none is found the
        // filter is empty and the family rows are not limited to one user.
        UserEntity userInfo = UserEntityDbHelper.selecte(this, "state=0", null, false);
        String cursorFilter = userInfo != null ? ("userID=" + userInfo.uid)
                : "";

        // Members are ordered by isregbyself, then familyid. onItemClick treats the last grid
        // position as the add-person cell, not a member.
        List<Family> members = FamilyDbHelper.selecteAll(this, cursorFilter,
                "isregbyself,familyid",
                true);
        PatientGridAdapter adapter = new PatientGridAdapter(this, members,
                false);
        // A new adapter is built on every reload, so any previous grid selection is lost; the
        // add-person path selects the new member afterwards.
        patientGrid.setAdapter(adapter);
        patientAdapter = adapter;
    }

    protected void openSelectPatient() {
        // SINGLE_TOP flags are used on each launched screen. The chooser's reply is handled under
        // REQUEST_SELECT_PATIENT.
        Intent intent = new Intent(this, SelectiPatientActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", position);
        intent.putExtra("label", getString(R.string.bookingRegisterOk));
        startActivityForResult(intent, REQUEST_SELECT_PATIENT);
    }

    private void openChooseCard(String id) {
        Intent intent = new Intent(this, ChooseMedicalCardActivity.class);
        // The spaces the ID watcher inserted are stripped before the number is passed on.
        id = id.replaceAll("\\s*", "");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Callers must ensure selectedMember is non-null. The config values are passed as they
        // stand, null if the hospital config has not arrived.
        intent.putExtra("fid", selectedMember.fid);
        intent.putExtra("cid", id);
        intent.putExtra("hospital_id", orderParams[0]);
        intent.putExtra("max_card_num", maxMedicalCardNum);
        intent.putExtra("is_verify_his", needVerifyHis);
        startActivityForResult(intent, REQUEST_CHOOSE_CARD);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                LogManager.i(TAG, "点击了确认挂号");
                // A grid selection is required; a name shown only from the prefill or from the
                // chooser does not pass this check.
                if (patientAdapter.getSelected() == null) {
                    HeadToast.showMsg(this, "请先选择就诊人", 0);
                    return;
                }
                // The input may hold the spaced form from the watcher, so all whitespace is
                // removed before validation.
                String identityId = idCardInput.getText().toString();
                identityId = identityId.replaceAll("\\s*",""); //去掉空白字符
                boolean isValidId=Utils.isValidIdCard(identityId);   //身份证的验证
                LogManager.d(TAG,"-------------"+isValidId);
                // An invalid number shows a toast and leaves the switch, so nothing is sent or
                // cached.
                if (!isValidId) {
                    showToast(this, R.string.input_identity_card, true);
                    break;
                }
                // May be empty when the hospital does not ask for a medical card or none was
                // chosen.
                String medicalCardId = cardNumView.getText().toString().trim();
                // selectedMember is refreshed from the grid before sending because the success
                // callback reads selectedMember.name.
                selectedMember= patientAdapter.getSelected();
                LogManager.d(TAG,"请求确认预约接口");
                showLoadingDialog(this);
                // The period flag comes from orderParams[7], which a drawer pick updates along with
                // selectedTime. The cache record below is written right after the request is sent,
                // whatever the result.
                confirmReservation((selectedMember.fid) + "", orderParams[0],
                        orderParams[7].substring(0, 1), orderParams[6].replace('/', '-'),
                        selectedTime, medicalCardId, identityId);

                //缓存确认挂号
                saveCacheRecord(selectedMember);
                break;

            case R.id.layout_sfz:
                // Only warns when no patient is chosen; whether the ID input can be edited is set
                // when a patient is picked.
                if (selectedMember == null) {
                    showToast(this, R.string.clinic_person_hint, true);
                }
                break;
            case R.id.tv_bookingRegisterNotice:
                Intent intent = new Intent(BookingRegisterOkActivity.this,
                        BookingRegisterGuildlineActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Index 9 carries the hospital notice text handed to the guideline screen.
                intent.putExtra("hospitalnotice",
                        orderParams[9]);
                LogManager.d(TAG,"hospitalnotice="+orderParams[9]);
                startActivity(intent);
                break;
            case R.id.layout_order_time:
                String regHospitalID = orderParams[0];
                // The date goes out with its slashes, unlike the confirm request, which converts
                // them to dashes.
                String regDate = orderParams[6];
                String departmentId = orderParams[1];
                String doctorId = orderParams[2];
                showLoadingDialog(this);
                // Long.parseLong throws on a non-numeric orderParams[0]. The slots arrive in
                // onResponse, which opens the drawer.
                queryOrderDetail(Long.parseLong(regHospitalID), regDate,
                        departmentId, doctorId);
                break;
            case R.id.layout_name:
                openSelectPatient();
                break;
            case R.id.layout_cardnum:
                // A patient is required because openChooseCard reads selectedMember.fid.
                if (selectedMember != null) {
                    String id = idCardInput.getText().toString();
                    openChooseCard(id);
                } else {
                    showToast(this, R.string.clinic_person_hint, true);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // REQUEST_CODE_START_FOR_RESULT is the request code used when opening
            // MyRegisterDetailActivity. Whatever that screen returns, this one finishes with
            // RESULT_OK.
            case REQUEST_CODE_START_FOR_RESULT:
                setResult(RESULT_OK);
                finish();
                break;
            case REQUEST_SELECT_PATIENT:
                if (data != null) {
                    hasSelectedPatient=true;
                    // The fid defaults to -1 when missing. The member is reloaded from the family
                    // table, and only the name view and selectedMember change, not the grid
                    // selection.
                    selectedFid = data.getIntExtra("fid", -1);
                    position = data.getStringExtra("position");
                    String cursorFilter = "familyid=" + selectedFid;
                    selectedMember = FamilyDbHelper.selecte(this, cursorFilter, null, false);
                    nameView.setText(selectedMember.name);
                }
                break;
            case REQUEST_ADD_PERSON:        //1001
                if (data != null) {
                    // After the new member is saved, the grid is rebuilt so it appears, then it is
                    // selected and its ID fills the input.
                    int fid = data.getIntExtra("fid", -1);
                    String where = "familyid='" + fid + "'";
                    selectedMember = FamilyDbHelper.selecte(this, where, null, false);

                    loadPatients();
                    patientAdapter.setSelected(selectedMember.fid);
                    idCardInput.setText(selectedMember.cid);
                    idCardInput.setEnabled(true);
                    idCardInput.setHint(R.string.idetify_num_hint);
                }
                break;
            case REQUEST_CHOOSE_CARD:        //1003
                if (data != null) {
                    // The returned card number is shown, and confirm reads it back from this view.
                    String num = data.getStringExtra("card_num");
                    cardNumView.setText(num);
                }
                break;
            case 1007:
                // The dialog is dismissed even when no data comes back. Here fid arrives as a
                // string extra, unlike the int extra of the other paths.
                dismissLoadingDialog();
                if (data != null) {
                    LogManager.d(TAG,"onActivityResult2执行了");
                    String fid = data.getStringExtra("fid");
                    String cardID = data
                            .getStringExtra("shenfenzhengid");
                    String where = "familyid='" + fid + "'";
                    selectedMember = FamilyDbHelper.selecte(this, where, null, false);
                    // The member is marked real-name with the returned ID. Only the cid and
                    // isrealname columns are written back.
                    selectedMember.cid = cardID;
                    selectedMember.isRealName = 1;
                    // 更新就诊人表信息
                    FamilyDbHelper.update(this, selectedMember, "cid", "isrealname");
                }

                break;

            default:
                break;
        }
    }

    /**
     * 确认预约
     *
     * @param fid
     * @param hospitalId
     * @param timeFlag
     * @param regDate
     * @param regTime
     * @param medicalCardId
     * @param identityId
     */
    public void confirmReservation(String fid, String hospitalId,
                                   String timeFlag, String regDate, String regTime,
                                   String medicalCardId, String identityId) {
        // Like every request here, any call still registered under this tag is passed to
        // cancelCall, then the new call is stored with addCall, which lets onDestroy's
        // cancelAllCalls reach it.
        cancelCall(CONFIRM_REQUEST_TAG);

        Call call = apiService.submitReservation(this, fid, hospitalId, timeFlag,
                regDate, regTime, medicalCardId, identityId,
                new ApiCallbacks.ResponseCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        dismissLoadingDialog();
                        HeadToast.showMsg(BookingRegisterOkActivity.this,"确认预约失败，请检查网络",0);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        dismissLoadingDialog();
                        // The body can be read only once, so it is kept as a string and used by
                        // every branch.
                        String responseString = response.body().string();
                        // Success needs both an HTTP success code and a body that
                        // JsonParseUtil.parseIsSuccessful accepts.
                        if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(responseString)) {
                            LogManager.i(TAG, "确认预约成功");
                            HeadToast.showMsg(BookingRegisterOkActivity.this,"确认预约成功",0);
                            JSONObject json = JsonParseUtil.parse2Json(responseString);

                            JSONObject dataObject = json.optJSONObject("data");
                            String status = dataObject.optString("status");
                            // Only a data status of "1" counts as booked; any other status shows
                            // the failure toast even though the call itself succeeded.
                            if (status.equals("1")) {
                                String reserveid = dataObject.optString("reserveid");
                                String password = dataObject.optString("password");
                                LogManager.d(TAG,"预约单号reserveid="+reserveid);
                                Intent intent = new Intent(
                                        BookingRegisterOkActivity.this,
                                        MyRegisterDetailActivity.class);
                                Bundle b = new Bundle();
                                b.putString("reserveid", reserveid);
                                b.putString("realname", selectedMember.name);
                                b.putString("password", password);
                                b.putString("hospitalid", orderParams[0]);
                                b.putString("hospitalname", orderParams[13]);
                                b.putString("departmentname", orderParams[14]);
                                b.putString("regdate",
                                        orderParams[6].replace('/', '-'));
                                // The time is taken from the view, so it reflects any slot chosen
                                // in the drawer.
                                b.putString("regtime", regTimeView.getText()
                                        .toString());
                                b.putString("doctorname", orderParams[11]);
                                b.putString("doctorrank", orderParams[12]);
                                b.putString("isexpert",
                                        orderParams[8].equals("true") ? "专家门诊"
                                                : "普通门诊");
                                b.putString("status", "0");
                                // Index 10 carries the treatment notice shown on the detail
                                // screen.
                                b.putString("treatmentnotice", orderParams[10]);
                                intent.putExtras(b);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The detail screen is started with
                                // REQUEST_CODE_START_FOR_RESULT, so returning from it closes
                                // this screen.
                                startActivityForResult(intent, REQUEST_CODE_START_FOR_RESULT);
                                // 预约成功后刷新本地的我的挂号
                                UserEntity user = UserEntityDbHelper.selectLoginUser(BookingRegisterOkActivity.this);
                                // The my-register refresh is sent right after the detail screen is
                                // started; parseInt needs a numeric uid.
                                queryMyRegister(Integer.parseInt(user.uid), user.token);
                            } else {
                                LogManager.i(TAG, "1.这个接口是调通了,是第三方接口给返回的状态码;2.接口出问题预约失败");
                                HeadToast.showMsg(BookingRegisterOkActivity.this,"抱歉！预约失败",0);
                            }
                        } else if (!handleCommonError(responseString)) {
                            // A body that is not JSON parses to null; the plain failure text is shown then.
                            JSONObject object = JsonParseUtil.parse2Json(responseString);
                            HeadToast.showMsg(BookingRegisterOkActivity.this,
                                    object == null ? "抱歉！预约失败" : object.optString("msg"),0);
                        }
                    }
                });

        addCall(CONFIRM_REQUEST_TAG, call);
    }

    /**
     * 我的挂号
     *
     * @param uid
     * @param token
     */
    public void queryMyRegister(int uid, String token) {
        // Its result only updates the local table; a failure is just logged.
        cancelCall(MY_REGISTER_REQUEST_TAG);

        Call call = apiService.queryMyRegisters(this, uid, token,
                new ApiCallbacks.ResponseCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogManager.d(TAG, "查询我的挂号失败。");
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String responseString = response.body().string();
                        LogManager.i(TAG, "我的挂号返回实体为" + responseString);
                        if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(responseString)) {
                            /*服务器的数据同本地数据做merge*/
                            List<MyRegisterHospitalEntity> originRecords = MyRegisterHospitalDbHelper.selectAll(BookingRegisterOkActivity.this);
                            // The table is replaced wholesale: every row selectAll returned is
                            // deleted before the parsed list is inserted.
                            MyRegisterHospitalDbHelper.deleteAll(BookingRegisterOkActivity.this, originRecords);
                            ArrayList<MyRegisterHospitalEntity> newRecords = JsonParseUtil.parseMyRegisters(responseString);
                            MyRegisterHospitalDbHelper.insertAll(BookingRegisterOkActivity.this, newRecords);
                        }
                    }
                });

        addCall(MY_REGISTER_REQUEST_TAG, call);
    }

    /**
     * 查询号源信息
     *
     * @param hospitalId
     * @param date
     * @param departmentId
     * @param doctorId
     */
    private void queryOrderDetail(long hospitalId, String date,
                                  String departmentId, String doctorId) {
        cancelCall(RESERVE_REQUEST_TAG);

        // The reply goes to this activity's onResponse, which opens the drawer, or to onFailure,
        // which opens it empty.
        Call call = registrationClient.queryOrderTime(this, String.valueOf(hospitalId),
                date, departmentId, doctorId, this);
        addCall(RESERVE_REQUEST_TAG, call);
    }

    private void loadHospitalInfo() {
        // The dialog shown here stays up until onResponse or onFailure dismisses it.
        showLoadingDialog(this);
        // The hospital row must match orderParams[0] and be marked isorder='1'. Its code, not its
        // hid, is sent in the config query.
        Hospital entity = HospitalDbHelper.selecte(this, "hid='"+ orderParams[0]+ "' AND isorder='1'", "id", true);
        cancelCall(HOSPITAL_REQUEST_TAG);
        Call httpCall = registrationClient.queryHospitalConfig(this,entity.code,this);
        addCall(HOSPITAL_REQUEST_TAG, httpCall);
    }

    @Override
    protected void showLoadingDialog(final Context context) {
        mHandler.post(new Runnable() {
            public void run() {
                // The dialog is created once and reused. It is not shown while the activity is
                // finishing, and it cannot be cancelled, so it stays up until dismissLoadingDialog.
                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(context);
                }
                if (context != null) {
                    // The cast needs an Activity; every call in this class passes this.
                    if (!((Activity) context).isFinishing()) {
                        if (!mLoadingDialog.isShowing()) {
                            mLoadingDialog.setCanceledOnTouchOutside(false);
                            mLoadingDialog.setCancelable(false);
                            mLoadingDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps one cached "confirm booking" record holding the last patient. The lookup matches on
     * the label alone, so the first matching row is reused and rewritten with the current login
     * uid.
     */
    private void saveCacheRecord(Family selectedMember) {
        CacheInfo2BookingRegister entity = null;
        boolean insert = false;
        String filter = "subjection='"
                + "确认预约挂号" + "'";
        entity = CacheInfo2BookingRegisterDbHelper.selecte(this, filter, null, false);
        if (entity == null) {
            insert = true;
            entity = new CacheInfo2BookingRegister();
        }

        entity.uid = UserEntityDbHelper.selectLoginUser(this).uid;
        entity.subjection = "确认预约挂号";
        entity.personId = selectedMember.fid + "";
        entity.personName = selectedMember.name;

        if (insert) {
            CacheInfo2BookingRegisterDbHelper.insert(this, entity);
        } else {
            CacheInfo2BookingRegisterDbHelper.update(this, entity);
        }
    }

    private CacheInfo2BookingRegister loadCachedRecord() {
        // Unlike the save lookup, this read also filters on the login uid, so it finds only rows
        // last saved by the current user.
        String cursorFilter = "uid"
                + "="
                + UserEntityDbHelper.selectLoginUser(this).uid
                + " AND "
                + "subjection"
                + "='"
                + "确认预约挂号" + "'";
        return CacheInfo2BookingRegisterDbHelper
                .selecte(this, cursorFilter, null, false);
    }

    /*
     * 恢复上次确认信息，包含上次挂号Family信息
     * */
    private void restoreLastRecord() {

        CacheInfo2BookingRegister cacheInfo = loadCachedRecord();
        if (cacheInfo != null) {
            LogManager.d(TAG, "上一次的记录cacheInfo=" + cacheInfo);
            // parseInt throws on a non-numeric personId. If the family row is gone, the name is
            // cleared and selectedMember keeps its old value.
            selectedFid = Integer.parseInt(cacheInfo.personId);
            String familyfilter = "familyid="
                    + cacheInfo.personId;
            Family selectfamily = FamilyDbHelper.selecte(this, familyfilter, null,
                    false);
            if (selectfamily != null) {
                // 拿到选中的family
                selectedMember = selectfamily;
            }
            nameView.setText(selectfamily == null ? ""
                    : selectfamily.name);
        }
    }

    protected void openActivityForResult(Class cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
    }

    private void showDrawer() {
        mHandler.post(new Runnable() {
            public void run() {
                // A new adapter is built over drawerItems each time. This activity handles the
                // list clicks, so onItemClick branches on the parent's id.
                ListView list = (ListView) findViewById(R.id.list_drawer);
                DrawerListAdapter adapter = new DrawerListAdapter(
                        BookingRegisterOkActivity.this, drawerItems);
                list.setAdapter(adapter);
                list.setOnItemClickListener(BookingRegisterOkActivity.this);
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
    }

    private void hideDrawer() {
        mHandler.post(new Runnable() {
            public void run() {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });
    }

    private void parseConfig(String strJson) {
        JSONObject object = JsonParseUtil.parse2Json(strJson);
        // optInt and optString fall back to 0 and "" when a key is missing, so an absent flag
        // hides its row.
        String allhospParseData = object.optString("bsAllhospParseData");
        String bsTest = object.optString("bsTest");
        needVerifyHis = object.optInt("bsNeedVerifHis");
        needIdCard = object.optInt("bsNeedCid");
        needMedicalCard = object.optInt("bsNeedMedicalCard");
        maxMedicalCardNum = object.optInt("bsMaxMedicalCardNum");
        checkReportIntro = object.optString("bsCheckreportIntro");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        // Back with the drawer open only closes the drawer and consumes the event; otherwise
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            hideDrawer();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        // Pending calls are cancelled before teardown, so their callbacks should not reach a
        // destroyed screen.
        cancelAllCalls();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (parent.getId() == R.id.list_drawer) {
            RegisterTimeSlot item = (RegisterTimeSlot) parent.getAdapter()
                    .getItem(position);
            // A full slot shows a toast and the drawer stays open.
            if (item.remainCount == 0) {
                showToast(this, R.string.toast_order_full, true);
            } else {
                hideDrawer();
                String timeOfDay = item.period == 1 ? getString(R.string.am)
                        : getString(R.string.pm);
                selectedTime = item.timeRange;
                // The period flag and the range are rebuilt together. Period 2 with "14:00-14:30"
                // gives "214:00-14:30", so confirm reads flag "2" and selectedTime "14:00-14:30".
                orderParams[7] = item.period + item.timeRange;
                regTimeView.setText(timeOfDay + " " + item.timeRange);
            }
        } else {
            if (position == parent.getCount() - 1) {
                openActivityForResult(AddPersonActivity.class,
                        REQUEST_ADD_PERSON);
            } else {
                Family family = (Family) parent.getAdapter().getItem(position);

                if (selectedMember!=null){
                    // Switching to a different member clears the medical card number, since a card
                    // belongs to one member.
                    if (family.fid != selectedMember.fid){
                        cardNumView.setText("");
                    }
                }
                selectedMember = family;
                patientAdapter.setSelected(family.fid);
                LogManager.d(TAG,"onItemClick()里family.fid="+family.fid);
                // The grid selection, selectedMember and the ID input are set together, and the
                // input is enabled for edits.
                idCardInput.setText(family.cid);
                idCardInput.setEnabled(true);
                idCardInput.setHint(R.string.idetify_num_hint);
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        // Only the slot request has a failure path of its own: the drawer opens with an empty
        // list. A config failure leaves the config fields null.
        if (call.request().url().toString().equals(RESERVE_REQUEST_TAG)){
            drawerItems.clear();
            showDrawer();
        }
    }

    @Override
    public void onResponse(Call call, Response response)
            throws IOException {
        dismissLoadingDialog();
        String responseString = response.body().string();
        LogManager.d(TAG, " onResponse : " + responseString);
        if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(responseString)) {
            if (response.request().url().toString().equals(RESERVE_REQUEST_TAG)){
                JSONObject json = JsonParseUtil.parse2Json(responseString);
                JSONArray jsonArray = json.optJSONArray("data");
                //数据处理
                drawerItems = JsonParseUtil.parseTimeSlots(jsonArray);
                showDrawer();
            }else if (response.request().url().toString().equals(HOSPITAL_REQUEST_TAG)){
                JSONObject json = JsonParseUtil.parse2Json(responseString);
                // The config arrives as a string under data, which parseConfig parses again as
                // JSON before the rows are shown or hidden.
                parseConfig(json.optString("data"));
                updateViewVisibility();
            }
        } else if (!handleCommonError(responseString)) {
            JSONObject object = JsonParseUtil.parse2Json(responseString);
            String msg = object != null ? object.optString("msg") : "";
            showToast(this, msg, true);
        }
    }


}
