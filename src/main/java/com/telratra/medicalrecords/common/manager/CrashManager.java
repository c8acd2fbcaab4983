/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps the previous
 * handler. On a crash it shows a toast on a fresh looper thread, appends the error to a log file
 * through LogManager, waits three seconds and kills the process. init also checks external storage
 * for an exit-error log file. When that file exists, a background thread posts a log record to the
 * server with HttpHelper.postSync. init must run first, because both crash handling and upload use
 * the stored Context.
 */
package com.telratra.medicalrecords.common.manager;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.common.constance.Constant;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class CrashManager implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";
    /**
     * Eagerly created singleton, so getInstance never returns null.
     */
    private static CrashManager INSTANCE = new CrashManager();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;


    private CrashManager() {
    }

    public static CrashManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        // The previous handler is saved before being replaced, so there is still something to
        // delegate to when handleException declines.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        uploadError();
    }

    /**
     * handleException returns false only for a null throwable. Otherwise, or when there is no
     * saved default handler, the else branch kills the process.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 自定义的处理
        if (!handleException(ex) && mDefaultHandler != null) {

            // 如果没有自定义的处理, mDefaultHandler处理

            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The 3000 ms pause leaves time for the toast thread to show its message before
                // the process is killed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }

            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        // A Toast needs a thread with a Looper, and the crashing thread may have none. This thread
        // therefore prepares its own Looper, and Looper.loop blocks it until the process dies.
        new Thread() {

            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(mContext, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        // 收集设备参数信息
        LogManager.saveErrInfo2File(ex);
        return true;
    }

    /**
     * Writes the given throwable to the error log, then ends the process.
     */
    class Mythread extends Thread {
        public Mythread(Throwable ex) {
            e = ex;
        }

        private Throwable e;

        @Override
        public void run() {
            LogManager.saveErrInfo2File(e);

            System.exit(1);
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    /**
     * Uploading runs on its own thread because postSync is synchronous, and Android rejects
     * network calls on the main thread.
     */
    private void uploadError() {
        File file = Environment.getExternalStorageDirectory();
        File errorExitLogFile = new File(file.getPath() + Constant.SD_LOG_EXIT_ERROR_PATH);
        if (errorExitLogFile.exists()) {
            uploadThread uload = new uploadThread();
            uload.start();
        }

    }

    /**
     * Sends a short record when the exit-error log file exists under external storage. UserFlag is
     * the logged-in user's uid, or the fixed value 23 when nobody is logged in. For example, mType
     * 0 with no user yields {LogType:0,UserFlag:23,MobileType:1}.
     */
    public void uploadErrLog(int mType, boolean isSerious) {
        String infoPath = Constant.SD_LOG_INFO_PATH;
        if (isSerious) {
            String exitErrorPath = Constant.SD_LOG_EXIT_ERROR_PATH;
        }
        File file = Environment.getExternalStorageDirectory();
        File logFile;
        String filename = file.getPath() + Constant.SD_LOG_EXIT_ERROR_PATH;
        logFile = new File(filename);

        if (logFile != null && logFile.isFile() && logFile.exists()) {

            System.out.println("==================================================");
            String description = "";
            // Depends on mContext, which is set by init.
            UserEntity loginUser = UserEntityDbHelper.selectLoginUser(mContext);

            try {

                if (loginUser != null) {
                    description = "{LogType:" + mType + ",UserFlag:" + loginUser.getUid() + ",MobileType:1}";
                } else {
                    description = "{LogType:" + mType + ",UserFlag:" + 23 + ",MobileType:1}";

                }

                HashMap<String, Object> body = new HashMap<String, Object>();
                body.put("code","16001");

                JSONObject jsonObject = new JSONObject(description);
                    body.put("json",jsonObject);
                // Request code "16001" is sent with the parsed description. The callback only logs
                // the failure or the response body. Exceptions from JSON parsing or the call fall
                // to the catch below.
                HttpHelper.postSync(AppConfig.REQUESTURL, null, (String) body.get("code"), jsonObject, new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        LogManager.e("CrashManager", "uploadErrLog上传log失败", e);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        LogManager.d("CrashManager", "uploadErrLog : " + response.body().string());
                    }
                });
            } catch (Exception e) {
                LogManager.e("CrashManager", "uploadErrLog上传log异常", e);
            }
        }
    }

    /**
     * Calls uploadErrLog(0, true) off the thread that ran init.
     */
    private class uploadThread extends Thread {


        @Override
        public void run() {
            uploadErrLog(0, true);
        }

    }
}
