/*
 * Drives the screen for requesting a family member's medical records. The user picks the member
 * from a swipeable pager and a hospital from a dialog, then fills in a phone number, an optional
 * verification code and either a medical-card number or a scanned code. Family and hospital lists
 * come from local database tables. At creation a configuration request refreshes those tables from
 * the server, and the update notification sent afterwards reloads the pager. Four asynchronous
 * POST requests share this fragment as their callback and are told apart by request URL. Their
 * widget updates are posted through mHandler, and record outcomes reach the result screen as
 * ObserversManager notifications.
 */
package com.telratra.medicalrecords.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.zxing.CaptureActivity;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.DeviceManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.AESUtil;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.MyCountTimer;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.DepartmentDbHelper;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.db.MedicalCardDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Department;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.listener.OnFamiliesChangeListener;
import com.telratra.medicalrecords.listener.OnFragmentItemSelectedListner;
import com.telratra.medicalrecords.listener.OnUpdateFamiliesListner;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.net.ResponeUtil;
import com.telratra.medicalrecords.ui.activity.records.ObtainRecordResultActivity;
import com.telratra.medicalrecords.ui.adapter.HospitalListViewAdpter;
import com.telratra.medicalrecords.ui.adapter.IncreaseFragmentAdapter;
import com.telratra.medicalrecords.ui.adapter.MedicalCardListViewAdpter;
import com.telratra.medicalrecords.ui.base.BaseFragment;
import com.telratra.medicalrecords.ui.view.FamilyAddDialog;
import com.telratra.medicalrecords.ui.view.IncreaseFragment;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取病历界面 .
 */
public class ObtainRecordsFragment extends BaseFragment implements IncreaseFragment
        .OnItemClickListner, View.OnClickListener,HttpHelper.HttpCallback, OnFamiliesChangeListener,TextWatcher,
        OnFragmentItemSelectedListner,OnUpdateFamiliesListner{

    private static final String TAG = "ObtainRecordsFragment";

    private ViewPager mPager; //ViewPager的控件..
    private Button mScanBtn;//扫描获取病历按钮
    private EditText mScanCodeEdt;//扫描结果控件
    private Button mErificationBtn;//验证码按钮
    private Button mConfirmBtn;//确认添加按钮
    private EditText mHospitalEdt;//医院
    private EditText mPhoneEdt;//已预留手机号码
    private EditText mErificationEdt;//验证码控件
    private EditText mAttendanceCardEdt;//就诊卡控件
    private LinearLayout mErificationLayou; //验证码控件全部
    private LinearLayout mAttendanceCardLayout; //就诊卡控件全部
    private LinearLayout mScanLayout; //扫描控件全部
    private ImageView mHospDownImg;  //医院旁边向下的三角..
    private ImageView mMedicalDownImg; //就诊卡旁边向下的三角..

    private static final int PAGE_ADAPTER_FRAGMENT_ITEM_SIZE = 5;
    /**
     * Kept in the same order as mFamilyDatas by initFamiliesData, and searched by findFamily.
     * parseConfigurationData swaps in the server's list, which can differ from the pager until the
     * next reload.
     */
    private List<Family> mFamilies = new ArrayList<>();
    private List<Hospital> mHospitals = new ArrayList<>(); //本地的医院数据..
    private IncreaseFragmentAdapter mPagerAdapter = null;
    /**
     * JSON text of each family, as produced by JsonParseUtil.parse2String. The pager adapter
     * receives this list, and selection calls pass the same strings back to it.
     */
    private List<String> mFamilyDatas = new ArrayList<>();
    private Family mCurSelFamily; //当前所选择的联系人..
    /**
     * Set only from the hospital dialog. clearWidget empties the hospital text but leaves this
     * field set, and getParam still reads it.
     */
    private Hospital mCurSelHospital;  //当前所选择的医院..

    private static final int CODE_REQUEST_SCAN = 100; //扫一扫的请求码

    private static final String URL_CONFIGURATION = RequestUrls.URL_CONFIGURATION;   //获取医院的配置及就诊人
    private static final String URL_ADD_FAMILIES = RequestUrls.URL_ADD_FAMILIES ;    //加家人
    private static final String URL_GET_VERIFICATION_CODE = RequestUrls.URL_GET_VERIFICATION_CODE ; //获取验证码
    private static final String URL_GET_RECORD = RequestUrls.URL_GET_RECORD ;  //获取病历
    /**
     * One Call per request URL. A repeated request replaces the entry, so onDestroy cancels only
     * the latest call for each URL.
     */
    private Map<String, Call> callMap = new HashMap<>();

    /**
     * Only onItemClick sets this; nothing here sets it back to false. Both the confirm check and
     * afterTextChanged require it.
     */
    private boolean selectedFamily = false; // 是否已经选择了联系人
    private MyCountTimer countTimer;//获取验证码的timer
    private FamilyAddDialog addFamilyDialog; //添加联系人
    /**
     * Bound to the looper of the thread that creates the fragment. UI changes triggered from HTTP
     * callbacks are posted through it.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives onAddFamilies and onRemoveFamily until onDestroyView unregisters.
        registerOnFamiliesChangListner();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = View.inflate(getActivity(), R.layout.fragment_obtain, null);
        Log.d(TAG, " onCreateView : " + mFamilyDatas.size());
        initViews(contentView);
        initFamiliesData();  //从本地数据库获取联系人信息..
        // Must follow initFamiliesData, which fills mFamilyDatas for the new adapter, and precede
        // postDelaySeletedItem, which calls into mPagerAdapter.
        initPager();
        postDelaySeletedItem(mFamilies.size()>0?mFamilies.get(0):null); //默认选择第一条数据..
        registerOnFamiliesChangeListener();
        registerOnFragmentItemSelectedListner();
        registerOnUpdateFamiliesListner();
        // Sent after the observers are registered, so the update notification from its success
        // path reaches onUpdateFamilies.
        requstConfiguration(); //请求获取就诊人信息和医院信息..
        return contentView;
    }

    private void initViews(View contentView) {
        mPager = (ViewPager) contentView.findViewById(R.id.pager_family);
        mScanBtn = (Button) contentView.findViewById(R.id.img_scan_code);
        mScanCodeEdt = (EditText) contentView.findViewById(R.id.edit_input_code);
        mErificationBtn = (Button) contentView.findViewById(R.id.erification);
        mConfirmBtn = (Button) contentView.findViewById(R.id.confirm);
        mHospitalEdt = (EditText) contentView.findViewById(R.id.edit_hospital);
        mPhoneEdt = (EditText) contentView.findViewById(R.id.edit_reserved_phone);
        mErificationEdt = (EditText) contentView.findViewById(R.id.edit_erification_code);
        mAttendanceCardEdt = (EditText) contentView.findViewById(R.id.edit_attendance_card);
        mErificationLayou = (LinearLayout) contentView.findViewById(R.id.layout_erification);
        mAttendanceCardLayout = (LinearLayout) contentView.findViewById(R.id.layout_attendance);
        mScanLayout = (LinearLayout) contentView.findViewById(R.id.layout_scan);
        mHospDownImg = (ImageView) contentView.findViewById(R.id.img_hospital_down);
        mMedicalDownImg = (ImageView) contentView.findViewById(R.id.img_medical_down);

        mScanBtn.setOnClickListener(this);
        mErificationBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        mHospDownImg.setOnClickListener(this);
        mMedicalDownImg.setOnClickListener(this);
        mHospitalEdt.setOnClickListener(this);
        // Every field routes to afterTextChanged, which recomputes the confirm button from all
        // fields at once.
        mScanCodeEdt.addTextChangedListener(this);
        mHospitalEdt.addTextChangedListener(this);
        mPhoneEdt.addTextChangedListener(this);
        mErificationEdt.addTextChangedListener(this);
        mAttendanceCardEdt.addTextChangedListener(this);
        // The watcher is already attached, so this first fill also sets the confirm button's
        // initial state.
        mPhoneEdt.setText(getUesr().mobile);
    }

    /**
     * With clearAll false the phone number survives. Resetting the fields fires afterTextChanged,
     * and the card layout is hidden again in favour of the scan layout.
     */
    private void clearWidget(final boolean clearAll){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(clearAll) mPhoneEdt.setText("");
                cancelCountTimer();
                mHospitalEdt.setText("");
                mErificationEdt.setText("");
                mAttendanceCardEdt.setText("");
                mScanCodeEdt.setText("");
                mErificationBtn.setEnabled(true);
                mErificationBtn.setText(R.string.erification_code_obtain);
                mAttendanceCardLayout.setVisibility(View.GONE);
                mScanLayout.setVisibility(View.VISIBLE);
            }
        });

    }
    /**
     * Cancels every still-running Call kept in callMap. onDestroy uses it so no callback touches
     * this fragment after teardown.
     */
    private void cancelCalls(){
        Collection<Call> calls = callMap.values();
        for(Call call : calls){
            if(!call.isCanceled()){
                call.cancel();
            }
        }
    }

    private void cancelCountTimer(){
        if(countTimer!=null){
            countTimer.cancel();
        }
    }
    /**
     * Ends the countdown and re-enables the button so the user can ask for another code.
     */
    private void resetErificationBtn(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelCountTimer();
                mErificationBtn.setText(R.string.erification_code_obtain);
                mErificationBtn.setEnabled(true);
            }
        });
    }
    private FamilyAddDialog buildAddDialog(){
        // The static flag on FamilyFragment is set before each dialog is built.
        FamilyFragment.flag = 2;
        return new FamilyAddDialog(getActivity(),R.style.activity_dialog,this,
                new FamilyAddDialog.OnButtonClickListner() {
            @Override
            public void onButtonClick(boolean isConfirm, Family family) {
                if(isConfirm){
                    showLoadingDialog();
                    // The family is appended before the add request answers. onResponse removes
                    // this last entry on both success and failure, and onFailure when no answer
                    // comes, so nothing else may append to mFamilies while that request is pending.
                    mFamilies.add(family);
                }
            }
        });
    }

    /**
     * The dialog's fields are cleared before dismissing, so the next show starts empty. Only the
     * add-family success path calls this.
     */
    private void dimissAddDialog(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(addFamilyDialog!=null){
                    addFamilyDialog.clearWidget();
                    addFamilyDialog.dismiss();
                }
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registrations made in onCreate and onCreateView.
        unregisterOnFamiliesChangeListener();
        unregisterOnFragmentItemSelectedListner();
        unregisterOnFamiliesChangListner();
        unregisterOnUpdateFamiliesListner();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stops network work and the countdown before the adapter and pager listener are released.
        cancelCalls();
        cancelCountTimer();
        mPagerAdapter.clearData();
        mPagerAdapter.unregisterOnFragmentStateChange();
        mPager.removeOnPageChangeListener(mPagerAdapter);
        super.onDestroy();
    }


    /**
     * 当前所选的联系人..
     * @param v
     * @param id
     */
    @Override
    public void onItemClick(View v, View chooseView, String id) {
        LogManager.d(TAG, "onItemClick");
        // The pager reports "-1" for its add entry, and any other id selects a family.
        if(id.equals("-1")){ //弹出添加联系人对话框
            addFamilyDialog = buildAddDialog();
            addFamilyDialog.show();
        }else {
            selectedFamily = true;
            // Clears the marker on every pager item first, so only chooseView shows as selected.
            mPagerAdapter.setAllFragmentDataUnSelected();
            chooseView.setVisibility(View.VISIBLE);
            // Ids beginning with "http" are treated as head-shot URLs and matched on headshoturl;
            // any other id is parsed as a numeric fid.
            boolean isId = id.startsWith("http")? false : true;
            mCurSelFamily = findFamily(isId,id);
            mPagerAdapter.setCurSelItemData(JsonParseUtil.parse2String(mCurSelFamily,null));
            // Self-registered members reuse the logged-in user's phone and need no verification
            // code. Other members get an empty phone field and the verification section.
            if(mCurSelFamily.isregbyself==1){
                // The clear is posted, so it runs after the phone text set on the next line and
                // keeps it.
                clearWidget(false);
                mPhoneEdt.setText(getUesr().mobile);
                mErificationLayou.setVisibility(View.GONE);
            }else {
                clearWidget(true);
                mErificationLayou.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemProgressClick(View v, String id) {
        LogManager.d(TAG, " onItemProgressClick : " + id);
    }

    /**
     * 扫一扫之后获取值..
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogManager.d(TAG,"requestCode : " + requestCode + " resultCode : " + resultCode) ;
        // Only a successful scan that returns data is accepted. The scanner puts the decoded text
        // under the "result" extra.
        if(requestCode ==CODE_REQUEST_SCAN && resultCode== Activity.RESULT_OK && data!=null){
            mScanCodeEdt.setText(data.getStringExtra("result"));
        }
    }

    @Override
    public void onClick(View v) {

        if(v == mScanBtn){  //开始扫一扫
            start2ScanCode();
        }else if(v == mErificationBtn){
            // An empty field is validated as "". The pattern requires 11 digits: a 1, then 3 to 9,
            // then nine more digits.
            boolean valid = Utils.valid(TextUtils.isEmpty(mPhoneEdt.getText())?"":mPhoneEdt.getText().toString(),"^1[3-9]\\d{9}$") ;
            if(!valid){
                showToast(getActivity(),"请输入正确的手机号码", true);
            }else {
                // The countdown starts before the request. Both the failure paths and the error
                // response call resetErificationBtn to stop it.
                countTimer = MyCountTimer.startTimer(mErificationBtn);
                postGetVerification();
            }
        }else if(v == mConfirmBtn){
            boolean existHos = !TextUtils.isEmpty(mHospitalEdt.getText().toString());
            boolean existPho = !TextUtils.isEmpty(mPhoneEdt.getText().toString());
            // A hidden verification section counts as satisfied.
            boolean existEri= mErificationLayou.getVisibility() == View.VISIBLE ? !TextUtils.isEmpty(mErificationEdt.getText().toString()): true;
            // The card number is required when its layout shows; otherwise the scan code is.
            boolean existAtt= mAttendanceCardLayout.getVisibility() == View.VISIBLE ? !TextUtils.isEmpty(mAttendanceCardEdt.getText().toString())
                    :!TextUtils.isEmpty(mScanCodeEdt.getText().toString());
            boolean valid = Utils.valid(mPhoneEdt.getText().toString(), "^1[3-9]\\d{9}$");
            if(!valid){
                showToast(getActivity(),"请输入正确的手机号码", true);
            }else {
                int cardLength = mAttendanceCardEdt.getText().toString().length();
                int scanLength = mScanCodeEdt.getText().toString().length();
                if(existAtt){
                    // Lengths 6 to 19 pass for either field, while 5 or 20 are rejected. When the
                    // required field is empty these checks are skipped and the final check below
                    // shows the generic message.
                    if(mAttendanceCardLayout.getVisibility() == View.VISIBLE && (cardLength<=5 || cardLength>=20)){
                        showToast(getActivity(),"就诊卡需要6到19位", true);
                        return;
                    }else if(mScanLayout.getVisibility() == View.VISIBLE && (scanLength<=5 || scanLength>=20)){
                        showToast(getActivity(),"扫描码需要6到20位", true);
                        return;
                    }
                }
                // The result screen opens right after the request is sent. Its outcome arrives
                // later as a notifyOnObtainRecordResultListner call.
                if(selectedFamily && existHos && existPho && existEri && existAtt){
                    postGetRecord();
                    start2ObtainRecordResultActivity();
                }else {
                    showToast(getActivity(),"请输入正确信息", true);
                }
            }
        }else if(v==mHospDownImg || v == mHospitalEdt){
            // Hospitals load from the database on first use, unless the configuration response
            // already filled the list.
            if(mHospitals.isEmpty()){
                mHospitals = getHospitals();
            }
            Dialog dialog = buildDialog(getActivity(), mHospitals, null, true);
            dialog.show();
        }else if(v == mMedicalDownImg){
            List<MedicalCard> medicalCards = new ArrayList<>();
            // With no family or no hospital chosen, the dialog opens with an empty list. The query
            // matches the family's fid and the hospital code.
            if(mCurSelFamily!=null && mCurSelHospital!=null){
                medicalCards = MedicalCardDbHelper.selecteAll(getActivity(),"subjection=" + mCurSelFamily.fid + " AND hospitalCode='" + mCurSelHospital.code + "'" ,"id",false);
            }
            Dialog dialog = buildDialog(getActivity(), null, medicalCards, false);
            dialog.show();
        }
    }

    private void initPager() {
        // The previous adapter is detached before replacement, so it stops receiving
        // fragment-state and page-change events.
        if(mPagerAdapter!=null){
            mPagerAdapter.unregisterOnFragmentStateChange();
            mPager.removeOnPageChangeListener(mPagerAdapter);
        }
        mPagerAdapter = new IncreaseFragmentAdapter(getActivity().getSupportFragmentManager()
                , PAGE_ADAPTER_FRAGMENT_ITEM_SIZE, IncreaseFragment.Type.INCREASE_OBTAIN
                , true, true, this, ViewPager.LayoutParams.WRAP_CONTENT);
        mPagerAdapter.registerOnFragmentStateChange();
        mPagerAdapter.setDatas(mFamilyDatas);
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(mPagerAdapter);

    }

    private void initFamiliesData(){
        UserEntity userEntity = getUesr();
        if(userEntity!=null){
            String  uid =userEntity.getUid() ;
            String where = "userID="+ uid;
            // Limited to the logged-in user's rows, with createtime passed as the sort column.
            List<Family> tmpFamilies = FamilyDbHelper.selecteAll(getActivity(),where, "createtime",true);
            List<Family> families = new ArrayList<>();
            List<String> tmpData = new ArrayList<>();
            for(Family family : tmpFamilies){
                LogManager.d(TAG,family.toString());
                String splitString = JsonParseUtil.parse2String(family,null);
                LogManager.d(TAG," splitString :  " + splitString);
                // Self-registered members are inserted at the front, so one such member becomes
                // the default selection. Among several, later rows end up before earlier ones.
                if(family.isregbyself ==1){
                    tmpData.add(0,splitString);
                    families.add(0,family);
                }else {
                    tmpData.add(splitString);
                    families.add(family);
                }
            }
            // Both lists are cleared and refilled in place, keeping the same list objects and
            // their parallel order.
            mFamilyDatas.clear();
            mFamilies.clear();
            mFamilyDatas.addAll(tmpData);
            mFamilies.addAll(families);
            Log.d(TAG," initFamiliesData size : " + mFamilyDatas.size());

        }
    }

    private void postDelaySeletedItem(Family family){
        // Null when there are no families, and then nothing is marked.
        if(family != null){
            String data = JsonParseUtil.parse2String(family, null);
            mPagerAdapter.setFragmentDataSelected(data);
        }
    }

    private List<Hospital> getHospitals(){
        return HospitalDbHelper.selectAll(getActivity());
    }

    /** HTTPCALLBACK 和HttpCallBack 不是在主线程运行的..**/
    @Override
    public void onFailure(Request request, IOException e) {
        showToast(getActivity(),"请检查网络",true);
        dismissLoadingDialog();
        // The verification request restores its button, a failed add drops its placeholder family
        // and a failed record request reaches the result screen; the form stays as it is.
        if(request.urlString().equals(URL_GET_VERIFICATION_CODE)){
            resetErificationBtn();
        }else if(request.urlString().equals(URL_ADD_FAMILIES)){
            mFamilies.remove(mFamilies.size() - 1);
        }else if(request.urlString().equals(URL_GET_RECORD)){
            // 800 ms later like a refusal, so the result screen is listening by then.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ObserversManager.getInstance().notifyOnObtainRecordResultListner(3);
                }
            }, 800);
        }
    }

    @Override
    public void onResponse(Response response) throws IOException {
        LogManager.d(TAG," onResponse : " + response.toString());
        dismissLoadingDialog();
        // The body can be read only once, so it is kept as a string and reused by every branch
        // below.
        String responeBody = response.body().string();
        LogManager.d(TAG," onResponse : " + responeBody);
        String requestUrl = response.request().urlString();
        // Success requires both an HTTP success code and the success flag inside the JSON body.
        if(response.isSuccessful() && isSuccessful(responeBody)){
            if(requestUrl.equals(URL_CONFIGURATION)){
                parseConfigurationData(responeBody);
                // This fragment is registered for that notification, and its onUpdateFamilies
                // rebuilds the pager from the tables just written.
                ObserversManager.getInstance().notifyOnUpdateFamiliesListner();
            }else if(requestUrl.equals(URL_ADD_FAMILIES)){
                // The server's copy of the new family is stored locally and broadcast to
                // listeners. The dialog closes only on this path and stays open on failure.
                JSONObject object = parse2Json(responeBody).optJSONObject("data");
                Family family = JsonParseUtil.parseJsonObject2Family(object);
                mFamilies.remove(mFamilies.size() - 1);
                FamilyDbHelper.insert(getActivity(), family);
                ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
                dimissAddDialog();
            }else if(requestUrl.equals(URL_GET_VERIFICATION_CODE)){
                // Nothing else happens on success; the countdown keeps running.
                parse2Json(responeBody);
            }else if(requestUrl.equals(URL_GET_RECORD)){
                JSONObject object = parse2Json(responeBody);
                // optInt yields 0 when "data" is missing or not a number.
                final int data = object.optInt("data");
                LogManager.d(TAG," exsit history : " + data);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ObserversManager.getInstance().notifyOnObtainRecordResultListner(data);
                    }
                }, 800);
                // Full clear, including the phone, once a record request succeeds.
                clearWidget(true);
            }
        }else {
            JSONObject object = parse2Json(responeBody);
            // msg is "" when the body is not JSON or has no "msg".
            String msg = object!=null? object.optString("msg"):"";
            // This check runs before the per-URL handling, so the URL branches below still run
            // after the login screen starts.
            if(JsonParseUtil.parseIsLoginByOtherDevices(responeBody)){
                updateState(1);
                start2Login();
            }
            if(requestUrl.equals(URL_CONFIGURATION)){
                if(TextUtils.isEmpty(msg)){
                    LogManager.d(TAG, " get the configuration error. ");
                }else {
                    LogManager.d(TAG,msg);
                }
            }else if(requestUrl.equals(URL_ADD_FAMILIES)){
                mFamilies.remove(mFamilies.size() - 1);
                ResponeUtil.parseResponeFailure(responeBody,R.string.toast_add_family_failure);
            }else if(requestUrl.equals(URL_GET_VERIFICATION_CODE)){
                resetErificationBtn();
                if(TextUtils.isEmpty(msg)){
                    showToast(getActivity(),"获取验证码失败",true);
                }else {
                    showToast(getActivity(),msg,true);
                }
            }else if(requestUrl.equals(URL_GET_RECORD)){
                // The toast shows msg even when it is "".
                showToast(getActivity(),msg,true);
                // On failure the result listeners receive 3 instead of the server's data value,
                // 800 ms later like the result, so the result screen is listening by then.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ObserversManager.getInstance().notifyOnObtainRecordResultListner(3);
                    }
                }, 800);
            }
        }
    }

    /**
     * 修改联系人成功之后的回调..
     * @param family
     */
    @Override
    public void onAddFamilies(Family family) {
       postInitFamiliesData(family);
    }

    @Override
    public void onRemoveFamily(Family family) {
        postInitFamiliesData(family);
    }

    /**
     * Runs on mHandler because the callers may not be on the UI thread. It rebuilds the lists and
     * pager from the database, then marks the given family as selected.
     */
    private void postInitFamiliesData(final Family family){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPager.removeAllViewsInLayout();
                mPagerAdapter.clear();
                initFamiliesData(); //刷新数据
                initPager();
                postDelaySeletedItem(family);
            }
        });
    }

    private void requstConfiguration(){
        // The earlier entry is dropped without cancelling it; only the newest call is kept for
        // cancelCalls.
        if(callMap.containsKey(URL_CONFIGURATION)){
            callMap.remove(URL_CONFIGURATION);
        }
        Map<String, String> param = getParam(false,false);
        Call call = HttpHelper.postAsync(URL_CONFIGURATION, null, param, this);
        callMap.put(URL_CONFIGURATION, call);
    }

    private void postGetVerification(){
        LogManager.d(TAG,"post get record !");
        if(callMap.containsKey(URL_GET_VERIFICATION_CODE)){
            callMap.remove(URL_GET_VERIFICATION_CODE);
        }
        // Sends the user credentials plus the encrypted phone number and hospital name.
        Map<String, String> param = getParam(false,true);
        Call call = HttpHelper.postAsync(URL_GET_VERIFICATION_CODE, null, param, this);
        callMap.put(URL_GET_VERIFICATION_CODE, call);
    }

    private void postGetRecord(){
        LogManager.d(TAG,"post get record !");
        if(callMap.containsKey(URL_GET_RECORD)){
            callMap.remove(URL_GET_RECORD);
        }
        // Sends the user credentials plus every form field needed for the record query.
        Map<String, String> param = getParam(true,false);
        Call call = HttpHelper.postAsync(URL_GET_RECORD, null, param, this);
        callMap.put(URL_GET_RECORD, call);
    }

    private void start2ScanCode(){
        Intent intent = new Intent();
        intent.setClass(getActivity(), CaptureActivity.class);
        startActivityForResult(intent,CODE_REQUEST_SCAN);
    }

    private void start2ObtainRecordResultActivity(){
        Intent intent = new Intent();
        intent.setClass(getActivity(), ObtainRecordResultActivity.class);
        // The result screen receives the family's fid under "familyId".
        intent.putExtra("familyId", mCurSelFamily.fid);
        LogManager.d(TAG," start2ObtainRecordResultActivity : " + mCurSelFamily.fid);
        startActivity(intent);
    }

    private void setWidgetVisible(boolean isVisible){
        if(isVisible){
            mErificationLayou.setVisibility(View.VISIBLE);
            mAttendanceCardLayout.setVisibility(View.VISIBLE);
        }else {
            mErificationLayou.setVisibility(View.GONE);
            mAttendanceCardLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 是否获取病历参数的区别
     * @param isGetRecord
     * @return
     */
    private Map<String,String> getParam(boolean isGetRecord,boolean getVerification){
        // Without a logged-in user an empty map is returned, and the requests are sent with no
        // parameters.
        Map<String, String> param = new HashMap<>();
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(getActivity());
        if(userEntity==null) {
            param = new HashMap<>();
        }else {
            String uid =userEntity.getUid() ;
            String ticket = userEntity.getToken();
            param.put("uid", uid);
            param.put("ticket",ticket);
            if(getVerification){
                try {
                    // The phone number is AES-encrypted and then URL-encoded as UTF-8. If either
                    // step throws, "mobile" is left out and the request still goes out.
                    param.put("mobile", URLEncoder.encode(AESUtil.aesEncrypt(mPhoneEdt.getText().toString()),"utf-8"));
                }catch (Exception e){
                    e.printStackTrace();
                }
                param.put("hospitalname", mHospitalEdt.getText().toString());
            }
            if(isGetRecord){
                param.put("riid",""+ mCurSelFamily.fid);
                param.put("isregself", "" + mCurSelFamily.isregbyself);
                // With no hospital chosen, the code is sent as "0000" and the scan code is used as
                // barcode.
                param.put("hospitalcode",mCurSelHospital==null?"0000":mCurSelHospital.code);
                param.put("hospitalname", mHospitalEdt.getText().toString());
                // The hospital's ismedicalcard, parsed as an int, decides the source. A value of 1
                // takes the card number and anything else takes the scan code, matching the layout
                // the hospital dialog shows.
                String barcode = mCurSelHospital==null? mScanCodeEdt.getText().toString()
                        :Integer.parseInt(mCurSelHospital.ismedicalcard)==1?
                        mAttendanceCardEdt.getText().toString():mScanCodeEdt.getText().toString();
                param.put("barcode",barcode);
                // Unlike the verification request, the record request sends the phone number
                // unencrypted.
                param.put("mobile",mPhoneEdt.getText().toString());
                // Members whose relationFlag is "0" send "0000" instead of the typed code.
                param.put("identifycode",mCurSelFamily.relationFlag.equals("0")? "0000" :mErificationEdt.getText().toString());
            }
        }
        return param;
    }

    /**
     * Delegates the body's success-flag check to JsonParseUtil.
     */
    private boolean isSuccessful(String s) throws IOException{
        return JsonParseUtil.parseIsSuccessful(s);
    }


    private JSONObject parse2Json(String s){
        return JsonParseUtil.parse2Json(s);
    }

    /**
     * 获取就诊人和医院信息..
     * @param data
     */
    private void parseConfigurationData(String data){
        // Each array from the "data" object becomes a list of entities. For every relative, that
        // member's stored medical cards are replaced with the cards in the response.
        List<Hospital> hospitals = new ArrayList<>();
        List<Department> departments = new ArrayList<>();
        List<Family> families = new ArrayList<>();

        JSONObject datas = parse2Json(data);
        JSONObject dataObject = datas.optJSONObject("data");
        JSONArray hospitalArray = dataObject.optJSONArray("hospitalconfiglist");
        int i;
        for(i = 0;i<hospitalArray.length();i++){
            JSONObject object = hospitalArray.optJSONObject(i);
            Hospital hospital = JsonParseUtil.parseJsonObject2Hospital(object);
            hospitals.add(hospital);
        }
        JSONArray departmentArray = dataObject.optJSONArray("departmentlist");
        for(i = 0;i<departmentArray.length();i++){
            JSONObject object = departmentArray.optJSONObject(i);
            Department department = JsonParseUtil.parseJsonObject2Department(object);
            departments.add(department);
        }
        JSONArray familyArray = dataObject.optJSONArray("relativelist");
        for(i = 0;i<familyArray.length();i++) {
            JSONObject object = familyArray.optJSONObject(i);
            Family family = JsonParseUtil.parseJsonObject2Family(object);
            families.add(family);
            /**获取关注人的就诊卡列表**/
            List<MedicalCard> medicalCards = MedicalCardDbHelper.selecteAll(getActivity(),"subjection=" + family.fid,null,false);
            MedicalCardDbHelper.deleteAll(getActivity(),medicalCards);
            List<MedicalCard> medicalCardList = JsonParseUtil.parseJsonObject2MedicalList(family.medicalcardlist,family.fid);
            MedicalCardDbHelper.insertAll(getActivity(),medicalCardList);
        }
        LogManager.d(TAG," hospital size : " + hospitals.size() + " departments : " + departments.size() + " families size : " + families.size());
        // Old hospitals, departments and this user's families are deleted before the new lists are
        // inserted, so the tables hold only the server's current data.
        HospitalDbHelper.deleteAll(getActivity());
        DepartmentDbHelper.deleteAll(getActivity());
        UserEntity userEntity = getUesr();
        List<Family> familyList = FamilyDbHelper.selecteAll(getActivity(),"userID=" + userEntity.getUid(),null,false);
        FamilyDbHelper.deleteAll(getActivity(),familyList);
        HospitalDbHelper.insertAll(getActivity(),hospitals);
        DepartmentDbHelper.insertAll(getActivity(),departments);
        FamilyDbHelper.insertAll(getActivity(), families);
        // The lists are replaced here but mFamilyDatas is not. The pager is rebuilt when
        // onUpdateFamilies handles the following notification.
        mFamilies  = families;
        mHospitals = hospitals;
    }

    /**
     * A linear scan without an early exit, so when several families match, the last one wins.
     * Returns null when none match.
     */
    private Family findFamily(boolean isId,String idOrUrl){
        LogManager.d(TAG," findFamily is id  idOrUrl : " + idOrUrl);
        Family family = null;
        for(Family f:mFamilies){
            if(isId){
                if(f.fid==Integer.parseInt(idOrUrl)){
                    family = f;
                }
            }else {
                if(f.headshoturl.equals(idOrUrl)){
                    family = f;
                }
            }
        }
        return family;
    }

    /**
     * Returns the stored user row whose state column is 0.
     */
    private UserEntity getUesr(){
        return UserEntityDbHelper.selecte(getActivity(), "state=0", null, false);
    }
    private void registerOnFamiliesChangListner(){
        ObserversManager.getInstance().registerOnFamiliesChangListener(this);
    }


    private void unregisterOnFamiliesChangListner(){
        ObserversManager.getInstance().unRegisterOnFamiliesChangListener(this);
    }

    /**
     * Builds either the hospital picker or the medical-card picker; the list not used for the
     * chosen mode is passed as null. Tapping a row applies the choice and closes the dialog.
     */
    public  Dialog buildDialog(Context context, final List<Hospital> hospitals, final List<MedicalCard> medicalCards, final boolean isHospital){
        final Dialog dialog = new Dialog(context,R.style.dialog);

        // 75% of the device width; for example, 1080 px gives 810.
        int popwindWidth = Math.round(Utils.getDeviceWidthInPixels(context) * 0.75f);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.customspinner, null);

        ListView listview =  (ListView)view.findViewById(R.id.formcustomspinner_list);
        BaseAdapter adapters;
        if(isHospital){
            adapters = new HospitalListViewAdpter(context,R.layout.record_friend_list_item,hospitals);
        }else {
            adapters = new MedicalCardListViewAdpter(context,R.layout.record_friend_list_item,medicalCards);
        }
        listview.setAdapter(adapters);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(isHospital){
                    Hospital hospital = hospitals.get(position);
                    mCurSelHospital = hospital;
                    mHospitalEdt.setText(hospital.name);
                    // Shows the card-number field for card hospitals and the scan field otherwise,
                    // which decides what confirm validates and what getParam sends.
                    if(Integer.parseInt(hospital.ismedicalcard)==1){
                        mAttendanceCardLayout.setVisibility(View.VISIBLE);
                        mScanLayout.setVisibility(View.GONE);
                    }else {
                        mAttendanceCardLayout.setVisibility(View.GONE);
                        mScanLayout.setVisibility(View.VISIBLE);
                    }
                }else {
                    MedicalCard medicalCard = medicalCards.get(position);
                    mAttendanceCardEdt.setText(medicalCard.cardNum);
                }
                dialog.dismiss();
            }
        });
        // 60% of the device height; for example, 1920 px gives 1152.
        int popwindHeight = Math.round(Utils.getDeviceHeightInPixels(context) * 0.6f);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(popwindWidth, popwindHeight);

        dialog.setCanceledOnTouchOutside(true);
        dialog.addContentView(view, params);

        return dialog;
    }

    private void registerOnFamiliesChangeListener(){
        ObserversManager.getInstance().registerOnFamiliesChangListener(this);
    }

    private void registerOnFragmentItemSelectedListner(){
        ObserversManager.getInstance().registerOnFragmentItemSelectedListner(this);
    }

    private void registerOnUpdateFamiliesListner(){
        ObserversManager.getInstance().registerOnUpdateFamiliesListner(this);
    }

    private void unregisterOnUpdateFamiliesListner(){
        ObserversManager.getInstance().unregisterOnUpdateFamiliesListner(this);
    }
    private void unregisterOnFamiliesChangeListener(){
        ObserversManager.getInstance().unRegisterOnFamiliesChangListener(this);
    }
    private void unregisterOnFragmentItemSelectedListner(){
        ObserversManager.getInstance().unregisterOnFragmentItemSelectedListner(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("获取病历");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("获取病历");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The confirm button is enabled only when hospital and phone are filled, each visible
        // section's field is filled and a family is chosen. For example, with verification hidden
        // and the scan layout shown, hospital, phone and scan code must be non-empty.
        boolean existHos = !TextUtils.isEmpty(mHospitalEdt.getText());
        boolean existPho = !TextUtils.isEmpty(mPhoneEdt.getText());
        boolean enable = false;
        if(existHos && existPho){
            enable = true;
        }
        if(mErificationLayou.getVisibility()==View.VISIBLE){
            boolean existEri = !TextUtils.isEmpty(mErificationEdt.getText());
            if(enable && existEri){
                enable  = true;
            }else {
                enable = false;
            }
        }
        if(mAttendanceCardLayout.getVisibility()==View.VISIBLE){
            boolean existAtt = !TextUtils.isEmpty(mAttendanceCardEdt.getText());
            if(enable && existAtt){
                enable  = true;
            }else {
                enable = false;
            }
        }
        if(mScanLayout.getVisibility()==View.VISIBLE){
            boolean existScan = !TextUtils.isEmpty(mScanCodeEdt.getText());
            if(enable && existScan){
                enable  = true;
            }else {
                enable = false;
            }
        }
        if(enable && selectedFamily){
            mConfirmBtn.setEnabled(true);
        }else {
            mConfirmBtn.setEnabled(false);
        }
    }


    /*************************************************************
     * 滑动事件回调处理****************************************************
     *
     */
    @Override
    public void onItemSeleted(String data) {
        // Swipe selections reported through ObserversManager are forwarded to the adapter's
        // selection marker.
        mPagerAdapter.setFragmentDataSelected(data);
    }

    @Override
    public void onUpdateFamilies() {
        LogManager.d(TAG,"onUpdateFamilies");
        // Reloads from the database and reselects the first family, or nothing when mFamilies is
        // empty.
        postInitFamiliesData(mFamilies.size()>0?mFamilies.get(0):null);
    }
}
