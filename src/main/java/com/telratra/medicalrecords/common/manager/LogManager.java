/*
 * Static logging facade that forwards to android.util.Log only while logging is switched on.
 * logInit must be called first to set the flag, the context and the log directory. When logging is
 * off, the three-argument e writes the throwable to an error file instead of the console. That
 * file holds device and package details, a timestamp, the logged-in user and the stack traces.
 * Files are appended to in the directory given to logInit.
 */
package com.telratra.medicalrecords.common.manager;

import android.content.Context;
import android.util.Log;

import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogManager {

    /**
     * Stays false until logInit runs, so messages logged earlier are dropped.
     */
    private static boolean mIsOpen;
    private static Context mContext;
    private static String mPath;

    public static void logInit(boolean pIsOpen, Context pContext, String pPath) {
        mIsOpen = pIsOpen;
        mContext = pContext;
        mPath = pPath;
    }


    public static void d(String detail) {
        d("YB", detail);
    }

    public static void d(String tag, String detail) {
        if (mIsOpen) {
            Log.d(tag, detail);
        }
    }

    public static void v(String detail) {
        v("YB", detail);
    }

    public static void v(String tag, String detail) {
        if (mIsOpen) {
            Log.v(tag, detail);
        }
    }

    public static void i(String detail) {
        // Info messages are routed to v, so they appear at verbose level.
        v("YB", detail);
    }

    public static void i(String tag, String detail) {
        if (mIsOpen) {
            Log.v(tag, detail);
        }
    }

    public static void e(String detail) {
        e("YB", detail);
    }

    public static void e(String tag, String detail) {
        if (mIsOpen) {
            Log.e(tag, detail);
        }
    }

    /**
     * ex must be non-null in both branches, since each one dereferences it.
     */
    public static void e(String tag, String detail, Throwable ex) {
        if (mIsOpen) {
            ex.printStackTrace();
            Log.e(tag, detail);
        } else {
            saveErrInfo2File(ex);
        }
    }


    /**
     * Appends text to "yiban_debug_info_trace.log" in mPath. Returns that file name, or null if
     * opening or writing fails.
     */
    public String saveInfo2File(String detailsInfo) {

        StringBuffer sb = new StringBuffer();

        sb.append(detailsInfo);

        String fileName = null;
        try {
            fileName = "yiban_debug_info_trace.log";
            new File(mPath, fileName);

            // The true flag opens the file in append mode, so each call adds to the end of the
            // file.
            FileOutputStream fos = new FileOutputStream(mPath + "/" + fileName, true);

            fos.write(sb.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            fileName = null;
        }
        return fileName;
    }


    public static String saveErrInfo2File(Throwable ex) {

        StringBuffer sb = new StringBuffer();
        // Device info and package info are merged and written as key=value lines. Their order
        // follows HashMap iteration.
        HashMap<String, String> deviceInfoMap = DeviceManager.getDeviceInfo();
        deviceInfoMap.putAll(DeviceManager.getPackageInfo(mContext));
        for (Map.Entry<String, String> entry : deviceInfoMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        sb.append("/****************************/\n");
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);

        // After the main trace, each cause in the chain is printed in turn until getCause returns
        // null.
        Throwable cause = ex.getCause();
        while (cause != null) {

            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();

        // Every field of the time is separated by a dash, in yyyy-MM-dd-HH-mm-ss order.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String time = formatter.format(new Date());
        sb.append("时间：" + time + "\n");

        // The user line is written only when a logged-in user is found through mContext.
        UserEntity loginUser = UserEntityDbHelper.selectLoginUser(mContext);
        if (loginUser != null) {
            sb.append("用户信息：" + loginUser.toString() + "\n");
        }
        sb.append(result);

        String fileName = null;
        try {
            fileName = "yiban_serious_err_info_trace.log";

            // Appends to the serious-error file, encoding with the default charset.
            FileOutputStream fos = new FileOutputStream(mPath + "/" + fileName, true);

            fos.write(sb.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            // Not the three-argument e: with logging off it would call this method again.
            e("LogManager", "an error occured while writing file... " + e);
            // A null return tells the caller the write failed.
            fileName = null;
        }
        return fileName;
    }

}
