/*
 * Lets the user crop an image whose path arrives in the launching intent's "data" extra, then
 * uploads the crop as the logged-in user's headshot. onCreate decodes the image into the crop view
 * and wires the crop button. A click saves the bitmap to a file, starts a multipart upload whose
 * reply comes back through onResponse or onFailure, writes the local file path into the stored
 * user row, and sets the activity result to that path. A successful reply replaces the stored
 * headshot URL with the server's "data" value and closes the screen.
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
import com.telratra.medicalrecords.common.utils.FileUtil;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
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
public class CropperActivity extends BaseActivity implements HttpHelper.HttpCallback {
    private static final String TAG = "CropperActivity";
    private static final String REQUEST_URL = RequestUrls.URL_UPLOAD_HEAD_SHOTCUT;
    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
    /**
     * Both aspect ratio fields start at 10 and are carried across recreation only by the save and
     * restore callbacks below.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
    private static final int ROTATE_NINETY_DEGREES = 90;
    private static final int ON_TOUCH = 0;
    String mImagePath;
    /**
     * Holds the bitmap from the latest crop click; each click replaces it.
     */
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
        // getInt falls back to 0 for an absent key, but onSaveInstanceState always writes both
        // keys, so a restore gets the saved values.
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

        // Null when the intent has no "data" extra; the empty-path branch at the end of onCreate
        // handles that.
        mImagePath = getImagePath();
        LogManager.d(TAG, " image path : " + mImagePath);

        final CropImageView cropImageView = (CropImageView) findViewById(R.id.CropImageView);

        // ON_TOUCH (0) is handed to the cropper's guideline setting.
        cropImageView.setGuidelines(ON_TOUCH);
        final ImageView modulView = (ImageView) findViewById(R.id.image_view);
        Button cropButton = (Button) findViewById(R.id.Button_crop);

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crops the bitmap that was set at the end of onCreate.
                croppedImage = cropImageView.getCroppedImage();
                LogManager.d("SamplemainActivity", " cropped image size : " + croppedImage.getByteCount());
                // An empty or null path from FileUtil.saveBitmap skips the upload, the local
                // update and the result.
                String path = FileUtil.saveBitmap(croppedImage);
                LogManager.d("SamplemainActivity", " path : " + path);
                if (!TextUtils.isEmpty(path)) {
                    // do something after crop
                    uploadHeadShotCut(new File(path));
                    // The stored user points at the local file even when the upload fails; a
                    // successful reply later overwrites this value in saveData.
                    updateLocalShotcut(path);
                    // The caller gets the local path as RESULT_OK whatever the upload's outcome;
                    // the screen itself closes only on a successful reply.
                    setResult(path);
                }
            }
        });
        // With no path, a toast is shown and the crop view gets no bitmap, so the crop button is
        // disabled.
        if (TextUtils.isEmpty(mImagePath)) {
            // 给提示
            showToast(this, " set the valid path ", true);
            cropButton.setEnabled(false);
        } else {
            // start loading
            cropImageView.setImageBitmap(decodeBitmap(mImagePath, modulView));
        }

    }

    /**
     * get the image path
     */
    private String getImagePath() {
        // The same "data" key carries the incoming path and, in setResult, the outgoing one.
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

    //上传个人头像
    private void uploadHeadShotCut(File file) {
        // The loading dialog is dismissed in onResponse and onFailure.
        showLoadingDialog(this);
        // 需要获取跟用户相关的uid
        try {
            HttpHelper.postMultipart(REQUEST_URL, buildParam(), file, this);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 上传头像,uid请求方式，暂时存用户资料
     */
    private String getUid() {
        // Returns the uid of the user row that UserEntityDbHelper.selectLoginUser reports as
        // logged in.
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
        UserEntity userEntity = getUserEntity();
        userEntity.headshoturl = path;
        // Names headshoturl as the column to update for the stored user.
        UserEntityDbHelper.update(this, userEntity, "headshoturl");

    }

    private void saveData(String result) {
        UserEntity userEntity = getUserEntity();
        JSONObject jsonObject = JsonParseUtil.parse2Json(result);
        LogManager.d(TAG, "上传个人头像返回=" + jsonObject);
        // optString gives an empty string when "data" is missing, and that value is then stored as
        // the headshot URL.
        String dataString = jsonObject.optString("data");
        userEntity.headshoturl = dataString;

        UserEntityDbHelper.update(this, userEntity, "headshoturl");
    }


    private HashMap buildParam() {

        // The form fields sent with the file are the logged-in user's uid and token, the token
        // under the key "ticket".
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);
        String uid = userEntity.getUid();
        String ticket = userEntity.getToken();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("uid", uid);
        param.put("ticket", ticket);
        return param;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        LogManager.d(TAG, " onFailure : " + request.toString());
        // A network failure shows a toast and dismisses the dialog; the saved crop file and the
        // local headshot path written on click remain.
        showToast(this, "请检查网络", true);
        dismissLoadingDialog();
    }

    @Override
    public void onResponse(Response response) throws IOException {
        dismissLoadingDialog();
        // The body can be read only once, so it is kept for both the success check and the error
        // branch.
        String resultData = response.body().string();
        LogManager.d(TAG, "上传个人头像返回实体为＝" + resultData);

        try {
            // Parsing before the check sends a non-JSON body to the JSONException catch, where
            // only a trace is printed; the dialog was already dismissed above.
            JSONObject json = new JSONObject(resultData);
            // Success needs both an HTTP 2xx code and JsonParseUtil's success flag in the body;
            // e.g. a 200 whose body is not flagged successful takes the error branch and shows its
            // "msg".
            if (response.isSuccessful() && isSuccessful(resultData)) {
                saveData(resultData);
                finish();
            } else {
                showRedToast(this, json.getString("msg"));
                // When the body reports a login from another device, the state is updated with 1
                // and start2LoginRegister is called.
                if (JsonParseUtil.parseIsLoginByOtherDevices(resultData)) {
                    updateState(1);
                    start2LoginRegister(this);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
