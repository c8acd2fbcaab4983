/*
 * Keeps one shared queue of PDF URLs and runs FileDownloader instances that save into the app
 * cache's PDF directory, and it receives their error, progress and completion callbacks. Callers
 * fill the pending list with addNeedDownloadPDFfilePath and then call startDownload or
 * autoStartDownload. startDownload sorts a URL by checking for the saved file, then for an active
 * downloader entry, then for a ".tmp" partial file. Each completion or error removes that URL's
 * downloader entry and, unless a stop-all is in effect, starts the next pending URL, so downloads
 * run one after another. Each finished file is recorded for the logged-in user through
 * PdfAesHelper and encrypted in place once, and progress and errors are passed on to the
 * registered listeners.
 */
package com.telratra.medicalrecords.common.downloader.filedownloader;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.artifex.mupdfdemo.OnDownloadProgressListener;
import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.common.helper.AESHelper;
import com.telratra.medicalrecords.common.helper.PdfAesHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.PdfModel;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

/**
 * 作用:负责PDF文件的下载
 */
public class PDFfileDownloader implements FileDownloader.OnDownloadListener {
    private final static String TAG = "PDFfileDownloader";
    /**
     * Returned by iterateFileDownloaderMaps when no entry holds the URL; any index of 0 or more
     * means it was found.
     */
    private final static int INVALID_VALUE = -1;
    /**
     * Passed as the thread count to every FileDownloader.startDownload call made by download.
     */
    private final static int THREAD_NUM = 1;

    //定义下载状态
    public enum State {
        RESUME, //继续下载一个新的文件
        CONTINUE, //继续下载已存在的文件
        RUN,  //文件正在下载
        FINISH, //文件已经下载
    }

    /**
     * autoStartDownload always takes index 0 from this list. The add methods rebuild it through a
     * HashSet, so after a rebuild the order follows HashSet iteration, not the order URLs were
     * added.
     */
    private List<String> mUnDownloadPDFfilePath = new CopyOnWriteArrayList<>();
    /**
     * Its size is compared with mNeedDownloadCount to decide when everything is done; as a set, a
     * URL completed twice counts once.
     */
    private Set<String> mDownloadedPDFfilePath = new HashSet<>();
    /**
     * startDownload removes a URL from here before downloading it again.
     */
    private List<String> mErrorDownloadedPDFfilePath = new CopyOnWriteArrayList<>();
    /**
     * Only assigned when startDownload takes the URL from the pending list; retries from the error
     * list do not change it, and stopDownload only acts on this URL.
     */
    private String mCurDownloadUrl = null;//记录当前正在下载的URL 方便停止下载使用
    /**
     * While true, completion and error callbacks do not start the next pending URL; startDownload
     * resets it.
     */
    private boolean mStopAllFlag = false; //全部停止标志
    //记录全部的下载器对象,为了下载效率,最终的下载队列中只有一条数据
    private List<Map<String, FileDownloader>> mFileDownloadMaps = new CopyOnWriteArrayList<>();
    private List<OnDownloadProgressListener> mProgressListeners = new ArrayList<>();
    /**
     * The completion threshold; the collection overload sets it to the deduplicated queue size,
     * and the single-path overload adds one per call.
     */
    private int mNeedDownloadCount = 0; //全部需要下载的数量

    /**
     * The enum constant, and so the downloader it holds, is created once by the JVM on first use
     * of getInstance.
     */
    private enum Instance {
        Instance;
        private PDFfileDownloader downloader = new PDFfileDownloader();

        private PDFfileDownloader getPDFfileDownloader() {
            return downloader;
        }
    }

    public static PDFfileDownloader getInstance() {
        return Instance.Instance.getPDFfileDownloader();
    }

    private PDFfileDownloader() {
    }

    /**
     * 保存目录：应用缓存目录下的 PDF（/data/data/com.telratra.medicalrecords/cache/PDF）
     */
    private static String getPdfSaveDir() {
        // Built by plain string concatenation; the directory is not created here.
        return MyApplication.getM_Context().getCacheDir() + "/PDF";
    }

    /**
     * 下载规则：
     * 1.如果状态是 RESUME,停止下载其余的下载任务
     * 2.如果状态是 RESUME或者CONTINUE,开始下载
     * 3.如果状态是 FINISH,直接按下载完成处理
     *
     * 其实就只有两种情况：
     * 1.现在要添加新的下载
     * 2.继续下载之前的下载
     *
     * @param downloadUrl
     * @return
     */
    public State startDownload(String downloadUrl) {
        // Clearing the flag lets completion and error callbacks start the next URL again after an
        // earlier stopAllDownload.
        mStopAllFlag = false;
        //先判断状态
        //此方法会判断文件是否存在,调用前，必须确保已经更新了未完成下载的队列
        State state = getDownloadState(downloadUrl, mFileDownloadMaps);
        // Only RESUME gets past this test, so starting a brand-new file exits the other
        // downloaders, while CONTINUE on a ".tmp" file leaves them running.
        if (state != State.RUN && state != State.FINISH && state != State.CONTINUE) {
            stopDownloadOthers(downloadUrl);
        }

        LogManager.i(TAG, " startDownload --- downloadurl : " + downloadUrl + " state : " + state);

        // Example: a pending URL with no saved file, no entry and no ".tmp" gives RESUME. The
        // other downloaders are exited, the URL leaves the pending list, a new downloader starts
        // and mCurDownloadUrl is set. For RUN nothing new starts, and the method just returns RUN.
        if (state == State.RESUME || state == State.CONTINUE) {
            //开始下载,不需要通知下载数量改变
            File fileSaveDir = new File(getPdfSaveDir());

            if (mUnDownloadPDFfilePath.contains(downloadUrl)) {
                //如果是在列表中的，要先移除
                LogManager.i(TAG, " startDownload --- downloadurl : " + downloadUrl + " " +
                        "mUnDownloadPDFfilePath.contains(downloadUrl) ");
                mUnDownloadPDFfilePath.remove(downloadUrl);
                download(downloadUrl, fileSaveDir);
                mCurDownloadUrl = downloadUrl;
            } else if (mErrorDownloadedPDFfilePath.contains(downloadUrl)) {
                LogManager.i(TAG, " startDownload --- downloadurl : " + downloadUrl + " " +
                        "mErrorDownloadedPDFfilePath.contains(downloadUrl)");
                mErrorDownloadedPDFfilePath.remove(downloadUrl);
                download(downloadUrl, fileSaveDir);
            } else {
                LogManager.i(TAG, " startDownload --- downloadurl : " + downloadUrl + " there is not list " +
                        "contain it ! Error !!! ");
                // A URL found in neither list is still downloaded; only the log marks it.
                download(downloadUrl, fileSaveDir);
            }
        } else if (state == State.FINISH) {
            LogManager.e(TAG, "--------------------------");
            //如果文件存在，不需要开始新的下载，只要更新队列数据即可
            //发送消息给更新列表
            mUnDownloadPDFfilePath.remove(downloadUrl);
            onDownloadComplete(downloadUrl);
        }
        return state;
    }

    /**
     * 自动检测下载，如果不满足待下载的条件，不下载
     */
    public boolean autoStartDownload() {
        // Returns true only when a URL was passed to startDownload. It returns false when the auto
        // flag in AppConfig is off (isAutoDownload sets it) or when nothing is pending.
        boolean flag = true;
        //在自动下载的情况下采用
        if (AppConfig.m_AUTO_DOWNLOAD_PDF) {
            if(!mUnDownloadPDFfilePath.isEmpty()) {
                //如果未下载的数组不为空，首先获取下载地址
                String downloadUrl = mUnDownloadPDFfilePath.get(0);
                // If this URL is already saved, startDownload goes through onDownloadComplete,
                // which calls autoStartDownload again. A run of already-saved files is therefore
                // used up recursively within one call.
                startDownload(downloadUrl);
                flag = true;
            }else{
                LogManager.i(TAG," autoStartDownload but mUnDownloadPDFfilePath is empty ! ");
                flag = false;
            }
        }else{
            flag = false;
        }
        return flag;
    }


    /**
     * 停止全部下载任务
     */
    public void stopAllDownload() {
        // Set before exiting the downloaders, so callbacks that arrive afterwards do not start
        // another pending URL.
        mStopAllFlag = true;

        List<Map<String, FileDownloader>> fileDownloadMaps = mFileDownloadMaps;
        String downloadUrl = mCurDownloadUrl;
        LogManager.i(TAG, " stopAllDownload downloadurl : " + downloadUrl);
        // Entries are exited but not removed here, so isTaskDownloading keeps reporting true until
        // callbacks or clearCacheData remove them.
        for (Map<String, FileDownloader> map : fileDownloadMaps) {
            // An entry holding an empty map would make next() throw NoSuchElementException.
            String key = map.keySet().iterator().next();
            LogManager.d(TAG, " stopAllDownload -- key : " + key);
            FileDownloader downloader = map.get(key);
            if (downloader != null) {
                downloader.exit();
            }
        }
    }

    /**
     * 停止当前下载任务
     *
     * @return 根据是否找到了正在下载的任务，返回true和false
     */
    public boolean stopDownload() {
        // True if any entry for mCurDownloadUrl was exited. While mCurDownloadUrl is null,
        // HashMap.get(null) finds nothing, so nothing is stopped.
        boolean returnValue = false;
        List<Map<String, FileDownloader>> fileDownloadMaps = mFileDownloadMaps;
        String downloadUrl = mCurDownloadUrl;
        LogManager.i(TAG, " stopDownload downloadurl : " + downloadUrl);
        for (Map<String, FileDownloader> map : fileDownloadMaps) {
            FileDownloader downloader = map.get(downloadUrl);
            if (downloader != null) {
                downloader.exit();
                returnValue = true;
            }
        }
        //必须将其从队列中移除
        removeFileDownlaerMapsElementByPath(downloadUrl);
        return returnValue;
    }

    /**
     * 停止除开指定URL外的其他下载的URL
     *
     * @param notStopDownloadUrl
     * @return 如果存在下载任务，返回true，否则返回false
     */
    public boolean stopDownloadOthers(String notStopDownloadUrl) {
        boolean returnValue = false;
        // The loop runs over a copy because its body removes entries from mFileDownloadMaps.
        List<Map<String, FileDownloader>> fileDownloadMaps = new ArrayList<>();
        fileDownloadMaps.addAll(mFileDownloadMaps);
        LogManager.i(TAG, " stopDownloadOthers downloadurl : " + notStopDownloadUrl);
        for (Map<String, FileDownloader> map : fileDownloadMaps) {
            String key = map.keySet().iterator().next();
            LogManager.d(TAG, " stopDownloadOthers -- key : " + key);
            if (!key.equals(notStopDownloadUrl)) {
                FileDownloader downloader = map.get(key);
                if (downloader != null) {
                    downloader.exit();
                }
            }
            // True as soon as any entry exists, whether or not it was the one kept.
            returnValue = true;
            //此处对全部进行移除，符合停止其他下载的目的
            removeFileDownloaderMapsOtherElementByPath(notStopDownloadUrl);
        }
        return returnValue;
    }

    /**
     * 外部接口：
     * 添加需要下载的文件地址
     *
     * @param path
     * @return
     */
    public int addNeedDownloadPDFfilePath(String path) {
        List<String> unDownloadPDFfilePath = mUnDownloadPDFfilePath;
        // Deduplicates through a HashSet. Example: queue [a, b] plus b returns 2, with the list
        // rebuilt from the set.
        Set<String> unDownloadPDFfilePathSet = new HashSet<String>(unDownloadPDFfilePath);
        unDownloadPDFfilePathSet.add(path);
        mNeedDownloadCount++;
        unDownloadPDFfilePath.clear();
        unDownloadPDFfilePath.addAll(unDownloadPDFfilePathSet);
        return unDownloadPDFfilePath.size();
    }


    /**
     * 外部接口：
     * 添加需要下载的文件地址
     *
     * @param paths
     * @return
     */
    public int addNeedDownloadPDFfilePath(Collection<? extends String> paths) {
        // Replaces the whole pending list and drops null or empty strings and duplicates. Example:
        // [a, "", a, b] leaves two pending and sets the count to 2.
        List<String> unDownloadPDFfilePath = mUnDownloadPDFfilePath;

        //防止路径重复，提升下载效率
        Set<String> unDownloadPDFfilePathSet = new HashSet<String>();
        unDownloadPDFfilePath.clear();
        for (String pathItem : paths) {
            if (!TextUtils.isEmpty(pathItem)) {
                unDownloadPDFfilePathSet.add(pathItem);
            }
        }

        unDownloadPDFfilePath.addAll(unDownloadPDFfilePathSet);
        mNeedDownloadCount = unDownloadPDFfilePath.size();
        return unDownloadPDFfilePath.size();
    }

    /**
     * 清除缓存数据
     */
    public void clearCacheData() {
        mUnDownloadPDFfilePath.clear();
        mDownloadedPDFfilePath.clear();
        mErrorDownloadedPDFfilePath.clear();
        mFileDownloadMaps.clear();
        mNeedDownloadCount = 0;
    }

    public boolean registerDownloadProgressListener(OnDownloadProgressListener listener) {
        // contains uses equals, so a listener already registered is not added twice and false is
        // returned.
        boolean returnValue = false;
        if (!mProgressListeners.contains(listener)) {
            mProgressListeners.add(listener);
            returnValue = true;
        }
        return returnValue;
    }

    public boolean unregisterDownloadProgressListener(OnDownloadProgressListener listener) {
        // True only if the listener was registered.
        return mProgressListeners.remove(listener);
    }


    //外部查询接口

    /**
     * 当前未下载的数量
     *
     * @return
     */
    public int getunDownloadedSize() {
        return mUnDownloadPDFfilePath.size();
    }

    /**
     * 当前已经下载的数量
     *
     * @return
     */
    public int getDownloadedSize() {
        return mDownloadedPDFfilePath.size();
    }

    /**
     * 判断下载的状态
     *
     * @param fileDownloadMaps
     * @return
     */
    private State getDownloadState(String downloadUrl, List<Map<String, FileDownloader>> fileDownloadMaps) {
        //默认情况下判定为未下载
        State state = State.RESUME;

        // Besides answering, isNeedDownload removes the URL from the pending list when the file
        // already exists.
        boolean flag = isNeedDownload(downloadUrl);
        if (!flag) {
            //如果文件已经存在，直接判定为已经下载，不需要后续操作
            //因此优先级最高
            state = State.FINISH;
        } else {
            // An entry means a downloader was created for this URL and not yet removed by a
            // callback or a stop.
            int findPosition = iterateFileDownloaderMaps(fileDownloadMaps, downloadUrl);
            if (findPosition != INVALID_VALUE) {
                //在现有列表中找到了已存在的下载地址
                state = State.RUN;
            } else {
                //在当前的下载任务中没有找到该下载地址，因此匹对文件系统中是否存在下载一半的文件(.tmp)
                if (isContinueDownload(downloadUrl)) {
                    state = State.CONTINUE;
                } else {
                    //如果没有找到,则默认状态为未下载状态RESUME
                    state = State.RESUME;
                }
            }
        }
        return state;
    }

    /**
     * 下载文档的单一接口
     *
     * @param downloadUrl
     * @param fileSaveDir
     */
    private void download(String downloadUrl, File fileSaveDir) {
        int threadNum = THREAD_NUM;
        FileDownloader downloader =
                FileDownloader.newInstance(MyApplication.getM_Context(), downloadUrl);
        // Sends this downloader's error, progress and completion callbacks to this class's
        // listener methods.
        downloader.setDownloadErrorListener(this);
        // The downloader starts before its entry is added to mFileDownloadMaps.
        downloader.startDownload(fileSaveDir, threadNum);
        Map<String, FileDownloader> fileDownloader = new HashMap<>();
        fileDownloader.put(downloadUrl, downloader);
        List<Map<String, FileDownloader>> fileDownloadMaps = mFileDownloadMaps;
        fileDownloadMaps.add(fileDownloader);
        mFileDownloadMaps = fileDownloadMaps;
        LogManager.i(TAG, " fileDownloadMaps size : " + fileDownloadMaps.size() +
                " download url : " + downloadUrl);
    }

    /**
     * 这一接口的含义是：是否需要下载这个文件，而不是判断这个URL是否对应的实际文件的状态
     * 具体判断方法：
     * 1.通过下载地址（URL）组装文件名
     * 2.检查文件是否存在
     *
     * @param downloadUrl
     * @return 判断文件是否存在，存在，返回false
     */
    public boolean isNeedDownload(String downloadUrl) {
        boolean flag = true;
        //截取最后一个'/'之后的字符串
        String filename = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
        String absPath = getPdfSaveDir() + File.separator + filename;
        LogManager.i(TAG, " isNeedDownload -- abs path : " + absPath + " filename : " + filename);
        File file = new File(absPath);
        if (file.exists()) {
            mUnDownloadPDFfilePath.remove(downloadUrl);
            LogManager.i(TAG, " isNeedDownload --  file exist ! " + absPath);
            LogManager.i(TAG, "isNeedDownload是否进来了 ");
            flag = false;
        }
        return flag;
    }


    /*
    * 这一接口是判断文件是否是断点续传
    * 根据.tmp文件判断
    * */
    private boolean isContinueDownload(String downloadUrl) {
        // Uses the same name as isNeedDownload with ".tmp" added, such as "r.pdf.tmp". Only
        // whether the file exists is checked, not its length.
        boolean flag = false;
        //截取最后一个'/'之后的字符串
        String filename = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
        String absPath = getPdfSaveDir() + File.separator + filename + ".tmp";
        File file = new File(absPath);
        if (file.exists()) {
            LogManager.i(TAG, " isNeedDownload --  file exist ! " + absPath);
            flag = true;
        }
        return flag;
    }

    /**
     * The "auto_download_pdf" preference defaults to true. When it is on, the result follows
     * NetworkManager.isWiFiEnabled, and it is stored in AppConfig, which is what autoStartDownload
     * reads.
     */
    public boolean isAutoDownload() {
        //根据设备情况确认是否需要自动下载
        boolean isWifi = PreferenceManager.getDefaultSharedPreferences(
                MyApplication.getM_Context()).getBoolean("auto_download_pdf", true);
        if (isWifi) {
            boolean isDownload = NetworkManager.isWiFiEnabled(MyApplication.getM_Context());
            AppConfig.setM_AUTO_DOWNLOAD_PDF(isDownload);
        } else {
            AppConfig.setM_AUTO_DOWNLOAD_PDF(false);
        }
        return AppConfig.m_AUTO_DOWNLOAD_PDF;
    }

    /**
     * 判断是否存在下载任务
     * @return
     */
    public boolean isTaskDownloading(){
        // Counts entries, including ones whose downloader has been exited but not yet removed.
        boolean resultFlag = false;
        int size = mFileDownloadMaps.size();
        if (size>0){
            resultFlag = true;
        }
        return resultFlag;
    }

    //-----------------------------下面的都是内部函数辅助工具--------------------------------------//

    /**
     * 遍历获得匹配的位置
     *
     * @param fileDownlaerMaps
     * @param matchPath
     * @return 如果能找到 返回 >=0 的值；如果找不到 返回 INVALID_VALUE
     */
    private int iterateFileDownloaderMaps(
            List<Map<String, FileDownloader>> fileDownlaerMaps, String matchPath) {
        LogManager.d(TAG, " iterateFileDownlaerMaps ");
        // The loop does not stop at the first match, so the last matching index wins. Example: for
        // entries [a, b, a], looking up a gives 2.
        int position = INVALID_VALUE;
        int mapsize = fileDownlaerMaps.size();
        for (int i = 0; i < mapsize; i++) {
            Map<String, FileDownloader> map = fileDownlaerMaps.get(i);
            FileDownloader downloader = map.get(matchPath);
            if (downloader != null) {
                //终于找到了
                position = i;
            }
        }
        LogManager.d(TAG, " iterateFileDownlaerMaps position : " + position);
        return position;
    }


    /**
     * 通过路径移除匹配的MAP
     *
     * @param matchPath
     * @return
     */
    private boolean removeFileDownlaerMapsElementByPath(String matchPath) {
        boolean iSRemoveOK = false;
        List<Map<String, FileDownloader>> fileDownlaerMaps = mFileDownloadMaps;
        int position = iterateFileDownloaderMaps(fileDownlaerMaps, matchPath);
        LogManager.i(TAG, " removeFileDownlaerMapsElementByPath -- position " + position);
        // The size check guards against the list having shrunk between the lookup and the removal.
        if (position != INVALID_VALUE && position < fileDownlaerMaps.size()) {
            fileDownlaerMaps.remove(position);
            iSRemoveOK = true;
        }
        return iSRemoveOK;
    }

    /**
     * 通过路径移除除了path外的全部MAP
     *
     * @param notRemoveMapPath 不需要移除的MAP
     */
    private boolean removeFileDownloaderMapsOtherElementByPath(String notRemoveMapPath) {
        boolean iSRemoveOK = false;
        List<Map<String, FileDownloader>> fileDownlaerMaps = mFileDownloadMaps;

        int position = iterateFileDownloaderMaps(fileDownlaerMaps, notRemoveMapPath);
        LogManager.i(TAG, " removeFileDownlaerMapsOtherElementByPath -- position " + position);


        // When the kept URL has no entry, every entry is dropped from mFileDownloadMaps.
        if (position == INVALID_VALUE) {
            //没有找到，直接移除全部
            fileDownlaerMaps.clear();
        } else {
            //找到了，进行下面的处理
            List<Map<String, FileDownloader>> tmpFileDownloadMaps = new ArrayList<>();
            tmpFileDownloadMaps.addAll(fileDownlaerMaps);

            int size = fileDownlaerMaps.size();
            for (int i = 0; i < size; i++) {
                if (position != i) {
                    tmpFileDownloadMaps.remove(i);
                }
                iSRemoveOK = true;
            }
            //将数据指向新的列表
            fileDownlaerMaps = tmpFileDownloadMaps;
            LogManager.d(TAG, " fileDownloadMaps size " + fileDownlaerMaps.size() +
                    " mFileDownloadMaps sieze : " + mFileDownloadMaps.size());
        }

        LogManager.d(TAG, " fileDownloadMaps size " + fileDownlaerMaps.size() +
                " mFileDownloadMaps sieze : " + mFileDownloadMaps.size());
        return iSRemoveOK;
    }

    //------------------------------------------下面是回调接口-----------------------------------//

    /**
     * 通知下载进行
     */
    private void notifyOnProgressUpdate(String url, int downloadLeghth, int fileSize) {
        // Called directly from onDownloadProgress, so listeners run on whatever thread the
        // downloader reports from; error notices are posted to the handler instead.
        List<OnDownloadProgressListener> downloadProgressListeners = mProgressListeners;
        for (OnDownloadProgressListener listener : downloadProgressListeners) {
            listener.onDownloadSize(url, downloadLeghth, fileSize);
        }
    }

    /**
     * 通知下载错误
     */
    private void notifyOnProgressError(String url, int errorCode) {
        List<OnDownloadProgressListener> downloadProgressListeners = mProgressListeners;
        for (OnDownloadProgressListener listener : downloadProgressListeners) {
            listener.onDownloadError(url, errorCode);
        }
    }

    @Override
    public void onDownloadError(final String path, final int errorCode) {
        LogManager.i(TAG, " onDownloadError -- path " + path);

        // The URL is recorded as failed and its entry removed before the next pending URL is
        // started, so the stale entry cannot make that URL look like RUN.
        mErrorDownloadedPDFfilePath.add(path);
        removeFileDownlaerMapsElementByPath(path);
        if (!mStopAllFlag) {
            //自动下载下一个文档
            autoStartDownload();
        }

        //通知错误
        MyApplication.getM_Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyOnProgressError(path, errorCode);
            }
        });
    }

    @Override
    public void onDownloadComplete(final String path) {
        LogManager.i(TAG," 下载完成的回调开始--path="+path);
        Set<String> downloadedPDFfilePath = mDownloadedPDFfilePath;

        LogManager.i(TAG, " onDownloadComplete -- path " +
                downloadedPDFfilePath.size() + "  " + mNeedDownloadCount);

        // The URL is added before the threshold check. Example: with a count of 3, the third
        // distinct URL makes the size 3, so pending is cleared, all downloaders are exited and no
        // further download is started.
        downloadedPDFfilePath.add(path);
        removeFileDownlaerMapsElementByPath(path);


        //如果下载完成的时候就是全部下载完成了，应当停止全部任务
        LogManager.i(TAG,"进来了="+mStopAllFlag);
        if (downloadedPDFfilePath.size() >= mNeedDownloadCount) {
            mUnDownloadPDFfilePath.clear();
            stopAllDownload();
            mStopAllFlag = true;
        }


        if (!mStopAllFlag) {
            //自动下载新的文档
            autoStartDownload();
        }

        //获取文件名
        String filename = path.substring(path.lastIndexOf("/")+1,path.length());
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(MyApplication.getM_Context());

        //往数据库中插入一条状态数据
        try {
            // Records status "0" for this file and user; any exception is ignored, so the status
            // check below still runs.
            PdfAesHelper.insert(new PdfModel(filename, "0",userEntity.getUid()));
        } catch (Exception e) {

        }

        //根据状态码判断是否应该加密
        if (PdfAesHelper.select(filename,userEntity.getUid()).equals("0")) {
            //加密
            String file = getPdfSaveDir() + "/" + filename;
            AESHelper aesHelper = new AESHelper();
            // Source and destination are the same path, so the saved PDF is overwritten with its
            // encrypted form.
            aesHelper.AESCipher(Cipher.ENCRYPT_MODE, file, file, "lsx");
            //更改数据库状态
            PdfAesHelper.update(filename,userEntity.getUid());
        }
        LogManager.i(TAG," 下载完成的回调结束--path="+path);
    }

    @Override
    public void onDownloadProgress(String path, int count, int curPos) {
        // The downloader's (path, count, curPos) is passed on as (url, downloaded length = curPos,
        // file size = count).
        notifyOnProgressUpdate(path, curPos, count);
    }

}
