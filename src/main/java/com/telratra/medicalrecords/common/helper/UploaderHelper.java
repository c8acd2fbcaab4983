/*
 * Uploads a queue of files one at a time as multipart posts and reports progress, success and
 * failure through ObserversManager. addToUploadQueue fills the lists, and uploadFile sends the
 * head of the pending list. Each onResponse or onFailure moves that path to the uploaded or failed
 * list, then posts a message that starts the next file. Progress is simulated on a background
 * HandlerThread: one percent every 200 ms up to 95, then 100 on success. removeItem and cancel can
 * drop files mid-run, and canceledCalls keeps callbacks of cancelled calls off the current file.
 */
package com.telratra.medicalrecords.common.helper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传文件
 */
public class UploaderHelper implements HttpHelper.HttpCallback {
    private static final String TAG = "UploaderHelper";


    /**
     * Every message runs on this thread's looper, so handleMessage steps never overlap one
     * another.
     */
    private HandlerThread handlerThread;
    private Handler handler;


    /**
     * Keeps the queued order; the positions reported to observers are indexes into this list.
     */
    private List<String> allUploadPath = new ArrayList<>();
    private List<String> unUploadPaths = new ArrayList<>(); // 待上传的
    private List<String> uploadedPath = new ArrayList<>();  // 已上传的
    private List<String> uploadErrorPaths = new ArrayList<>(); // 上传失败的
    /**
     * Paths dropped by removeItem; filterRemoveItem keeps them out of uploadErrorPaths.
     */
    private List<String> removePaths = new ArrayList<>();

    private int curUploadPercent;
    private String curUploadPath;    // 当前上传的文件路径
    private int curUploadItemPos;    // 当前上传文件的位置
    private int familyId;
    /**
     * Form fields from the last non-null uploadFile argument, reused for every later file; empty
     * until one is given.
     */
    private Map<String, String> params = new HashMap<>();

    private static final int WHAT_UPLOAD_PROGRESS = 100;
    private static final int WHAT_UPLOAD_PROGRESS_COMPLETE = 101;
    private static final int WHAT_UPLOAD_PROGRESS_UPLOAD_FILE = 102;

    private static final String KEY_DATA = "ListData";
    private static final String KEY = "Key";
    private static final String KEY_VALUE = "Value";
    private static final String URL_UPLOAD_FILE = RequestUrls.URL_UPLOAD_FILE;

    private Call call;
    private int canceledCalls; // 已取消、回调（失败或已到的应答）还没到的请求数

    /**
     * Enum singleton: the single constant is built on the first getInstance, and init starts the
     * handler thread at that moment.
     */
    private enum Instance {
        Instance;
        private UploaderHelper manager = null;

        Instance() {
            manager = new UploaderHelper();
            manager.init();
        }

        private UploaderHelper getUploaderHelper() {
            return manager;
        }
    }

    public static UploaderHelper getInstance() {
        return Instance.Instance.getUploaderHelper();
    }

    private void init() {
        LogManager.d(TAG,"init");
        handlerThread = new HandlerThread("UploaderHelper");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WHAT_UPLOAD_PROGRESS)
                {
                    // Dropping queued ticks first merges a chain newly started by uploadFile with
                    // any tick left over from the previous file, so only one chain runs.
                    removeMessages(WHAT_UPLOAD_PROGRESS);
                    curUploadPercent += 1;
                    // Starting from 0, the 95th tick comes after 300 ms plus 94 × 200 ms, about
                    // 19.1 s; at 95 no notice is sent and the chain stops.
                    if (curUploadPercent >= 95)
                    {
                        curUploadPercent = 95;
                    }
                    else
                    {
                        ObserversManager.getInstance().notifyOnUploading(curUploadPath,curUploadItemPos, curUploadPercent);
                        sendEmptyMessageDelayed(WHAT_UPLOAD_PROGRESS,200);
                    }
                }
                else if (msg.what == WHAT_UPLOAD_PROGRESS_COMPLETE)
                {
                    removeMessages(WHAT_UPLOAD_PROGRESS_COMPLETE);
                    ObserversManager.getInstance().notifyOnUploading(curUploadPath,curUploadItemPos, 100);
                    curUploadPercent = 0;
                    ObserversManager.getInstance().notifyOnMedicalDetailChangedListener(true);
                }
                else if (msg.what == WHAT_UPLOAD_PROGRESS_UPLOAD_FILE)
                {
                    removeMessages(WHAT_UPLOAD_PROGRESS_UPLOAD_FILE);
                    try {
                        // Clears the path and percent before uploadFile picks the next head, which
                        // it sends with the stored params.
                        resetState();
                        uploadFile(null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    // 增加到上传队列.
    public void addToUploadQueue(List<String> uploadPath,int familyId){
        // Drops any previous queue and its results; queuing alone sends nothing until uploadFile
        // is called.
        clearData();
        allUploadPath.addAll(uploadPath);
        unUploadPaths.addAll(uploadPath);

        this.familyId = familyId;
    }

    public List<String> getAllUploadPath(){
        return allUploadPath;
    }

    public List<String> getUnUploadPaths(){
        return unUploadPaths;
    }

    public List<String> getUploadPath(){
        return uploadedPath;
    }

    public List<String> getUploadErrorPaths(){
        return uploadErrorPaths;
    }

    public int getCurUploadItemPos(){
        return curUploadItemPos;
    }

    public String getCurUploadPath(){
        return curUploadPath;
    }

    public int getCurUploadPercent(){
        return curUploadPercent;
    }

    public boolean removeItem(String path) throws IOException {
        boolean hasRemove = false;
        // A pending or failed path that is not current is simply dropped; a path that is in
        // neither list and is not current returns false.
        if (!path.equals(curUploadPath) && (unUploadPaths.contains(path) || uploadErrorPaths.contains(path)))
        {
            unUploadPaths.remove(path);
            allUploadPath.remove(path);
            uploadErrorPaths.remove(path);
            hasRemove = true;
            removePaths.add(path);
        }
        else if (path.equals(curUploadPath))
        {
            unUploadPaths.remove(path);
            allUploadPath.remove(path);
            hasRemove = true;
            removePaths.add(path);
            // 取消当前上传并继续下一个
            if (call != null && ! call.isCanceled())
            {
                call.cancel();
                canceledCalls++;
                call = uploadFile(null);
            }
        }

        return hasRemove;
    }

    public boolean isUploading(){
        // The file in flight stays at the head of unUploadPaths until its callback, so this stays
        // true during its upload.
        return  !unUploadPaths.isEmpty();
    }

    public int getFamilyId() {
        return familyId;
    }

    public Call uploadFile(Map<String,String> param) throws IOException
    {
        // An empty queue ends the run: fake progress stops and the current path, position and
        // percent are reset.
        if (unUploadPaths.isEmpty())
        {
            handler.removeMessages(WHAT_UPLOAD_PROGRESS);
            resetState();
            LogManager.d(TAG," upload queue no data");
            return null;
        }

        if (param != null)
        {
            params = param ;
        }
        else
        {
            param = params;
        }

        String filePath = unUploadPaths.get(0);
        curUploadPath = filePath;
        // For example, with all = [a, b, c] and a already finished, b is the head and its position
        // is 1.
        curUploadItemPos = allUploadPath.indexOf(filePath);
        File file = new File(filePath);
        call = HttpHelper.postMultipart(URL_UPLOAD_FILE,param ,file, this);
        handler.sendEmptyMessageDelayed(WHAT_UPLOAD_PROGRESS,300);

        return call;
    }

    public void cancel()
    {
        // The counter is left as it is; with the queue cleared, a later callback of this call
        // stops at the empty-queue checks.
        clearData();
        resetState();
        // A null object removes every queued progress tick, whatever its obj.
        handler.removeMessages(WHAT_UPLOAD_PROGRESS,null);
        if (call != null && !call.isCanceled())
            call.cancel();
    }

    private void clearData(){
        allUploadPath.clear();
        unUploadPaths.clear();
        uploadedPath.clear();
        uploadErrorPaths.clear();
        removePaths.clear();
    }

    private void resetState(){
        curUploadItemPos = 0;
        curUploadPath = "";
        curUploadPercent = 0;
    }

    private void filterRemoveItem(){
        LogManager.d(TAG, " unupload size : " + getUnUploadPaths().size());
        for (String s : removePaths)
        {
            uploadErrorPaths.remove(s);
        }
    }

    @Override
    public void onFailure(Request request, IOException e) {
        LogManager.d(TAG,"on Failure ! ");
        // The failure of a call cancelled by removeItem belongs to the removed file, not the
        // current one. A cancelled call gets one callback: this, or onResponse when its answer
        // had already come.
        if (canceledCalls > 0) {
            canceledCalls--;
            return;
        }
        // After cancel the queue is empty, so a late failure changes nothing.
        if (unUploadPaths.isEmpty())
            return;
        unUploadPaths.remove(curUploadPath);
        if (!uploadErrorPaths.contains(curUploadPath)){
            uploadErrorPaths.add(curUploadPath);
        }
        filterRemoveItem();
        ObserversManager.getInstance().notifyOnUploadFailed(curUploadItemPos, MyApplication.getM_Context().getString(R.string.toast_check_network), curUploadPath);
        // The next file is started on the handler thread rather than inside this callback.
        handler.sendEmptyMessage(WHAT_UPLOAD_PROGRESS_UPLOAD_FILE);
    }

    @Override
    public void onResponse(Response response) throws IOException {

        LogManager.d(TAG, " onResponse : " + response.toString());
        // The answer of a call cancelled by removeItem after it came belongs to the removed file.
        if (canceledCalls > 0) {
            canceledCalls--;
            response.body().close();
            return;
        }
        // string() consumes the body, so it is read once and kept here.
        String json = response.body().string();
        LogManager.d(TAG, " onResponse : " + json.toString());
        // Success needs both an HTTP 2xx status and a success flag in the JSON; otherwise the
        // answer goes through onFailure with no exception.
        if (!(response.isSuccessful() && JsonParseUtil.parseIsSuccessful(json)))
        {
            onFailure(response.request(),null);
            return;
        }

        if (unUploadPaths.isEmpty())
            return;

        // The head is the file just sent, since uploadFile always takes index 0.
        unUploadPaths.remove(0);
        uploadedPath.add(curUploadPath);
        // optString gives an empty string when the reply has no data field.
        String medicalId = JsonParseUtil.parse2Json(json).optString("data");
        LogManager.d(TAG, " onRespone : medical id : " + medicalId);
        filterRemoveItem();
        // COMPLETE is queued ahead of UPLOAD_FILE, so it reports 100 for the finished path before
        // resetState clears it.
        handler.sendEmptyMessage(WHAT_UPLOAD_PROGRESS_COMPLETE);
        ObserversManager.getInstance().notifyOnUploadSuccess(curUploadItemPos, " upload success ", medicalId, curUploadPath);
        handler.sendEmptyMessage(WHAT_UPLOAD_PROGRESS_UPLOAD_FILE);
    }


    /**
     * Listener contract: progress by file and position, success with the server's medical id, and
     * failure with a message, each carrying the file's position.
     */
    public interface OnUplodFileListener{
        void onUploading(String fileName, int position, int progress);

        void onSuccess(int position,String msg, String medicalId,String oldFilePath);

        void onFailure(int position,String msg,String oldFilePath);
    }



}
