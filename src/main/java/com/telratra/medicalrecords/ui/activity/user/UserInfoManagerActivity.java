/*
 * Shows the logged-in user's phone, nickname and avatar, and routes taps to the screens that
 * change them. Changing the avatar takes two steps: the gallery returns a picked path under
 * HEAD_PORTRAIT for request 101. That path goes to CropperActivity under request 102, and the
 * cropped path it returns under "data" is decoded into the ImageView. Nickname edits come back
 * under request 103 and update the label directly. Crop and nickname results are passed on to this
 * activity's own caller through setResult with the same Intent. onResume reloads the stored avatar
 * URL whenever the screen returns to the front.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telratra.gallery.activity.GalleryActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.base.BaseActivity;

/*
 * @title 用户信息管理
 */
public class UserInfoManagerActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "UserInfoManagerActivity";

    private ImageView mUserIcon;

    /// 头像字符串
    private static final String HEAD_PORTRAIT = "head_portrait";

    /**
     * These request codes are matched in onActivityResult, so each must differ from the others for
     * results to be told apart.
     */
    private static final int CODE_REQUEST_ALBUM     = 101;

    private static final int CODE_REQUEST_CROPPER   = 102;

    private static final int CODE_REQUEST_NICKNAME   = 103;

    private static final int CODE_REQUEST_MODIFY_PDW   = 104;

    private static final int CODE_REQUEST_MODIFY_PHONE   = 105;

    /**
     * Loaded once in onCreate; onResume reads a fresh row for the avatar instead of using this
     * copy.
     */
    private UserEntity mUserEntity;

    /// 昵称
    private TextView mNicknameTv;

    private TextView tv_userphone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_personal_details);
        // Must run before the views are filled, because the phone, nickname and avatar all read
        // from it.
        mUserEntity = getUserEntity();

        Utils.goBack(this);

        RelativeLayout  rl_userphone = (RelativeLayout) findViewById(R.id.rl_userphone);
        RelativeLayout  rl_nickName = (RelativeLayout) findViewById(R.id.rl_nickName);
        tv_userphone = (TextView) findViewById(R.id.tv_userphone);
        tv_userphone.setText(mUserEntity.getMobile());

        mNicknameTv = (TextView) findViewById(R.id.tv_nickName);
        String nickname = mUserEntity.getNickname();
        // A null or empty nickname shows the not-set placeholder instead.
        if(!Utils.isEmpty(nickname)){
            mNicknameTv.setText(nickname);
        }else {
            mNicknameTv.setText("暂未设置");
        }

        Button toModifypassBtn = (Button) findViewById(R.id.btn_toModifypass);

        mUserIcon = (ImageView) findViewById(R.id.btn_usercenter_usericon);
        mUserIcon.setOnClickListener(this);
        String imageUrl = mUserEntity.headshoturl;
        Utils.displayImage(imageUrl, mUserIcon);

        TextView phoneTv = (TextView) findViewById(R.id.tv_userphone);
        phoneTv.setText(mUserEntity.getMobile());

        rl_userphone.setOnClickListener(this);
        rl_nickName.setOnClickListener(this);
        toModifypassBtn.setOnClickListener(this);

    }

    private void start2PhotoAlbum() {
        Intent intent = new Intent(this, GalleryActivity.class);
        // The HEAD_PORTRAIT key is sent here as a true flag and read back under the same key as
        // the chosen path in onActivityResult.
        intent.putExtra(HEAD_PORTRAIT, true);
        // SINGLE_TOP reuses the gallery if it is already on top of the stack instead of creating
        // another instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, CODE_REQUEST_ALBUM);
    }


    private void start2CropperActivity(String path) {
        Intent intent = new Intent(this, CropperActivity.class);
        // The cropper receives the picked path under "data", and its result is read back under
        // that same key.
        intent.putExtra("data", path);
        startActivityForResult(intent, CODE_REQUEST_CROPPER);
    }


    /**
     * Queries the database on every call; both onCreate and onResume use it.
     */
    private UserEntity getUserEntity() {
        return UserEntityDbHelper.selectLoginUser(this);
    }


    @Override
    public void onClick(View view) {
        switch ((view.getId())) {
            case R.id.btn_usercenter_usericon:
                start2PhotoAlbum();
                break;
            case R.id.rl_userphone:
                // The phone and password screens are opened with startActivity, so nothing comes
                // back from them through onActivityResult.
                Intent intent1 = new Intent(this,ModifyRegisterPhoneActivity.class);
                startActivity(intent1);
                break;
            case R.id.rl_nickName:
                Intent intent = new Intent(this,AlterNickNameActivity.class);
                // Only the nickname screen is started for a result, so the returned nickname can
                // update the label without a database read.
                startActivityForResult(intent, CODE_REQUEST_NICKNAME);
                break;
            case R.id.btn_toModifypass:
                Intent modifyIntent = new Intent(this, ModifyPasswordActivity.class);
                startActivity(modifyIntent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch requires both the matching request code and RESULT_OK, so a cancelled pick
        // or crop leaves the screen unchanged.
        if (requestCode == CODE_REQUEST_ALBUM && resultCode == Activity.RESULT_OK) {
            if (data != null) {
               String path =  data.getStringExtra(HEAD_PORTRAIT);
               if (!TextUtils.isEmpty(path)) {
                   LogManager.d(TAG, " path : " + path);
                   // An empty path logs an error and stops the chain before the cropper opens.
                   start2CropperActivity(path);
               } else {
                   LogManager.e(TAG, " the path is not valid. ");
               }
            }
        } else if (requestCode == CODE_REQUEST_CROPPER && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String path = data.getStringExtra("data");
                if (!TextUtils.isEmpty(path)) {
                    mUserIcon.setImageBitmap(Utils.decodeBitmap(path, mUserIcon));
                }

                // Forwarded even when the path is empty, so the caller hears of every successful
                // crop result.
                setResult(Activity.RESULT_OK, data);
            }

        } else if (requestCode == CODE_REQUEST_NICKNAME && resultCode == Activity.RESULT_OK) {
            LogManager.d(TAG, " nickname ");
            if (data != null) {
                String nickname = data.getStringExtra("nickname");
                LogManager.d(TAG, " nickname " + nickname);
                if (!TextUtils.isEmpty(nickname)) {
                    mNicknameTv.setText(nickname);
                }

                // Forwarded the same way as in the crop branch, with data carrying the nickname
                // extra.
                setResult(Activity.RESULT_OK, data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so this load from the stored row follows any
        // cropped bitmap set there.
        String imageUrl = getUserEntity().headshoturl;
        Utils.displayImage(imageUrl, mUserIcon);
    }
}
