/*
 * Lets the user crop and rotate a relative's headshot, then uploads the cropped image. The image
 * path arrives in the intent extra "data". It is decoded through AbFileUtil and handed to a
 * CropImage that drives the CropImageView. Confirming the crop saves it locally, returns the saved
 * path as the result and posts a multipart upload with this activity as the callback. On success,
 * the server's record replaces the static FriendInfoActivity.family, keeping the local id, and is
 * written to the database. Observers are then notified, and the change is mirrored to the login
 * user when isregbyself is 1. FriendInfoActivity.family and FriendInfoActivity.riid must be set
 * before this screen opens.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ab.view.cropimage.CropImage;
import com.ab.view.cropimage.CropImageView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.AbFileUtil;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 裁剪亲友头像并上传
 */
public class CropImageForFriendActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback {
    private static final String TAG = "CropImageForFriendActiv";


    /**
     * Replaced in init() by the intent extra, so the initial text is never used as a file path.
     */
    private String mPath = "CropImageForFriendActivity";

    //图片的缩放方式
    public static final int SCALEIMG = 0X001;


    /**
     * Filled from the default display's metrics by getWindowWH() during init().
     */
    public int screenWidth = 0;
    public int screenHeight = 0;

    private CropImageView mImageView;
    private Button mSave;
    private Button mCancel;
    private Button rotateLeft;
    private Button rotateRight;
    private Bitmap mBitmap;

    /**
     * Created in resetImageView() only once a bitmap has loaded. All the crop and rotate buttons
     * go through this object.
     */
    private CropImage mCrop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);

        init();
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (mBitmap != null) {
            mBitmap = null;
        }
    }

    private void init() {
        getWindowWH();
        // If the extra is missing, mPath is null and new File(null) throws a NullPointerException.
        // The catch below then shows the not-found toast and finishes.
        mPath = getIntent().getStringExtra("data");
        Log.d(TAG, "将要进行裁剪的图片的路径是 = " + mPath);
        mImageView = (CropImageView) findViewById(R.id.crop_image);
        mSave = (Button) findViewById(R.id.okBtn);
        mCancel = (Button) findViewById(R.id.cancelBtn);
        rotateLeft = (Button) findViewById(R.id.rotateLeft);
        rotateRight = (Button) findViewById(R.id.rotateRight);
        mSave.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        rotateLeft.setOnClickListener(this);
        rotateRight.setOnClickListener(this);


        File mFile = new File(mPath);
        try {
            //从指定的sd卡中获取图片
            mBitmap = AbFileUtil.getBitmapFromSD(mFile, 1, 500, 500);
            if (mBitmap == null) {
                Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
                this.finish();
            } else {
                resetImageView(mBitmap);
            }
        } catch (Exception e) {
            Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
            this.finish();
        }

    }

    /**
     * 获取屏幕默认显示的大小
     */
    private void getWindowWH() {
        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕分辨
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * The view is cleared and given the new bitmap before a fresh CropImage is bound to it and the
     * handler, so any earlier crop state is dropped.
     */
    private void resetImageView(Bitmap bitmap) {
        mImageView.clear();
        mImageView.setImageBitmap(bitmap);
        mImageView.setImageBitmapResetBase(bitmap, true);
        mCrop = new CropImage(this, mImageView, mHandler);
        mCrop.crop(bitmap);
    }


    /**
     * Created on the main thread during construction. onResponse posts its UI work here, and
     * CropImage is given it too. SCALEIMG messages are accepted but do nothing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCALEIMG:
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rotateLeft:
                // A 270-degree turn is the same as rotating 90 degrees to the left.
                mCrop.startRotate(270.0f);
                break;

            case R.id.cancelBtn:
                finish();
                break;
            case R.id.okBtn:


                // The crop is saved locally first, so the same file path can both be uploaded and
                // returned to the caller.
                Bitmap bitmap = mCrop.cropAndSave();
                String path = mCrop.saveToLocal(bitmap);

                Log.i(TAG, "裁剪后图片的路径是 = " + path);

                uploadHeadShotCut(new File(path));
                // The result is set right away, but the activity only finishes when the upload
                // succeeds. Cancel finishes without setting a result, so the caller receives
                // RESULT_CANCELED.
                setResult(path);
                break;
            case R.id.rotateRight:
                mCrop.startRotate(90.0f);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the path under "data", the same key this activity reads its input from.
     */
    private void setResult(String path) {
        Intent intent = new Intent();
        intent.putExtra("data", path);
        setResult(RESULT_OK, intent);
    }


    /**
     * 上传切割后的图片
     *
     * @param file
     */
    private void uploadHeadShotCut(File file) {
        // The loading dialog is dismissed in both onFailure and onResponse.
        showLoadingDialog(this);
        try {
            HttpHelper.postMultipart(RequestUrls.URL_UPLOADRELATIVEHEADSHOT, buildParam(), file, this);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * 获取本地登录用户实体
     */
    private UserEntity getUserEntity() {
        return UserEntityDbHelper.selectLoginUser(this);
    }

    /**
     * 返回结果是否是正确的
     */
    private boolean isSuccessful(String json) throws IOException {
        // Delegates to JsonParseUtil.parseIsSuccessful on the raw response text.
        return JsonParseUtil.parseIsSuccessful(json);
    }

    /**
     * 更新本地亲友头像
     */
    private void updateLocalShotcut(String localPath) {
        // Points the shared relative at a local file path and saves that record.
        FriendInfoActivity.family.headshoturl = localPath;
        FamilyDbHelper.update(this, FriendInfoActivity.family);
    }

    /**
     * 从服务器返回的信息进行分类，并保存到数据库中
     *
     * @param responseBody
     */
    private void saveData(String responseBody) {
        //数据的保存
        JSONObject data = JsonParseUtil.parse2Json(responseBody);
        // Reads "data" as a plain URL string, unlike onResponse, which reads "data" as a full
        // relative object.
        LogManager.d(TAG, "上传亲友头像返回=" + data);
        String url = data.optString("data");
        FriendInfoActivity.family.headshoturl = url;
        //更新亲友的头像到数据路中
        FamilyDbHelper.update(this, FriendInfoActivity.family);
    }

    /**
     * 创建参数
     *
     * @return
     */
    private HashMap buildParam() {
        // Sends the login user's uid, its token under the name "ticket", and the riid of the
        // relative being edited.
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);

        String uid = userEntity.getUid();
        String ticket = userEntity.getToken();
        HashMap<String, String> param = new HashMap();
        param.put("uid", uid);
        param.put("ticket", ticket);
        param.put("riid", FriendInfoActivity.riid);
        return param;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        LogManager.d(TAG, " onFailure : " + request.toString());
        showToast(this, "请检查网络", true);
        dismissLoadingDialog();

    }

    @Override
    public void onResponse(Response response) throws IOException {
        dismissLoadingDialog();
        LogManager.d(TAG, " onResponse : " + response.toString());
        // The dialog is dismissed before the body is read, so it closes even if parsing fails.
        final String responseBody = response.body().string();
        LogManager.d(TAG, "上传亲友头像返回实体为＝" + responseBody);
        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            // Status "0" means success; anything else shows the server's "msg".
            if (jsonObject.getString("status").equals("0")) {
                //数据的保存
                JSONObject data = jsonObject.optJSONObject("data");
                final Family newFamily = JsonParseUtil.parseJsonObject2Family(data);

                // The parsed server record takes the local id of the relative it replaces, and
                // then becomes the shared FriendInfoActivity.family that is saved.
                newFamily.id = FriendInfoActivity.family.id;
                FriendInfoActivity.family = newFamily;
                //更新亲友的头像到数据路中
                FamilyDbHelper.update(this, FriendInfoActivity.family);
                //更新最上面的用户信息
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, FriendInfoActivity.family);
                        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(CropImageForFriendActivity.this);

                        // When isregbyself is 1, only the headshoturl column of the login user is
                        // rewritten, using the relative's new value.
                        if (FriendInfoActivity.family.isregbyself == 1) {
                            userEntity.headshoturl = FriendInfoActivity.family.headshoturl;
                            UserEntityDbHelper.update(CropImageForFriendActivity.this, userEntity, "headshoturl");
                        }
                    }
                });
                finish(); //关闭当前界面
            } else {
                showRedToast(this, jsonObject.getString("msg"));
                // If the server reports the account was logged in on another device, the state is
                // set to 1 and the user is sent to login/register.
                if (JsonParseUtil.parseIsLoginByOtherDevices(responseBody)) {
                    updateState(1);
                    start2LoginRegister(this);
                }
            }
        } catch (JSONException e) {
            // A malformed response is only printed; the screen stays open with the result already
            // set.
            e.printStackTrace();
        }
    }
}
