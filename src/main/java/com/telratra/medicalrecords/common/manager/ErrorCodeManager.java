/*
 * Loads an error-code table from the asset "errorCode.json" into a static list; callers then look
 * up entries by the "ReqResult" field of a server result. The asset must be an object whose
 * "errCode" array holds objects with errcode, errmsg, zh_CNMsg and style strings. init must run
 * before any lookup. With an empty table, handlError returns false and a lookup for any code
 * yields null.
 */
package com.telratra.medicalrecords.common.manager;

import android.content.Context;
import android.content.res.AssetManager;

import com.telratra.medicalrecords.ui.view.AlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeManager {

    private Context mContext;

    /**
     * One immutable row of the error-code table.
     */
    public static final class Error {
        public final String ERRCODE;        //错误码
        public final String ERRMSG;        //错误信息
        public final String ZH_MSG;
        public final String STYLE;

        public Error(String code, String msg, String zh_msg, String style) {
            this.ERRCODE = code;
            this.ERRMSG = msg;
            this.ZH_MSG = zh_msg;
            this.STYLE = style;
        }
    }

    /**
     * Shared by all instances and filled only by init. It is never cleared, so a repeated init
     * appends duplicates; lookup still takes the first match.
     */
    private static final List<Error> mList = new ArrayList<Error>();

    public static void init(Context pContext) {
        // If the asset cannot be read, str is "". The JSONObject constructor then throws
        // JSONException, which is logged, and the list stays unchanged.
        String str = readAssertResource(pContext, "errorCode.json");
        try {
            JSONArray jsonArray = new JSONObject(str).getJSONArray("errCode");
            for (int i = 0; i < jsonArray.length(); i++) {
                // A missing key makes getString throw, which ends the loop. Entries added before
                // that point are kept.
                JSONObject js = (JSONObject) jsonArray.opt(i);
                mList.add(new Error(js.getString("errcode"), js.getString("errmsg"), js.getString("zh_CNMsg"), js.getString("style")));
            }
        } catch (JSONException e) {
            LogManager.e("ErrorCodeManager", "init错误码初始化出错...", e);
        }
    }

    private static AlertDialog sAlert;
    private static ErrorCodeManager sInstance;

    /**
     * Created lazily on first call; synchronized so concurrent first calls share one instance.
     */
    public static synchronized ErrorCodeManager getInstance() {
        if (sInstance == null) {
            sInstance = new ErrorCodeManager();
        }
        return sInstance;
    }

    /**
     * Returns "" when the asset cannot be opened, so callers never receive null.
     */
    private static String readAssertResource(Context context, String strAssertFileName) {
        AssetManager assetManager = context.getAssets();
        String strResponse = "";
        try {
            InputStream ims = assetManager.open(strAssertFileName);
            strResponse = getStringFromInputStream(ims);
        } catch (IOException e) {
            LogManager.e("ErrorCodeManager", "readAssertResource读取assert文件内容出错...", e);
        }
        return strResponse;
    }

    private static String getStringFromInputStream(InputStream a_is) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // Bytes are decoded with the platform default charset.
            br = new BufferedReader(new InputStreamReader(a_is));
            // readLine drops line terminators, so lines are joined directly. For example, "{" and
            // "\"a\":1}" become "{\"a\":1}".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            LogManager.e("ErrorCodeManager", "getStringFromInput Stream数据流转string出错...", e);
        } finally {
            if (br != null) {
                try {
                    // Closing the reader also closes the asset stream passed in.
                    br.close();
                } catch (IOException e) {
                    LogManager.e("ErrorCodeManager", "getStringFromInput BufferedReader关闭出错...", e);
                }
            }
        }
        return sb.toString();

    }

    /**
     * Returns true when error codes are loaded and both the context and the result object are present.
     */
    public synchronized boolean handlError(Context context, JSONObject jsonObject) {
        // The context is stored before the checks, so it is updated even when the method returns
        // false.
        mContext = context;
        if (mList.size() == 0) {
            return false;
        }

        if (jsonObject == null) {
            return false;
        }

        if (mContext == null) {
            return false;
        }

        return true;
    }

    /**
     * 返回结果中, 获取错误对象
     *
     * @param jsonObject
     * @return Error
     */
    public Error getError(JSONObject jsonObject) {
        // This empty Error comes back for null input and for a missing "ReqResult" key.
        Error error = new Error("", "", "", "");
        if (jsonObject == null) {
            return error;
        }
        try {
            // getString turns a numeric ReqResult into text, so 0 is matched as "0". A code absent
            // from the table gives null, not the empty Error.
            error = getErrorByCode(jsonObject.getString("ReqResult"));
        } catch (JSONException e) {
            LogManager.e("ErrorCodeManager", "getError获取错误码对象出错...", e);
        }
        return error;
    }

    /**
     * Linear scan returning the first entry with an equal code, or null if none matches.
     */
    private Error getErrorByCode(String code) {
        Error error = null;
        for (Error e : mList) {
            if (e.ERRCODE.equals(code)) {
                error = e;
                break;
            }
        }
        return error;
    }

}
