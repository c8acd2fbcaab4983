/*
 * Static helpers shared by screens: back-button wiring, blank-text, regex and identity-number
 * checks, toasts, screen metrics, dp conversion and avatar image loading. isEmpty treats
 * whitespace-only text as empty, and JsonParseUtil uses it to default fields. isApkFirstStart
 * writes to the default SharedPreferences on its first call, so every later call returns false.
 */
package com.telratra.medicalrecords.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telratra.gallery.util.ImageLoader;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.ui.view.HeadToast;

public final class Utils {
    private static final String TAG = "Utils";

    public static void goBack(final Activity activity) {
        // The activity's layout must hold a Button with id backBtn; a missing view gives null, and
        // another view type fails the cast.
        Button backBtn = (Button) activity.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // finish only requests teardown, so the focused view is still there for the
                // keyboard step that follows.
                activity.finish();
                //警告！隐藏软键盘 start
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // With no focused view there is no window token to hide the keyboard from, so the
                // step is skipped.
                if (activity.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                //end
            }
        });
    }

    public static boolean isEmpty(CharSequence str) {
        // Whitespace-only text also counts as empty: "  " gives true, where TextUtils.isEmpty
        // alone gives false.
        return TextUtils.isEmpty(str) || str.toString().trim().length() == 0;
    }


    public static boolean isApkFirstStart(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of true makes an absent key mean first launch, and the flag is set to false
        // at once so later calls return false.
        boolean firstStart = preferences.getBoolean("com.telratra", true);
        if (firstStart) {
            SharedPreferences.Editor ed = preferences.edit();
            ed.putBoolean("com.telratra", false);
            // commit writes synchronously, so the flag is saved before this method returns.
            ed.commit();
        }
        return firstStart;
    }

    /**
     * 校验字符串
     *
     * @param regex 正则表达式内容
     * @return 符合格式返回true, 否则返回false
     */
    public static boolean valid(String str, String regex) {
        // String.matches must cover the whole string, so "12" does not match "\\d"; a null string
        // or regex gives false.
        return str != null && regex != null && str.matches(regex);
    }

    /**
     * 身份证号校验：15位数字，或18位（前17位数字，末位为数字或X）且末位校验码正确。
     */
    public static boolean isValidIdCard(String idCard) {
        if (idCard == null) {
            return false;
        }
        // Fifteen digits pass with no checksum, because only the 18-character form has a check
        // character.
        if (idCard.matches("^\\d{15}$")) {
            return true;
        }
        if (!idCard.matches("^\\d{17}[\\dXx]$")) {
            return false;
        }
        // The weighted sum of the first 17 digits mod 11 picks the expected check character from
        // checkCodes: remainder 0 expects '1' and remainder 2 expects 'X'.
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        String checkCodes = "10X98765432";
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        // toUpperCase lets a lowercase x match the 'X' check code.
        return Character.toUpperCase(idCard.charAt(17)) == checkCodes.charAt(sum % 11);
    }

    /**
     * 显示toast
     */
    public static void toast(Context context, CharSequence str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示toast
     */
    public static void toast(final Context context, final Handler handler, final CharSequence str) {
        // Posting to the handler shows the message on the handler's thread, so background callers
        // can use it; this variant uses HeadToast, not the system Toast.
        handler.post(new Runnable() {
            @Override
            public void run() {
                HeadToast.showMsg(context, str.toString(), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * 获取屏幕的物理宽度
     *
     * @return 屏幕物理宽度（像素）
     */
    public static int getDeviceWidthInPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 获取屏幕物理高度
     *
     * @return 屏幕物理高度（像素）
     */
    public static int getDeviceHeightInPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 获取屏幕密度(density)
     *
     * @return 屏幕密度缩放比例
     */
    public static float getDeviceDpi(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * 功能描述：根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 5 dp at density 1.5 gives
        // 7.5 + 0.5 = 8 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static void displayImage(String url, ImageView iv) {
        LogManager.e(TAG, "displayImage");
        // An empty url and a failed load both show ic_personage. Images are cached in memory and
        // on disk, follow EXIF orientation and decode as RGB_565, which uses two bytes per pixel.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_personage).showImageOnFail(R.drawable.ic_personage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageloaderHelper.display(url, iv, options);
    }


    public static Bitmap decodeBitmap(String url, ImageView iv) {
        return ImageLoader.decodeBitmap(url, iv, true);
    }
}
