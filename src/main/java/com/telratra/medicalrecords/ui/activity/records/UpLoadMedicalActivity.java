/*
 * Screen for uploading photos of a medical record for one family member. The user picks the member
 * in a paged grid, enters a hospital and a department (autocompleted from local database names
 * plus spelling lists from PinYinUtil), a visit date and photos; confirm validates these fields
 * and hands the files to UploaderHelper. onCreate runs its setup in a fixed order: views are bound
 * before adapters use them, family data is loaded before the pager is built, and the pager exists
 * before a member is preselected. Family changes reported through ObserversManager rebuild the
 * pager on mHandler's thread, and the add-family dialog shares mFamilies with the HTTP callbacks,
 * which drop the entry it appends.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.helper.UploaderHelper;
import com.telratra.medicalrecords.common.manager.DeviceManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.AbViewUtil;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.PinYinUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.DepartmentDbHelper;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Department;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.listener.OnFamiliesChangeListener;
import com.telratra.medicalrecords.listener.OnUpdateFamiliesListner;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.net.ResponeUtil;
import com.telratra.medicalrecords.ui.activity.FamilyFragment;
import com.telratra.medicalrecords.ui.adapter.AutoSearchAdapter;
import com.telratra.medicalrecords.ui.adapter.IncreaseFragmentAdapter;
import com.telratra.medicalrecords.ui.adapter.UploadListViewAdapter;
import com.telratra.medicalrecords.ui.base.BaseFragmentActivity;
import com.telratra.medicalrecords.ui.view.FamilyAddDialog;
import com.telratra.medicalrecords.ui.view.IncreaseFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, pager items, family observers, HTTP results and photo
 * deletion, so every callback reads and writes the same activity fields.
 */
public class UpLoadMedicalActivity extends BaseFragmentActivity implements View.OnClickListener,
        IncreaseFragment.OnItemClickListner, OnUpdateFamiliesListner, OnFamiliesChangeListener,
        HttpHelper.HttpCallback, UploadListViewAdapter.OnItemDeleteListner {

    private static final String TAG = "UpLoadMedicalActivity";

    /**
     * onActivityResult replaces the photo list only for results that carry this code together with
     * RESULT_OK.
     */
    private static final int ACTIVITY_REQUEST_CODE = 1;

    /**
     * The loader thread sends this message once hospital and department names and their spelling
     * lists are ready.
     */
    private static final int MSG_INIT_AUTO_ADAPTER = 3;

    /**
     * onResponse compares the URL of the finished request with this to recognise an add-family
     * reply.
     */
    private static final String URL_ADD_FAMILIES = RequestUrls.URL_ADD_FAMILIES;

    /**
     * This is the number of members per pager page; initViewpageSeletedItem turns a list index
     * into a page by dividing by it, so index 7 gives page 1.
     */
    private static final int PAGE_ADAPTER_FRAGMENT_ITEM_SIZE = 5;

    /**
     * Built lazily by dpdInit on the first tap on the date field, then reused.
     */
    private DatePickerDialog dpd;

    private TextView mDateTv;
    private AutoCompleteTextView mAutoHospital;
    private AutoCompleteTextView mAutoDepartment;
    private ViewPager mPager;
    private GridView mGridview;
    private Button mConfirmButtom;
    /**
     * Paths of the chosen photos: onActivityResult replaces them, onItemDelete removes one, and
     * uploadFiles copies them before queuing.
     */
    public ArrayList<String> photos = new ArrayList<String>();

    private UploadListViewAdapter mHlistAdapter;
    private AutoSearchAdapter<String> mHospitalAdapter;
    private AutoSearchAdapter<String> mDepartmenetAdapter;

    private Dialog mUploadTipDialog;

    /**
     * Built by initFamiliesData in the same order as mFamilyDatas, but buidAddFamilyDialog may
     * append one extra entry here until the HTTP reply arrives.
     */
    private List<Family> mFamilies = new ArrayList<Family>();
    /**
     * Each entry is the string form of one Family from JsonParseUtil.parse2String; the pager
     * adapter receives this list and findFamily maps a tapped item back to mFamilies.
     */
    private List<String> mFamilyDatas = new ArrayList<String>();

    private List<String> mHospitals = new ArrayList<String>();
    private List<String> mDepartments = new ArrayList<String>();

    /**
     * One set of spellings per name, in the same order as mHospitals and mDepartments; the loader
     * thread replaces both lists.
     */
    private List<Set<String>> mParseHospitalList = new ArrayList<Set<String>>();
    private List<Set<String>> mParseDepartmentList = new ArrayList<Set<String>>();

    private IncreaseFragmentAdapter mPagerAdapter = null;

    /**
     * Stays null until the user taps a member; confirm refuses to continue while it is null, and
     * buildParam and uploadFiles read its fid.
     */
    private Family mCurSelFamily;

    /**
     * Kept so dismissAddFamilyDialog can clear and close it after the server confirms the new
     * member.
     */
    private FamilyAddDialog familyAddDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set first because every later init step looks up its views.
        setContentView(R.layout.activity_upload_medical);

        initautoview();
        getHospitalDepartmentData();
        initAutoAdapter();
        setGridViewAdapter(photos);
        // Families must be loaded before initPager, which hands mFamilyDatas to the adapter, and
        // before initViewpageSeletedItem, which searches that list.
        initFamiliesData();
        initPager(true);
        initDate();
        initViewpageSeletedItem();
        Utils.goBack(this);
        registerOnFamiliesChangeListener();
        registerOnUpdateFamiliesListner();
        super.onCreate(savedInstanceState);
    }

    public void initautoview() {
        mAutoHospital = (AutoCompleteTextView) findViewById(R.id.upload_edit_hospital);
        mAutoDepartment = (AutoCompleteTextView) findViewById(R.id.upload_edit_keshi);
        mPager = (ViewPager) findViewById(R.id.pager_upload);
        mGridview = (GridView) findViewById(R.id.myGrid);
        mDateTv = (TextView) findViewById(R.id.clinic_date_edit);
        mConfirmButtom = (Button) findViewById(R.id.upload_confirm);

        mAutoHospital.setDropDownBackgroundResource(R.drawable.ic_home_item_bg_h);
        mAutoDepartment.setDropDownBackgroundResource(R.drawable.ic_home_item_bg_h);

        // A threshold of 1 makes suggestions appear after the first typed character.
        mAutoHospital.setThreshold(1);
        mAutoDepartment.setThreshold(1);
        mDateTv.setOnClickListener(this);
        mConfirmButtom.setOnClickListener(this);
    }

    public void getHospitalDepartmentData() {
        Log.v("***", mDepartments.toString());
        // Database reads and spelling work run on a new thread, and the adapters are filled
        // afterwards through mHandler instead of from this thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<Hospital> hospitals = HospitalDbHelper.selectAll(UpLoadMedicalActivity.this);
                List<Department> departments = DepartmentDbHelper.selectAll(UpLoadMedicalActivity.this);
                for (Hospital hospital : hospitals) {
                    mHospitals.add(hospital.name);
                }

                for (Department department : departments) {
                    mDepartments.add(department.getName());
                }
                mParseHospitalList = PinYinUtil.getHanziSpellList(mHospitals);
                mParseDepartmentList = PinYinUtil.getHanziSpellList(mDepartments);
                // A zero delay only queues the message, so addHanziSpellList and addAll run on
                // mHandler's thread.
                mHandler.sendEmptyMessageDelayed(MSG_INIT_AUTO_ADAPTER, 0);
            }
        }).start();
    }

    public void initAutoAdapter() {
        // Empty lists: the thread of getHospitalDepartmentData fills mHospitals and mDepartments,
        // and MSG_INIT_AUTO_ADAPTER adds them once, with their spellings.
        mHospitalAdapter = new AutoSearchAdapter<String>(this, R.layout.auto_adapter_list_item, new ArrayList<String>(),
                PAGE_ADAPTER_FRAGMENT_ITEM_SIZE);
        mDepartmenetAdapter = new AutoSearchAdapter<String>(this, R.layout.auto_adapter_list_item, new ArrayList<String>(),
                PAGE_ADAPTER_FRAGMENT_ITEM_SIZE);

        mAutoHospital.setAdapter(mHospitalAdapter);
        mAutoDepartment.setAdapter(mDepartmenetAdapter);
    }

    /**
     * isFirst is true only from onCreate; postInitFamiliesData rebuilds with false.
     */
    private void initPager(boolean isFirst) {
        // The previous adapter is unhooked first so it stops receiving fragment state and page
        // change callbacks once it is replaced.
        if (mPagerAdapter != null) {
            mPagerAdapter.unregisterOnFragmentStateChange();
            mPager.removeOnPageChangeListener(mPagerAdapter);
        }
        mPagerAdapter = new IncreaseFragmentAdapter(getSupportFragmentManager(),
                PAGE_ADAPTER_FRAGMENT_ITEM_SIZE, IncreaseFragment.Type.INCREASE_UPLOAD, true, isFirst, this,
                -2);
        mPagerAdapter.registerOnFragmentStateChange();
        mPagerAdapter.setDatas(mFamilyDatas);

        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(mPagerAdapter);
    }

    /**
     * The member to preselect comes from the intent extra "data" or, without one, from the first
     * member string. For an index of 12, 12 / 5 puts the pager on page 2; a string absent from the
     * list gives indexOf -1, and -1 / 5 truncates to page 0.
     */
    private void initViewpageSeletedItem() {
        String data = getIntentData();
        if (TextUtils.isEmpty(data)) {
            if (mFamilyDatas.size() != 0) {
                data = mFamilyDatas.get(0);
            } else {
                data = null;
            }
        }

        // The highlight itself is applied 300 ms later on mHandler, while the page switch below
        // happens at once.
        postDelaySeletedItem(data);
        if (data != null && !mFamilyDatas.isEmpty()) {
            int pos = mFamilyDatas.indexOf(data);
            LogManager.d(TAG, " initViewpageSeletedItem : pos " + pos);
            int pageNum = pos / PAGE_ADAPTER_FRAGMENT_ITEM_SIZE;
            mPager.setCurrentItem(pageNum);
        }
    }

    /**
     * The first call creates the adapter and wires its delete, click and long-click listeners;
     * later calls only refresh the data and let AbViewUtil recompute the grid height.
     */
    private void setGridViewAdapter(List<String> data) {
        if (mHlistAdapter == null) {
            mHlistAdapter = new UploadListViewAdapter(this, data);
            mHlistAdapter.setOnItemDeleteListner(this);
            mGridview.setAdapter(mHlistAdapter);
            mGridview.setOnItemClickListener(mHlistAdapter);
            mGridview.setOnItemLongClickListener(mHlistAdapter);

        } else {
            mHlistAdapter.refreshData(data);
            AbViewUtil.setAbsListViewHeight(mGridview, 3, Utils.dip2px(this, 3.0F));
        }

    }

    /**
     * Calendar.MONTH counts from zero, so MONTH 2 is shown as 3; month and day are not
     * zero-padded, the same format dpdInit writes.
     */
    private void initDate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        mDateTv.setText(year + "-" + (month + 1) + "-" + day);
    }

    /**
     * The picker opens on today's date, and setMaxDate caps it at the current moment so no later
     * day can be chosen.
     */
    private void dpdInit() {
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mDateTv.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                dpd.dismiss();
            }

        };

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        dpd = new DatePickerDialog(this, dateSetListener, year, month, day);
        DatePicker datePicker = dpd.getDatePicker();
        datePicker.setMaxDate(calendar.getTimeInMillis());
        Log.d(TAG, "calendar : " + calendar.getTimeInMillis() + " system : " + System.currentTimeMillis());
    }

    /**
     * Returns "" without an intent and null when the extra is missing; initViewpageSeletedItem
     * treats both as empty through TextUtils.isEmpty.
     */
    private String getIntentData() {
        Intent intent = getIntent();
        return intent != null ? intent.getStringExtra("data") : "";
    }

    /**
     * Null or empty data posts nothing, so the pager keeps no highlighted member.
     */
    private void postDelaySeletedItem(final String data) {
        if (!TextUtils.isEmpty(data)) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mPagerAdapter.setFragmentDataSelected(data);
                }
            }, 300);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is where the loader results and family rebuilds are applied.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT_AUTO_ADAPTER:
                    // The spelling lists go in before the names, matching each name by its
                    // position.
                    mHospitalAdapter.addHanziSpellList(mParseHospitalList);
                    mDepartmenetAdapter.addHanziSpellList(mParseDepartmentList);
                    // Copies are passed so the adapters never hold the activity's own name lists.
                    mHospitalAdapter.addAll(new ArrayList<String>(mHospitals));
                    mDepartmenetAdapter.addAll(new ArrayList<String>(mDepartments));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Loads the members of the user found by "state=0", ordered by createtime, and moves every
     * self-registered member (isregbyself == 1) to the front; for A, B(self), C the order is B, A,
     * C, and with two self entries the later one ends up first. The results are built in temporary
     * lists, then swapped into both fields together so the two stay aligned.
     */
    private void initFamiliesData() {UserEntity userEntity = UserEntityDbHelper.selecte(this, "state=0", null, false);
        String uid = userEntity.getUid();
        String where = "userID=" + uid;
        List<Family> tmpFamilies = FamilyDbHelper.selecteAll(this, where, "createtime", true);
        List<Family> families = new ArrayList<Family>();
        List<String> tmpData = new ArrayList<String>();
        for (Family family : tmpFamilies) {
            LogManager.d(TAG, family.toString());
            String splitString = JsonParseUtil.parse2String(family, null);
            LogManager.d(TAG, " splitString :  " + splitString);
            if (family.isregbyself == 1) {
                tmpData.add(0, splitString);
                families.add(0, family);
            } else {
                tmpData.add(splitString);
                families.add(family);
            }
        }
        mFamilyDatas.clear();
        mFamilies.clear();
        mFamilyDatas.addAll(tmpData);
        mFamilies.addAll(families);
        Log.d(TAG, " initFamiliesData size : " + mFamilyDatas.size());
    }

    /**
     * Runs on mHandler: pager views and fragments are cleared, families reloaded, and the pager
     * rebuilt before the optional member string is highlighted.
     */
    private void postInitFamiliesData(final String data) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mPager.removeAllViewsInLayout();
                mPagerAdapter.clear();
                initFamiliesData();
                initPager(false);
                if (!TextUtils.isEmpty(data)) {
                    mPagerAdapter.setFragmentDataSelected(data);
                }
            }
        });
    }

    /**
     * Scans every member and keeps the last match, comparing fid with the parsed number when isId
     * is true and headshoturl otherwise; without a match it returns null.
     */
    private Family findFamily(boolean isId, String idOrUrl) {
        LogManager.d(TAG, " findFamily is id  idOrUrl : " + idOrUrl);
        Family family = null;
        for (Family f : mFamilies) {
            if (isId) {
                if (f.fid == Integer.parseInt(idOrUrl)) {
                    family = f;
                }
            } else {
                if (f.headshoturl.equals(idOrUrl)) {
                    family = f;
                }
            }
        }
        return family;
    }

    private JSONObject parse2Json(String s) {
        return JsonParseUtil.parse2Json(s);
    }

    /**
     * Each register call here is matched by an unregister call in onDestroy.
     */
    private void registerOnFamiliesChangeListener() {
        ObserversManager.getInstance().registerOnFamiliesChangListener(this);
    }

    private void unregisterOnFamiliesChangeListener() {
        ObserversManager.getInstance().unRegisterOnFamiliesChangListener(this);
    }

    private void registerOnUpdateFamiliesListner() {
        ObserversManager.getInstance().registerOnUpdateFamiliesListner(this);
    }

    private void unregisterOnUpdateFamiliesListner() {
        ObserversManager.getInstance().unregisterOnUpdateFamiliesListner(this);
    }

    /**
     * Needs mCurSelFamily to be set; hospital, department and date are sent as the raw text of
     * their fields, and the date uses the year-month-day form written by initDate or the picker.
     */
    private HashMap buildParam() {
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);
        String uid = userEntity.getUid();
        String ticket = userEntity.getToken();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("uid", uid);
        param.put("ticket", ticket);
        param.put("riid", mCurSelFamily.fid + "");
        param.put("hospitalname", mAutoHospital.getText().toString());
        param.put("department", mAutoDepartment.getText().toString());
        param.put("checktime", mDateTv.getText().toString());
        return param;
    }
    
    private void start2UploadProgressActivity(){
        Intent intent = new Intent(this, UploadProgressActivity.class);
        // SINGLE_TOP reuses an instance that is already at the top of the task instead of stacking
        // a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    
    private void start2MedicalActivity(String familyId) {
        Intent intent = new Intent(this,MedicalActivity.class);
        intent.putExtra("rid", familyId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void uploadFiles() {
        HashMap<String, String> params = buildParam();
        // A copy is queued so later changes to photos do not alter the files of this upload.
        ArrayList<String> filePath = new ArrayList<String>(photos);
        uploadFiles(filePath, params, mCurSelFamily.fid);
    }

    private void uploadFiles(List<String> filePaths, Map<String, String> params, int familyId) {
        // Files are queued under the family id before uploadFile starts with the form fields; an
        // IOException is only printed, and the user sees no message.
        try {
            UploaderHelper.getInstance().addToUploadQueue(filePaths, familyId);
            UploaderHelper.getInstance().uploadFile(params);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built on the first call and reused afterwards. Its width is 75% of the device
     * width, so 1080 px gives 810 px, and touching outside does not close it, though the back key
     * does.
     */
    protected void showTipDialog() {
        if (mUploadTipDialog == null) {
            Dialog dialog = new Dialog(this, R.style.upload_dialog);
            int popwindWidth = Math.round(Utils.getDeviceWidthInPixels(this) * 0.75f);
            
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(popwindWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            View contentView = View.inflate(this, R.layout.dialog_gesture_tip_layout, null);
            dialog.addContentView(contentView, params);
            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.dialog_look) {
                        start2UploadProgressActivity();
                    }else if (v.getId() == R.id.dialog_confirm) {
                        UploaderHelper.getInstance().cancel();
                        uploadFiles();
                        start2MedicalActivity(""+mCurSelFamily.fid);
                        finish();
                    }
                    mUploadTipDialog.dismiss();
                }
            };
            contentView.findViewById(R.id.dialog_look).setOnClickListener(onClickListener);
            contentView.findViewById(R.id.dialog_confirm).setOnClickListener(onClickListener);
            mUploadTipDialog = dialog;
        }
        mUploadTipDialog.show();
    }
    
    /**
     * On confirm, the new family is appended to mFamilies provisionally. onResponse or onFailure
     * removes it as the last element, so nothing else may be appended in between.
     */
    private FamilyAddDialog buidAddFamilyDialog() {
        FamilyFragment.flag = 2;
        return new FamilyAddDialog(this, R.style.activity_dialog, this,
                new FamilyAddDialog.OnButtonClickListner() {

                    @Override
                    public void onButtonClick(boolean isConfirm, Family family) {
                        // Cancel changes nothing here; confirm shows a loading dialog that
                        // onResponse or onFailure later dismisses.
                        if (isConfirm) {
                            showLoadingDialog(UpLoadMedicalActivity.this);
                            mFamilies.add(family);
                        }
                    }
                });
    }
    
    private void dismissAddFamilyDialog() {
        // Posted to mHandler so the dialog is cleared and dismissed on that thread, whichever
        // thread the HTTP callback runs on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (familyAddDialog != null) {
                    familyAddDialog.clearWidget();
                    familyAddDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The first tap on the date field builds the picker; later taps reuse it.
        if (v == mDateTv) {
            if (dpd == null) {
                dpdInit();
            }
            dpd.show();

        } else if (v == mConfirmButtom) {
            boolean exsistFamily = mCurSelFamily != null;
            if (!exsistFamily) {
                showToast(this, "请选择亲友", true);
            } else {

                boolean exsistHospital = !TextUtils.isEmpty(mAutoHospital.getText());
                String hospitalName = mAutoHospital.getText().toString();
                if (!exsistHospital) {
                    showToast(this, "请输入医院名称", true);
                } else if (hospitalName.length() < 2 || hospitalName.length() > 20) {
                    showToast(this, "医院名称需要2到20位", true);
                } else {
                    
                    boolean exsistDepartment = !TextUtils.isEmpty(mAutoDepartment.getText());
                    String departmentName = mAutoDepartment.getText().toString();
                    if (!exsistDepartment) {
                        showToast(this, "请输入科室名称", true);
                    } else if (departmentName.length() < 2 || departmentName.length() > 20) {
                        showToast(this, "科室名称需要2到20位", true);
                    } else {
                        
                        boolean exsistDate = !TextUtils.isEmpty(mDateTv.getText());
                        
                        boolean exsistPhotos = photos.size() > 0;
                        if (!exsistPhotos) {
                            showToast(this, "请选择上传图片", true);
                        } else if (exsistFamily && exsistHospital && exsistDepartment && exsistDate
                                && exsistPhotos) {
                            // The upload starts at once only if nothing is uploading and no
                            // earlier paths failed; otherwise the tip dialog lets the user check
                            // progress or replace that upload.
                            if (!UploaderHelper.getInstance().isUploading()  
                                    && UploaderHelper.getInstance().getUploadErrorPaths().size() == 0) {
                                uploadFiles();
                                finish();
                                start2MedicalActivity(""+mCurSelFamily.fid);
                            }else {
                                showTipDialog();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The id "-1" marks the add-member tile; any other id starting with "http" is treated as a
     * headshot URL and the rest as a numeric fid.
     */
    @Override
    public void onItemClick(View v, View chooseView, String id) {
        LogManager.d(TAG, "onItemClick");
        if (id.equals("-1")) {
            familyAddDialog = buidAddFamilyDialog();
            familyAddDialog.show();
        } else {
            // Every item is unselected before the tapped one is shown as chosen, so one member is
            // highlighted at a time.
            mPagerAdapter.setAllFragmentDataUnSelected();
            chooseView.setVisibility(View.VISIBLE);
            boolean isId = !id.startsWith("http");
            mCurSelFamily = findFamily(isId, id);
            mPagerAdapter.setCurSelItemData(JsonParseUtil.parse2String(mCurSelFamily, null));
        }
    }

    @Override
    public void onItemProgressClick(View v, String id) {
        
    }

    /**
     * Observer callback: reloads families and rebuilds the pager with no member highlighted.
     */
    @Override
    public void onUpdateFamilies() {
        postInitFamiliesData(null);
    }
    
    @Override
    public void onAddFamilies(Family family) {
        String data = JsonParseUtil.parse2String(family, null);
        postInitFamiliesData(data);
    }

    @Override
    public void onRemoveFamily(Family family) {

    }

    @Override
    public void onFailure(Request request, IOException e) {
        // The add-family request failed: its provisional family goes, and the user is told.
        mFamilies.remove(mFamilies.size() - 1);
        showToast(this, "请检查网络", true);
        dismissLoadingDialog();
    }

    @Override
    public void onResponse(Response response) throws IOException {
        LogManager.d(TAG, " onResponse : " + response.toString());
        dismissLoadingDialog();
        String responeBody = response.body().string();
        LogManager.d(TAG, " onResponse : " + responeBody);
        String requestUrl = response.request().urlString();
        if (requestUrl.equals(URL_ADD_FAMILIES) && JsonParseUtil.parseIsSuccessful(responeBody)) {
            JSONObject object = JsonParseUtil.parse2Json(responeBody).optJSONObject("data");
            Family family = JsonParseUtil.parseJsonObject2Family(object);
            mFamilies.remove(mFamilies.size() - 1);
            FamilyDbHelper.insert(this, family);
            ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
            dismissAddFamilyDialog();
        } else {
            mFamilies.remove(mFamilies.size() - 1);
            ResponeUtil.parseResponeFailure(responeBody, R.string.toast_add_family_failure);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-empty "datas" list replaces the photos, so an empty result keeps the current
        // selection.
        if (requestCode == ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> datas = data.getStringArrayListExtra("datas");
            if (datas != null && !datas.isEmpty()) {
                photos.clear();
                photos.addAll(datas);
                setGridViewAdapter(datas);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Back in delete mode only leaves that mode and resizes the grid, consuming the key; otherwise
     * the base class handles it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consume = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && mHlistAdapter.isDeleteModle()) {
            mHlistAdapter.cancelDeleteModle();
            AbViewUtil.setAbsListViewHeight(mGridview, 3, Utils.dip2px(this, 3.0F));
            consume = true;
        } else {
            consume = super.onKeyUp(keyCode, event);
        }
        return consume;
    }

    /**
     * Pager callbacks, the tip dialog, the grid cache and both observers are released before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (mPagerAdapter != null) {
            mPagerAdapter.clearData();
            mPagerAdapter.unregisterOnFragmentStateChange();
            mPager.removeOnPageChangeListener(mPagerAdapter);
        }
        if (mUploadTipDialog != null) {
            mUploadTipDialog.dismiss();
        }
        mHlistAdapter.clearCache();
        unregisterOnFamiliesChangeListener();
        unregisterOnUpdateFamiliesListner();
        super.onDestroy();
    }

    @Override
    public void onItemDelete(String url, int position){ 
        photos.remove(url);
    }
}
