/*
 * Keeps the app's limit value in default shared preferences under "app_limit" and mirrors it into
 * AppConfig.m_IsAppLimited. updateAppTypeLimit reads the stored value when one is present.
 * Otherwise getLimitByAppType fetches it from the server on a new thread, saves it and sets the
 * flag in the response callback. An absent value reads as -1 and means a fetch is needed; 0 means
 * not limited, and any other number means limited.
 */
package com.telratra.medicalrecords.common.helper;

import android.preference.PreferenceManager;

import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.MyApplication;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * App 版本限制
 *
 */
public class AppTypeHelper {

    /**
     * Request field, always sent with the value 1 together with request code 11017.
     */
    public static final String NAME_APP_TYPE = "AppType";
    /**
     * The response is read along the path data.ListAppConfig[0].ConfigValue.
     */
    public static final String  KEY_APP_CONFIG = "ListAppConfig";
    public static final String KEY_APP_CONFIG_LIMIT_VALUE = "ConfigValue";
    public static final String CODE_APP_TYPE = "11017";
    private static final String TAG = "AppTypeHelper";
    private static final String REQUEST_URL = AppConfig.REQUESTURL;

    public static void updateAppTypeLimit()
    {
        try
        {
            // When nothing is stored, the fetch starts and this returns at once, so m_IsAppLimited
            // keeps its prior value until the answer arrives.
            if(isNeedUpte())
            {
                getLimitByAppType(1);
            }
            else
            {
                AppConfig.m_IsAppLimited = isLimit();
            }
        }
        catch (IllegalStateException e)
        {
            // isLimit throws IllegalStateException when nothing is stored; that exception is
            // caught here and only printed.
            e.printStackTrace();
        }
    }
    public static void getLimitByAppType(int apptype)
    {
        LogManager.d(TAG,"getLimitByAppType : ");
        final JSONObject params = new JSONObject();
        try {
            params.put(NAME_APP_TYPE, 1);
            LogManager.i(TAG, "type=" + CODE_APP_TYPE + params.toString());
            // Runs the post off the caller's thread. Errors are only logged and leave app_limit
            // unset, so the next updateAppTypeLimit tries again.
            new Thread() {
                @Override
                public void run() {
                    try {
                        HttpHelper.postSync(REQUEST_URL, null, CODE_APP_TYPE, params, new HttpHelper.HttpCallback() {
                            @Override
                            public void onFailure(Request request, IOException e) {
                                LogManager.e(TAG, "getLimitByAppType failure", e);
                            }

                            @Override
                            public void onResponse(Response response) throws IOException {
                                try {
                                    // A missing key or an empty ListAppConfig array throws
                                    // JSONException, which is logged below, and nothing is saved.
                                    JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
                                    saveData(data.getJSONArray(KEY_APP_CONFIG).getJSONObject(0).getInt(KEY_APP_CONFIG_LIMIT_VALUE));
                                    // saveData runs first, so isLimit finds a stored value and
                                    // reads it back instead of throwing.
                                    AppConfig.m_IsAppLimited = isLimit();
                                } catch (JSONException e) {
                                    LogManager.e(TAG, "getLimitByAppType bad answer", e);
                                }
                            }
                        });
                    } catch (IOException e) {
                        LogManager.e(TAG, "getLimitByAppType failure", e);
                    }
                }
            }.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static boolean isLimit()
    {
        if(isNeedUpte())
        {
            // Callers must first make sure a value is stored, as updateAppTypeLimit does through
            // isNeedUpte.
            throw  new IllegalStateException("It is not save in local, it need to update.");
        }
        else
        {
            int v = PreferenceManager.getDefaultSharedPreferences(MyApplication.getM_Context()).getInt("app_limit",0);
            // The default 0 is not reached here, since a value is known to be stored; for example
            // a stored 2 gives true and a stored 0 gives false.
            return v == 0? false : true;
        }
    }

    public static boolean isNeedUpte()
    {
        int v = PreferenceManager.getDefaultSharedPreferences(MyApplication.getM_Context()).getInt("app_limit",-1);
        return v == -1;
    }

    private static void saveData(int value)
    {
        // commit writes before returning, so isLimit right after this call sees the new value.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getM_Context()).edit().putInt("app_limit",value).commit();
    }
}
