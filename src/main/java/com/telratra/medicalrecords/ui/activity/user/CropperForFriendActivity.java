/*
 * Crops an image passed in the intent's "data" extra and uploads it as the headshot of a family
 * member rather than of the logged-in user. The member comes from the static
 * FriendInfoActivity.riid and FriendInfoActivity.family, which must be set before this screen
 * starts: riid goes into the upload form, and family is replaced by the member parsed from the
 * reply. The crop button saves the bitmap to a file, starts the multipart upload and returns the
 * local path as the activity result. onResponse keeps the old row id, stores the new member,
 * notifies observers and closes the screen.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.gallery.util.ImageLoader;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.FileUtil;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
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
 * 图像裁剪
 */
public class CropperForFriendActivity extends BaseActivity implements HttpHelper.HttpCallback {
    private static final String TAG = "CropperForFriendActivity";
    //上传家人头像
    private static final String REQUEST_URL = RequestUrls.URL_UPLOADRELATIVEHEADSHOT;
    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
    /**
     * Both aspect ratio fields start at 10 and are carried across recreation only by the save and
     * restore callbacks.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
    private static final int ROTATE_NINETY_DEGREES = 90;
    private static final int ON_TOUCH = 0;
    String mImagePath;
    Bitmap croppedImage;
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

    /**
     * Instance state save operation. NB make sure to save all settings for
     * saving the image etc.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(ASPECT_RATIO_X, mAspectRatioX);
        savedInstanceState.putInt(ASPECT_RATIO_Y, mAspectRatioY);
    }

    /**
     * Instance state restore operation. NB make sure to restore all settings
     * for saving the image etc.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onSaveInstanceState always writes both keys, so getInt's fallback of 0 is not used on a
        // normal restore.
        mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
        mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
    }

    /**
     * Initialize the activity.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropper);
        /**
         * Bind the click listeners etc.
         */
        Utils.goBack(this);

        // Null when the intent has no "data" extra; the check at the end of onCreate handles that.
        mImagePath = getImagePath();
        LogManager.d(TAG, " image path : " + mImagePath);

        final CropImageView cropImageView = (CropImageView) findViewById(R.id.CropImageView);

        cropImageView.setGuidelines(ON_TOUCH);
        final ImageView moduleView = (ImageView) findViewById(R.id.image_view);
        Button cropButton = (Button) findViewById(R.id.Button_crop);

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crops the bitmap that was set at the end of onCreate and keeps it in
                // croppedImage.
                croppedImage = cropImageView.getCroppedImage();
                LogManager.d("SamplemainActivity", " cropped image size : " + croppedImage.getByteCount());
                String path = FileUtil.saveBitmap(croppedImage);
                LogManager.d("SamplemainActivity", " path : " + path);
                // An empty or null path from FileUtil.saveBitmap skips both the upload and the
                // result.
                if (!TextUtils.isEmpty(path)) {
                    // do something after crop
                    uploadHeadShotCut(new File(path));
                    // The local path goes back as RESULT_OK whatever the upload's outcome; the
                    // screen closes only on a successful reply.
                    setResult(path);
                }
            }
        });
        // On an empty path only a toast is shown; the crop button stays enabled here.
        if (TextUtils.isEmpty(mImagePath)) {
            // 给提示
            showToast(this, " set the valid path ", true);
        } else {
            // start loading
            cropImageView.setImageBitmap(decodeBitmap(mImagePath, moduleView));
        }

    }

    /**
     * get the image path
     */
    private String getImagePath() {
        // "data" is the key for both the incoming path and, in setResult, the outgoing one.
        return getIntent().getStringExtra("data");
    }

    private Bitmap decodeBitmap(String imagePath, ImageView imageview) {
        return ImageLoader.decodeBitmap(imagePath, imageview, true);
    }

    private void setResult(String data) {
        Intent intent = new Intent();
        intent.putExtra("data", data);
        setResult(RESULT_OK, intent);
    }

    //上传家人头像
    private void uploadHeadShotCut(File file) {
        showLoadingDialog(this);
        // 需要获取跟用户相关的uid
        try {
            // The loading dialog shown above is dismissed in onResponse and onFailure.
            HttpHelper.postMultipart(REQUEST_URL, buildParam(), file, this);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 上传头像,uid请求方式，暂时存用户资料
     */
    private String getUid() {
        // Reads the uid of the user row that UserEntityDbHelper.selectLoginUser reports as logged
        // in.
        return getUserEntity().getUid();
    }

    private UserEntity getUserEntity() {
        return UserEntityDbHelper.selectLoginUser(this);
    }

    private boolean isSuccessful(String result) throws IOException {
        return JsonParseUtil.parseIsSuccessful(result);
    }

    /**
     * 更新本地的头像信息
     *
     * @param path
     */
    private void updateLocalShotcut(String path) {
        // Writes the given path into the shared FriendInfoActivity.family object and persists that
        // object through FamilyDbHelper.
        FriendInfoActivity.family.headshoturl = (path);
        FamilyDbHelper.update(this, FriendInfoActivity.family);
    }

    private void saveData(String result) {
        JSONObject jsonObject = JsonParseUtil.parse2Json(result);
        LogManager.d(TAG, "上传亲友头像返回=" + jsonObject);
        // optString gives an empty string when "data" is missing, and that value then becomes the
        // member's headshot URL.
        String dataString = jsonObject.optString("data");
        FriendInfoActivity.family.headshoturl = (dataString);

        FamilyDbHelper.update(this, FriendInfoActivity.family);
    }


    private HashMap buildParam() {

        // The account's uid and token (sent as "ticket") go with the file, plus riid taken from
        // FriendInfoActivity.
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);
        String uid = userEntity.getUid();
        String ticket = userEntity.getToken();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("uid", uid);
        param.put("ticket", ticket);
        param.put("riid", FriendInfoActivity.riid);
        return param;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        LogManager.d(TAG, " onFailure : " + request.toString());
        // A failed request shows a network toast and dismisses the dialog; the saved crop file
        // stays on disk and no row is changed.
        showToast(this, "请检查网络", true);
        dismissLoadingDialog();
    }

    @Override
    public void onResponse(Response response) throws IOException {
        dismissLoadingDialog();
        LogManager.d(TAG, " onResponse : " + response.toString());
        // The body is read once and kept for both parsing and the error branch.
        String resultData = response.body().string();
        LogManager.d(TAG, "上传亲友头像返回实体为＝" + resultData);

        try {
            JSONObject json = new JSONObject(resultData);
            // Success depends only on the JSON "status" being "0", not on the HTTP code; a missing
            // "status" throws JSONException and only a trace is printed.
            if (json.getString("status").equals("0")) {
                JSONObject dataObject = json.optJSONObject("data");
                // 解析
                Family newFamily = JsonParseUtil.parseJsonObject2Family(dataObject);

                // 获取主键ID
                newFamily.id= FriendInfoActivity.family.id;
                // The shared static now holds the parsed member, so later reads of
                // FriendInfoActivity.family get the server's data rather than the old object.
                FriendInfoActivity.family=newFamily;

                FamilyDbHelper.update(this, FriendInfoActivity.family);
                // The observer notification is posted through mHandler and carries true and the
                // new family object.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ObserversManager.getInstance().notifyOnAddFriendListenerChanged(true, FriendInfoActivity.family);
                    }
                });
                finish();
            } else {
                showRedToast(this, json.getString("msg"));
                if (JsonParseUtil.parseIsLoginByOtherDevices(resultData)) {
                    // When the body reports a login from another device, the state is updated with
                    // 1 and start2LoginRegister is called.
                    updateState(1);
                    start2LoginRegister(this);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
