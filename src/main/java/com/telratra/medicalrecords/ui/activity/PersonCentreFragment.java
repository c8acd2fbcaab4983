/*
 * Shows the logged-in user's profile (nickname, mobile number and avatar) from the record that
 * UserEntityDbHelper returns, and opens the info manager, settings, feedback and about screens
 * from its buttons. The info manager and settings screens are started for a result, and
 * onActivityResult updates the nickname label from the returned "nickname" extra. onResume reads
 * the user record again and refreshes the avatar and nickname each time the page is shown. It also
 * starts the analytics page named "个人中心", which onPause ends, so the two calls bracket each
 * visible period.
 */
package com.telratra.medicalrecords.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.user.AboutUsActivity;
import com.telratra.medicalrecords.ui.activity.user.UserCommitActivity;
import com.telratra.medicalrecords.ui.activity.user.UserInfoManagerActivity;
import com.telratra.medicalrecords.ui.activity.user.UserSettingsActivity;
import com.telratra.medicalrecords.ui.base.BaseFragment;

public class PersonCentreFragment extends BaseFragment implements View.OnClickListener {

    private final static String TAG = "PersonCentreFragment";

    /**
     * Request codes matched in onActivityResult; each branch there acts only when the code matches
     * and the result is RESULT_OK.
     */
    private final static int CODE_REQUEST_CROPPER = 102;
    private final static int CODE_REQUEST_NICKNAME = 103;
    private final static int CODE_REQUEST_EXIT = 104;

    /**
     * Read once in onCreateView for the first fill of the views; onResume queries a fresh record
     * instead of using this field.
     */
    private UserEntity mUserEntity;

    private TextView mNicknameTv;

    private ImageView mUserIcon;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.d(TAG, "on create view");

        View view = inflater.inflate(R.layout.fragment_user_personcentre, container, false);

        mUserIcon = (ImageView) view.findViewById(R.id.btn_usercenter_usericon);
        Button btn_setting = (Button) view.findViewById(R.id.btn_setting);
        Button btn_feedback = (Button) view.findViewById(R.id.btn_feedback);
        Button btn_aboutUs = (Button) view.findViewById(R.id.btn_aboutUs);

        mUserIcon.setOnClickListener(this);
        btn_setting.setOnClickListener(this);
        btn_feedback.setOnClickListener(this);
        btn_aboutUs.setOnClickListener(this);

        // The record must be non-null here, because its fields are read directly below without the
        // try block that onResume uses.
        mUserEntity = getUserEntity();
        mNicknameTv = (TextView) view.findViewById(R.id.txt_usercenter_username);
        String nickname = mUserEntity.getNickname();
        // An empty nickname shows the fixed placeholder label instead, the same rule that
        // onActivityResult and onResume apply.
        if (!Utils.isEmpty(nickname)) {
            mNicknameTv.setText(nickname);
        } else {
            mNicknameTv.setText("昵称：暂未设置");
        }

        TextView txt_mobile = (TextView) view.findViewById(R.id.txt_mobile);
        txt_mobile.setText(mUserEntity.getMobile());

        // 显示用户头像
        Utils.displayImage(mUserEntity.headshoturl, mUserIcon);

        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        // A click from any other view id leaves intent null and starts nothing.
        switch (v.getId()) {
            case R.id.btn_usercenter_usericon:
                intent = new Intent(getActivity(), UserInfoManagerActivity.class);
                // The info manager screen returns the edited nickname as the "nickname" extra,
                // which onActivityResult reads under this request code.
                startActivityForResult(intent, CODE_REQUEST_NICKNAME);
                break;

            case R.id.btn_setting:
                intent = new Intent(getActivity(), UserSettingsActivity.class);
                startActivityForResult(intent, CODE_REQUEST_EXIT);
                break;

            case R.id.btn_feedback:
                intent = new Intent(getActivity(), UserCommitActivity.class);
                startActivity(intent);
                break;

            case R.id.btn_aboutUs:
                intent = new Intent(getActivity(), AboutUsActivity.class);
                startActivity(intent);
                break;

        }
    }

    /**
     * Each call runs a new database query, so onResume reads the record up to three times in one
     * refresh.
     */
    private UserEntity getUserEntity() {
        return UserEntityDbHelper.selectLoginUser(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; a cancelled result or an unknown request code falls
        // through every branch and changes nothing.
        if (requestCode == CODE_REQUEST_CROPPER && resultCode == Activity.RESULT_OK) {
            LogManager.d(TAG, " cropper");
            //完成裁剪，将图片绑定到头像上
            if (data != null) {
                // The "data" extra holds an image path or URI that is shown as the avatar.
                String path_key = data.getStringExtra("data");
                // 显示用户头像
                Utils.displayImage(path_key, mUserIcon);
            }
        } else if (requestCode == CODE_REQUEST_NICKNAME && resultCode == Activity.RESULT_OK) {
            LogManager.d(TAG, " nickname");
            // A null result intent leaves the current nickname label unchanged.
            if (data != null) {
                String nickname = data.getStringExtra("nickname");

                LogManager.d(TAG, " nickname " + nickname);
                if (!Utils.isEmpty(nickname)) {
                    mNicknameTv.setText(nickname);
                } else {
                    mNicknameTv.setText("昵称：暂未设置");
                }
            }
        } else if (requestCode == CODE_REQUEST_EXIT && resultCode == Activity.RESULT_OK) {
            LogManager.d(TAG, " 退出App");

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //人工模拟定义页面
        MobclickAgent.onPageStart("个人中心");
        // Any exception from reading the user or showing the avatar is swallowed, and the views
        // keep whatever they showed before.
        try {
            Utils.displayImage(getUserEntity().headshoturl, mUserIcon);

            if (!Utils.isEmpty(getUserEntity().nickname)) {
                mNicknameTv.setText(getUserEntity().nickname);
            } else {
                mNicknameTv.setText("昵称：暂未设置");
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume so that page time is counted only while
        // visible.
        MobclickAgent.onPageEnd("个人中心");
    }
}
