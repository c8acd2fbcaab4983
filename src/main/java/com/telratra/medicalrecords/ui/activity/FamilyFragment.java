/*
 * Shows the logged-in user's own health record card and a paged list of the other family members.
 * The current uid comes from the user row with state=0; the Family rows for that uid are loaded
 * into mFamilies, and every member except the one registered by the user is serialised to a JSON
 * string for the pager adapter. Two flags, whether a self row and whether other members exist,
 * decide which prompt, card and pager views are visible. Adding a person goes through
 * FamilyAddDialog, whose HTTP callback stores the returned Family and notifies ObserversManager.
 * Observer callbacks post a full reload from the database. The listeners are registered in
 * onCreateView and released in onDestroyView.
 */
package com.telratra.medicalrecords.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.listener.OnFamiliesChangeListener;
import com.telratra.medicalrecords.listener.OnUpdateFamiliesListner;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.net.ResponeUtil;
import com.telratra.medicalrecords.ui.activity.records.MedicalActivity;
import com.telratra.medicalrecords.ui.activity.user.FriendInfoActivity;
import com.telratra.medicalrecords.ui.adapter.IncreaseFragmentAdapter;
import com.telratra.medicalrecords.ui.base.BaseFragment;
import com.telratra.medicalrecords.ui.view.FamilyAddDialog;
import com.telratra.medicalrecords.ui.view.IncreaseFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 家庭病历主要界面
 */
public class FamilyFragment extends BaseFragment implements View.OnClickListener, IncreaseFragment.OnItemClickListner, HttpHelper.HttpCallback, OnUpdateFamiliesListner, OnFamiliesChangeListener {
    private static final String TAG = "FamilyFragment";
    /**
     * 家庭列表的数据
     */
    private List<String> mFamilyDatas = new ArrayList<>();
    private LinearLayout mSelfLayout;
    private RelativeLayout mFamilysLayout;
    private LinearLayout mFamilyLayout;
    private LinearLayout mHeadThumbnailLayout;
    private LinearLayout mNonHeadThumbnailLayout;
    private TextView mSelfNameTv;
    private TextView mSelfAgeTv;
    private ImageView mSelfThumbnail;
    /**
     * 家庭成员信息完整度
     */
    private TextView mSelfCompletionTv;
    private IncreaseFragmentAdapter mPagerAdapter;
    private ViewPager mPager;
    /**
     * 每个子fragment 容纳几个item
     */
    private int mItemChildCount = 3;
    /**
     * 判断家庭中是否存在自己及家庭成员，false为不存在
     */
    private boolean exsistSelt = false;
    private boolean exsistFamily = false;
    private List<Family> mFamilies = new ArrayList<>();
    private FamilyAddDialog addDialog;
    private Family curAddedFamily;
    //此返回值用于区分点击添加本人/家庭1还是2，0为添加本人，1为添加家庭，2为不点击加号
    public static int flag = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both flags must be known before initLayouts and initSelfLayouts run. The order below
        // matters too: view fields are found first, data loads before the pager receives it, and
        // initSelfUI needs the text views set up in initSelfLayouts.
        exsistSelt = ifExsistSelf();
        exsistFamily = ifExsistFamily();
        View view = View.inflate(getActivity(), R.layout.fragment_family_record, null);
        initViews(view);
        initLayouts();
        initFamiliesData();
        initPager();
        initSelfLayouts();
        initSelfUI();
        registerOnFamiliesChangeListener();
        registerOnUpdateFamiliesListner();
        return view;
    }

    private void initViews(View view) {
        mFamilysLayout = (RelativeLayout) view.findViewById(R.id.familys_decs_layout);
        mFamilyLayout = (LinearLayout) view.findViewById(R.id.family_decs_layout);
        mSelfLayout = (LinearLayout) view.findViewById(R.id.self_decs_layout);
        mSelfThumbnail = (ImageView) view.findViewById(R.id.img_myself_thumbnail);
        mHeadThumbnailLayout = (LinearLayout) view.findViewById(R.id.head_thumbnail_layout);
        mNonHeadThumbnailLayout = (LinearLayout) view.findViewById(R.id.non_head_thumbnail_layout);
        view.findViewById(R.id.img_myself_def_thumbnail).setOnClickListener(this);
        view.findViewById(R.id.tv_add_self).setOnClickListener(this);
        view.findViewById(R.id.tv_add_family).setOnClickListener(this);
        view.findViewById(R.id.tv_add_self_2).setOnClickListener(this);
        view.findViewById(R.id.tv_add_family_2).setOnClickListener(this);
        view.findViewById(R.id.img_myself_def_thumbnail).setOnClickListener(this);
        mSelfThumbnail.setOnClickListener(this);
        mPager = (ViewPager) view.findViewById(R.id.pager_family_record);
    }

    private void initLayouts() {
        LogManager.d(TAG, "init layouts : exsistFamily " + exsistFamily + "  exsistSelt " + exsistSelt);
        // There are four cases. With self only, just the add-family prompt shows. With family
        // only, the families prompt and pager show. With neither, both prompts show. With both,
        // only the pager shows. The third branch is reached only when both flags are false, and
        // mSelfLayout is hidden in every case.
        if (exsistSelt && !exsistFamily) {
            mFamilyLayout.setVisibility(View.VISIBLE);
            mFamilysLayout.setVisibility(View.GONE);
            mSelfLayout.setVisibility(View.GONE);
            mPager.setVisibility(View.GONE);
        } else if (!exsistSelt && exsistFamily) {
            mSelfLayout.setVisibility(View.GONE);
            mFamilysLayout.setVisibility(View.VISIBLE);
            mFamilyLayout.setVisibility(View.GONE);
            mPager.setVisibility(View.VISIBLE);
        } else if (!exsistSelt) {
            mSelfLayout.setVisibility(View.GONE);
            mFamilyLayout.setVisibility(View.VISIBLE);
            mFamilysLayout.setVisibility(View.VISIBLE);
            mPager.setVisibility(View.GONE);
        } else {
            mSelfLayout.setVisibility(View.GONE);
            mFamilyLayout.setVisibility(View.GONE);
            mFamilysLayout.setVisibility(View.GONE);
            mPager.setVisibility(View.VISIBLE);
        }
    }

    private void initSelfLayouts() {
        // These text views live inside the head-thumbnail card, which is shown only when a self
        // row exists; otherwise the no-thumbnail placeholder is shown.
        mSelfNameTv = (TextView) mHeadThumbnailLayout.findViewById(R.id.tv_name);
        mSelfAgeTv = (TextView) mHeadThumbnailLayout.findViewById(R.id.tv_name_age);
        mSelfCompletionTv = (TextView) mHeadThumbnailLayout.findViewById(R.id.tv_percent);
        mSelfCompletionTv.setOnClickListener(this);
        if (exsistSelt) {
            mHeadThumbnailLayout.setVisibility(View.VISIBLE);
            mNonHeadThumbnailLayout.setVisibility(View.GONE);
        } else {
            mHeadThumbnailLayout.setVisibility(View.GONE);
            mNonHeadThumbnailLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initSelfUI() {
        // Fills the card from the first member with isregbyself == 1. If there is none, the views
        // keep whatever text they had before.
        for (Family f : mFamilies) {
            LogManager.d(TAG, " initSelfUI : " + f.isregbyself);
            if (f.isregbyself == 1) {
                mSelfNameTv.setText(f.name);
                mSelfAgeTv.setText(String.format(getString(R.string.age), f.age));
                mSelfCompletionTv.setText(f.infoCompletion);
                Utils.displayImage(f.headshoturl, mSelfThumbnail);
                break;
            }
        }
    }

    private boolean ifExsistSelf() {
        boolean result = false;
        try {
            // The uid is concatenated into the clause. Any exception from the query is swallowed,
            // and the result is reported as false.
            String where = "userID=" + getUid() + " AND isregbyself=1";
            Family family = FamilyDbHelper.selecte(getActivity(), where, null, false);
            if (family != null) result = true;
        } catch (Exception e) {
        }
        return result;
    }

    private boolean ifExsistFamily() {
        boolean result = false;
        try {
            // Same lookup as ifExsistSelf, but for members not registered by the user
            // (isregbyself=0); any exception also yields false.
            String where = "userID=" + getUid() + " AND isregbyself=0";
            Family family = FamilyDbHelper.selecte(getActivity(), where, null, false);
            if (family != null) result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 初始化家庭成员分页
     */
    private void initPager() {
        // Releases the previous adapter's registration before replacing it, so a rebuild does not
        // leave the old adapter listening.
        if (mPagerAdapter != null) mPagerAdapter.unregisterOnFragmentStateChange();
        mPagerAdapter = new IncreaseFragmentAdapter(getActivity().getSupportFragmentManager(), mItemChildCount, IncreaseFragment.Type.INCREASE_FAMILY, true, false, this, -1);
        mPagerAdapter.registerOnFragmentStateChange();
        mPagerAdapter.setDatas(mFamilyDatas);
        mPager.setAdapter(mPagerAdapter);
    }

    private void initFamiliesData() {
        String where = "userID=" + getUid();
        // If the query returns null, both member lists keep their previous contents.
        List<Family> families = FamilyDbHelper.selecteAll(getActivity(), where, "age", true);
        if (families != null) {
            List<String> tmpData = new ArrayList<>();
            for (Family family : families) {
                LogManager.d(TAG, family.toString());
                String splitString = JsonParseUtil.parse2String(family, null);
                LogManager.d(TAG, " splitString :  " + splitString);
                // The self row is left out of the pager data but kept in mFamilies for initSelfUI.
                // Both headshot branches add the same string, so a missing headshot URL does not
                // change the list.
                if (family.isregbyself != 1) {
                    if (TextUtils.isEmpty(family.headshoturl)) {
                        tmpData.add(splitString);
                    } else {
                        tmpData.add(splitString);
                    }
                }
            }
            // Both lists are cleared and refilled only after the new data is fully built.
            mFamilyDatas.clear();
            mFamilies.clear();
            mFamilyDatas.addAll(tmpData);
            mFamilies.addAll(families);
            LogManager.d(TAG, " initFamiliesData size : " + mFamilyDatas.size());
        }
    }


    /**
     * 得到当前用户的uid
     */
    private String getUid() {
        // Returns "" when no user row has state=0, which then ends up in every userID= clause
        // built from it.
        String uid = "";
        UserEntity userEntity = UserEntityDbHelper.selecte(getActivity(), "state=0", null, false);
        if (userEntity != null) uid = userEntity.getUid();
        return uid;
    }

    /**
     * 修改了家庭列表数据后，需要进行更新
     */
    private void postInitFamiliesData() {
        // Posted to mHandler so the rebuild runs on that handler's thread, whichever thread the
        // observer callback arrived on. The order is: drop the old pages, reload from the
        // database, rebuild the adapter, recompute both flags, then refresh visibility and the
        // self card.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPager.removeAllViewsInLayout();
                mPagerAdapter.clear();
                initFamiliesData();//从数据库中重新读取数据
                initPager();
                exsistSelt = ifExsistSelf();
                exsistFamily = ifExsistFamily();
                initSelfLayouts();
                initLayouts();
                initSelfUI();
            }
        });
    }

    /**
     * A new dialog is built on each click. Its HTTP callback must dismiss the loading dialog on
     * both success and failure, since onButtonClick shows it on confirm.
     */
    private FamilyAddDialog addPersion() {
        return new FamilyAddDialog(getActivity(), R.style.activity_dialog, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                showToast(getActivity(), "请检查网络",true);
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                LogManager.d(TAG, " onResponse : " + response.toString());
                dismissLoadingDialog();
                // The body can be read only once, so it is kept in a local string for both the
                // success check and the failure message.
                String responeBody = response.body().string();
                LogManager.d(TAG, " onResponse : " + responeBody);
                response.request().urlString();
                // Success needs both an HTTP success code and a success flag in the JSON body. The
                // returned "data" object is saved locally before observers are told, and the add
                // dialog stays open on failure.
                if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(responeBody)) {
                    JSONObject object = JsonParseUtil.parse2Json(responeBody).optJSONObject("data");
                    Family family = JsonParseUtil.parseJsonObject2Family(object);
                    FamilyDbHelper.insert(getActivity(), family);
                    ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, family);
                    dismissAddDialog();
                } else {
                    ResponeUtil.parseResponeFailure(responeBody, R.string.toast_add_family_failure);
                }
            }
        }, new FamilyAddDialog.OnButtonClickListner() {
            @Override
            public void onButtonClick(boolean isConfirm, Family family) {
                // Only a confirm shows the loading dialog and remembers the entered member; a
                // cancel does nothing here.
                if (isConfirm) {
                    showLoadingDialog();
                    curAddedFamily = family;
                }
            }
        });
    }

    private void dismissAddDialog() {
        // Posted to mHandler so the dialog is cleared and dismissed on that handler's thread
        // rather than the HTTP callback's. The null check covers a click path that never created
        // the dialog.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (addDialog != null) {
                    addDialog.clearWidget();
                    addDialog.dismiss();
                }
            }
        });
    }

    private void start2MedicalActivity(String id) {
        Intent intent = new Intent(getActivity(), MedicalActivity.class);
        intent.putExtra("rid", id);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The id goes in as an int extra, so a non-numeric id throws NumberFormatException here.
     * MedicalActivity instead receives a String under "rid".
     */
    private void start2DetailInfo(String id) {
        Intent intent = new Intent(getActivity(), FriendInfoActivity.class);
        intent.putExtra("id", Integer.parseInt(id));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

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

    @Override
    public void onFailure(Request request, IOException e) {
        showToast(getActivity(), "请检查网络",true);
    }

    @Override
    public void onResponse(Response response) throws IOException {

    }

    @Override
    public void onUpdateFamilies() {
        postInitFamiliesData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Undoes what onCreateView set up: the adapter's data and registration, the image cache
        // and both observer registrations. mPagerAdapter is non-null here because onCreateView
        // always runs initPager.
        mPagerAdapter.clearData();
        mPagerAdapter.unregisterOnFragmentStateChange();
        ImageloaderHelper.clearCache();
        unregisterOnFamiliesChangeListener();
        unregisterOnUpdateFamiliesListner();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Four of the add controls open the dialog with flag 0, and only tv_add_family_2 uses flag
        // 1. Each opening replaces addDialog with a new instance.
        switch (v.getId()) {
            case R.id.tv_add_self:
            case R.id.tv_add_family:
            case R.id.img_myself_def_thumbnail:
            case R.id.tv_add_self_2:
                flag = 0;
                addDialog = addPersion();
                addDialog.show();
                break;
            case R.id.tv_add_family_2:
                flag = 1;
                addDialog = addPersion();
                addDialog.show();
                break;
            case R.id.tv_percent: {
                // Reads the self row from the database at click time, so the detail screen opens
                // only if that row still exists.
                String where = "userID=" + getUid() + " AND isregbyself=1";
                Family self = FamilyDbHelper.selecte(getActivity(), where, null, false);
                if (self != null) {
                    start2DetailInfo(self.fid + "");
                }
                break;
            }
            case R.id.img_myself_thumbnail: {
                Family self = null;
                // Finds the self member in the in-memory list, then re-reads it by familyid;
                // MedicalActivity opens only if the database still has the row.
                for (Family f : mFamilies) {
                    LogManager.d(TAG, " initSelfUI : " + f.isregbyself);
                    if (f.isregbyself == 1) {
                        String where = "userID=" + getUid() + " AND familyid=" + f.fid;
                        self = FamilyDbHelper.selecte(getActivity(), where, null, false);
                        break;
                    }
                }
                if (self != null) {
                    start2MedicalActivity(self.fid + "");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View v, View chooseView, String id) {
        LogManager.d(TAG, " onItemClick id : " + id);
        // The clicked id is concatenated into the query, and the screen opens only when a matching
        // Family row exists.
        Family family = FamilyDbHelper.selecte(getActivity(), " familyId=" + id, null, false);
        if (family != null) {
            start2MedicalActivity(id);
        }
    }

    @Override
    public void onItemProgressClick(View v, String id) {
        LogManager.d(TAG, " onItemProgressClick id : " + id);
        Family family = FamilyDbHelper.selecte(getActivity(), " familyId=" + id, null, false);
        if (family != null) {
            start2DetailInfo(id);
        }
    }

    @Override
    public void onAddFamilies(Family family) {
        postInitFamiliesData();
    }

    @Override
    public void onRemoveFamily(Family family) {
        postInitFamiliesData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name passed here must match the one in onPause so Umeng pairs the start and end
        // of this page.
        MobclickAgent.onPageStart("家庭病历");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("家庭病历");
    }
}
