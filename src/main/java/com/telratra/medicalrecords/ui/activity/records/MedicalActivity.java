/*
 * Shows one family member's medical records: it reads them from the local database into a list,
 * refreshes them from the server, and tracks that member's pending uploads with a badge. onCreate
 * must run initSelf before anything that reads mFamily.fid, since that field is only set there. A
 * server reply deletes every local record and attachment for the member, inserts the fresh ones,
 * and queues uncached PDFs for download; initData then rebuilds the list. A Handler polls the
 * upload count every 200 ms. Detail add and remove events trigger a reload that is pushed back 2
 * seconds on each new event.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.downloader.filedownloader.PDFfileDownloader;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.helper.UploaderHelper;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.MedicalRecordAttachDbHelper;
import com.telratra.medicalrecords.db.MedicalRecordDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Medical;
import com.telratra.medicalrecords.entities.MedicalLRecord;
import com.telratra.medicalrecords.entities.MedicalRecordAttach;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.listener.OnFamiliesChangeListener;
import com.telratra.medicalrecords.listener.OnMedicalDetailChangedListener;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.activity.user.FriendInfoActivity;
import com.telratra.medicalrecords.ui.adapter.MedicalListItemAdapter;
import com.telratra.medicalrecords.ui.base.BaseFragmentActivity;
import com.telratra.medicalrecords.ui.view.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicalActivity extends BaseFragmentActivity implements HttpHelper.HttpCallback,
        View.OnClickListener, OnMedicalDetailChangedListener, OnFamiliesChangeListener {
    private static final String TAG = "MedicalActivity";
    private static final String URL_GET_FAMILY_MEDICAL_RECORD = RequestUrls.URL_GET_FAMILY_MEDICAL_RECORD;
    private static final String URL_DOWNLOAD_FILE = RequestUrls.URL_DOWNLOAD_FILE;

    /**
     * The single in-flight record request; a new fetch cancels it first, and onDestroy cancels it.
     */
    private Call call;

    private static final int MSG_UPDATE_UI = 2;

    private static final int REQUEST_CODE_FINISH = 1002;

    /**
     * Set just before onDestroy cancels the call, so the onFailure caused by that cancel shows no
     * network toast.
     */
    private boolean cancleCall;
    private ListView mListView;
    private TextView mNameTv, mTitleTv;
    private int mItemChildCount = 3;
    private Family mFamily;
    private LinearLayout mContentLayout, mEmptyLayout;
    private ImageView thumbnail;
    /**
     * Number of newest records to show when opened from a record flow; 0 means show all.
     */
    private int count;
    /**
     * When true, getMedicalRecords skips the server and initData shows only the last count rows.
     */
    private boolean isFromRecord;
    private BadgeView badge;//数量角标
    private TextView mUploadNum;
    private UploaderHelper uploaderHelper;

    /**
     * Message 1 is the upload badge poll and MSG_UPDATE_UI is a full local and remote reload;
     * onDestroy clears both.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
           if(msg.what==1){
               // Waiting plus failed uploads; when it drops to 0 the badge and progress icon are
               // hidden.
               int count=getPendingUploadCount();
               if(count==0){
                   badge.hide();
                   findViewById(R.id.img_upload_progress).setVisibility(View.GONE);
               }else{
                   display(count);
               }
               // Reposts itself whatever the count, so polling runs until onDestroy removes the
               // messages.
               handler.sendEmptyMessageDelayed(1, 200);
           }else if (msg.what == MSG_UPDATE_UI) {
                // Shows current local rows first, then asks the server for fresh ones, whose reply
                // calls initData again.
                initData();
                getMedicalRecords();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initSelf comes before setUploadViewVisible, getMedicalRecords and initData because all
        // three read mFamily.fid. The listeners are registered only after the first load, and the
        // badge poll starts last.
        setContentView(R.layout.activity_medical_main);
        getIntentData();
        initViews();
        initSelf();
        setUploadViewVisible();
        getMedicalRecords();
        initData();
        registerOnMedicalDetailChangedListener();
        registerOnFamiliesChangeListener();
        gestureLockShow();
        super.onCreate(savedInstanceState);
        handler.sendEmptyMessageDelayed(1, 200);

    }

    @Override
    protected void onResume() {
        // Upload state may have changed while another screen was on top, so visibility is
        // recomputed on every return.
        setUploadViewVisible();
        if(isNeedShowLockByTimeInerval()){
            gestureLockShow();
        }
        super.onResume();
    }

    private void initViews() {
        mTitleTv = (TextView) findViewById(R.id.title);
        mListView = (ListView) findViewById(R.id.list);
        thumbnail = (ImageView) findViewById(R.id.img_myself_thumbnail);
        mNameTv = (TextView) findViewById(R.id.tv_name);
        mContentLayout = (LinearLayout) findViewById(R.id.layout_content);
        mEmptyLayout = (LinearLayout) findViewById(R.id.layout_empty);
        findViewById(R.id.tv_upload).setOnClickListener(this);
        findViewById(R.id.tv_obtain).setOnClickListener(this);
        findViewById(R.id.img_upload_progress).setOnClickListener(this);
        thumbnail.setOnClickListener(this);
        mUploadNum=(TextView)findViewById(R.id.uoload_number_text);
        findViewById(R.id.btn_back).setOnClickListener(this);

        // The badge is attached to the upload number text view and updated by display.
        badge=new BadgeView(this,mUploadNum);
    }
    private int getPendingUploadCount(){
        // Example: 2 paths still waiting and 1 failed give a badge of 3.
        return  UploaderHelper.getInstance().getUnUploadPaths().size()+UploaderHelper.getInstance().getUploadErrorPaths().size();
    }
    private void display(int count){
        // The uploader serves one family at a time; the badge only shows when that family is the
        // one on this screen.
        if(UploaderHelper.getInstance().getFamilyId()==mFamily.fid){
            if(count==0){
                badge.setText("");
                badge.hide();
            }else {
                findViewById(R.id.img_upload_progress) .setVisibility(View.VISIBLE);
                badge.setText(count+"");
                badge.setTextColor(Color.parseColor("#FFFFFF"));
                badge.show();

            }
        }
    }
    private void setUploadViewVisible() {
        // The progress icon and count show only for this family, and only while an upload runs or
        // failed paths remain.
        if(UploaderHelper.getInstance().getFamilyId()==(mFamily.fid) && (UploaderHelper.getInstance().isUploading() || !UploaderHelper.getInstance().getUploadErrorPaths().isEmpty())){
            findViewById(R.id.img_upload_progress) .setVisibility(View.VISIBLE);
            findViewById(R.id.uoload_number_text).setVisibility(View.VISIBLE);

        }else{
            findViewById(R.id.img_upload_progress) .setVisibility(View.GONE);
            findViewById(R.id.uoload_number_text).setVisibility(View.GONE);
        }
    }

    private void initSelf() {
        // If the intent has no rid or no row matches, mFamily keeps its previous value, which is
        // null on the first call.
        Family family = getFamily();
        if (family != null) {
            mNameTv.setText(family.name);
            mTitleTv.setText(family.name);
            displayImage(family.headshoturl, thumbnail);
            mFamily = family;
        }
    }

    private void setLayoutVisble(String rid) {
        // The content layout shows if at least one record exists for the member, otherwise the
        // empty layout does.
        MedicalLRecord medicalLRecord = MedicalRecordDbHelper.selecte(MedicalActivity.this
                , "rid=" + rid
                , null, false);
        if (medicalLRecord != null) {
            mEmptyLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the content area's space while the empty view
            // shows.
            mContentLayout.setVisibility(View.INVISIBLE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void displayImage(String url, ImageView imageView) {
        Log.e("TestFragment", "displayImage");
        // Images are cached in memory and on disk and decoded as RGB_565; an empty address shows
        // the empty_photo drawable.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageloaderHelper.display(url, imageView, options);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        isFromRecord = intent.getBooleanExtra("from_record", false);
        count = intent.getIntExtra("count", 0);

    }

    private String getUid() {
        // Takes the user row with state 0 and returns "" when there is none, so the family query
        // then matches no user.
        UserEntity userEntity = UserEntityDbHelper.selecte(MedicalActivity.this
                , "state=" + 0
                , null, false);
        return userEntity != null ? userEntity.getUid() : "";
    }

    private Family getFamily() {
        Family family = null;
        Intent intent = getIntent();
        if (intent != null) {
            // The rid extra is the family id; it is matched together with the current user so only
            // that user's family row is returned.
            if (intent.getStringExtra("rid") != null) {
                String rid = intent.getStringExtra("rid");
                String where = "userID=" + getUid() + " AND familyid='" + sqlValue(rid) + "'";
                family = FamilyDbHelper.selecte(MedicalActivity.this, where, null, false);
            }
        }
        return family;
    }

    // Escapes single quotes so a value can be placed inside a quoted SQL literal
    private static String sqlValue(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private void initData() {
        LogManager.d(TAG, " init data");
        // Runs the database reads and list update as a Runnable posted to mHandler, not inline.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<MedicalLRecord> medicalLRecords = MedicalRecordDbHelper.selecteAll
                        (MedicalActivity.this,
                                "rid=" + mFamily.fid,
                                "createtime", true);
                LogManager.d(TAG, " init data " + " medicalLRecords size : " + medicalLRecords.size());
                List<Medical> medicals = new ArrayList<Medical>();
                if (medicalLRecords != null && !medicalLRecords.isEmpty()) {
                    // Example: 10 records with count 3 give start 7, so rows 7 to 9 are shown;
                    // with count 12, start stays 0 and all 10 show.
                    int start = 0;
                    if (isFromRecord) {
                        if (count != 0) {
                            if (medicalLRecords.size() >= count) {
                                start = medicalLRecords.size() - count;
                            }
                        }
                    }
                    for (int i = start; i < medicalLRecords.size(); i++) {
                        MedicalLRecord medicalLRecord = medicalLRecords.get(i);
                        // Attachments carry no record key of their own and are matched on check
                        // time, hospital, department and the record's rid, which is the same set
                        // parseData stores them with.
                        String where = "checktime='" + sqlValue(medicalLRecord.checkTime) + "' AND " +
                                "checkhospitalname='" + sqlValue(medicalLRecord.checkhospitalname) + "' AND " +
                                "departmentname='" + sqlValue(medicalLRecord.departmentname) + "' AND " +
                                "raid='" + medicalLRecord.rid + "'";
                        List<MedicalRecordAttach> medicalRecordAttaches = MedicalRecordAttachDbHelper.selecteAll(MedicalActivity.this
                                , where
                                , null, true);
                        LogManager.d(TAG, medicalLRecord.toString());
                        Medical medical = new Medical(medicalLRecord, medicalRecordAttaches);
                        medicals.add(medical);
                    }
                    LogManager.d(TAG, " init data " + " medicals size : " + medicals.size());
                    // The adapter and its click listener are created once; later loads only swap
                    // the list.
                    if (mAdapter == null) {
                        LogManager.d(TAG, " init data " + " (mAdapter == nul: ");
                        mAdapter = new ListAdapter(MedicalActivity.this, medicals);
                        mListView.setAdapter(mAdapter);
                        mListView.setOnItemClickListener(mAdapter);
                    } else {
                        mAdapter.refreshData(medicals);
                    }
                    // Tells observers about the record at the last clicked position so an open
                    // detail screen can show its new data.
                    if (!medicals.isEmpty() && mClickPos < medicals.size()) {
                        ObserversManager.getInstance().notifyOnUpdateMedicalRecordListner(medicals.get(mClickPos).medicalLRecord);
                    }
                }
                setLayoutVisble("" + mFamily.fid);
                // If the detail screen is already on top, it is started again with SINGLE_TOP so
                // the running instance gets the refreshed record.
                if (isMedicalDetailTopTask()
                        && medicals.size() > mClickPos) {
                    start2MedicalDetailActivity(medicals.get(mClickPos).medicalLRecord);
                }
            }
        });
    }

    /**
     * Created on the first non-empty load and reused after that.
     */
    private ListAdapter mAdapter;
    /**
     * Position last tapped in the list, 0 until a tap; initData uses it to refresh the matching
     * detail screen.
     */
    private int mClickPos;

    private void getMedicalRecords() {
        // Record-flow mode shows only local rows, and there is no request without a family.
        if (!isFromRecord) {
            if (mFamily != null) {
                if (call != null && !call.isCanceled()) {
                    call.cancel();
                }
                Map<String, String> param = getParam();
                // Replies arrive in onResponse or onFailure on this activity.
                call = HttpHelper.postAsync(URL_GET_FAMILY_MEDICAL_RECORD, null, param, this);
            }
        }
    }

    private Map<String, String> getParam() {
        Map<String, String> param = new HashMap<String, String>();
        // Reads the logged-in user each time it is called, so getPdfUrl makes one database read
        // per PDF.
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(MedicalActivity.this);
        String uid = userEntity.getUid();
        String ticket = userEntity.getToken();
        param.put("uid", uid);
        param.put("ticket", ticket);
        param.put("riid", "" + mFamily.fid);
        return param;
    }

    /**
     * Each row shows one record's check time, hospital and department above a horizontal strip of
     * its attachments.
     */
    class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        List<Medical> medicals;
        Context context;

        public ListAdapter(Context context, List<Medical> medicals) {
            this.context = context;
            this.medicals = medicals;
        }


        public void refreshData(List<Medical> medicals) {
            this.medicals = medicals;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return medicals.size();
        }

        @Override
        public Object getItem(int position) {
            return medicals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogManager.d(TAG, " get view position : " + position);
            // Out-of-range or empty data returns the recycled view unchanged instead of binding
            // it.
            if (medicals == null || medicals.isEmpty() || medicals.size() <= position) {
                return convertView;
            }
            View view = null;
            if (convertView == null) {
                view = View.inflate(context, R.layout.medical_list_item, null);
            } else {
                view = convertView;
            }
            TextView checkTime = (TextView) view.findViewById(R.id.tv_chek_time);
            TextView checkHospital = (TextView) view.findViewById(R.id.tv_hospital);
            TextView departmentTv = (TextView) view.findViewById(R.id.tv_department);
            HorizontalListView hList = (HorizontalListView) view.findViewById(R.id.hlist);
            MedicalLRecord medicalLRecord = medicals.get(position).medicalLRecord;
            // A recycled row already has an attachment adapter, which is refilled with this row's
            // attachments instead of being replaced.
            if (hList.getAdapter() == null) {
                MedicalListItemAdapter adapter = new MedicalListItemAdapter(context, medicals.get(position).medicalRecordAttaches);
                hList.setAdapter(adapter);
                hList.setOnItemClickListener(adapter);
            } else {
                MedicalListItemAdapter adapter = (MedicalListItemAdapter) hList.getAdapter();
                adapter.refreshData(medicals.get(position).medicalRecordAttaches);
            }
            checkTime.setText(medicalLRecord.checkTime);
            checkHospital.setText(medicalLRecord.checkhospitalname);
            departmentTv.setText(medicalLRecord.departmentname);
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogManager.d(TAG, " onItemClick : " + position);
            // Stored so later reloads can notify and reopen the same record.
            mClickPos = position;
            start2MedicalDetailActivity(medicals.get(position).medicalLRecord);
        }
    }

    private boolean isSuccessful(String json) {
        return JsonParseUtil.parseIsSuccessful(json);
    }

    private void parseData(JSONObject jsonObject) {

        // Each element is one record with its own attachlist array; all records are stored under
        // the current member's fid.
        JSONArray jsonArray = jsonObject.optJSONArray("data");
        String id = "" + mFamily.fid;
        List<String> pdfUrls = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject recordObject = jsonArray.optJSONObject(i);
            MedicalLRecord medicalLRecord = JsonParseUtil.parseJson2MedicalRecord(recordObject, id);
            MedicalRecordDbHelper.insert(MedicalActivity.this, medicalLRecord);
            JSONArray attachArray = recordObject.optJSONArray("attachlist");
            LogManager.d(TAG, medicalLRecord.toString());
            for (int y = 0; y < attachArray.length(); y++) {
                JSONObject attachObject = attachArray.optJSONObject(y);
                MedicalRecordAttach medicalRecordAttach = JsonParseUtil.parseJson2MedicalRecordAttach(attachObject,
                        medicalLRecord.checkTime, medicalLRecord.checkhospitalname,
                        medicalLRecord.departmentname, "" + medicalLRecord.rid);
                MedicalRecordAttachDbHelper.insert(MedicalActivity.this, medicalRecordAttach);
                // Attachments that are not photos ("1") are PDFs.
                if (!"1".equals(medicalRecordAttach.attachtype)) {
                    pdfUrls.add(getPdfUrl(medicalRecordAttach.mid));
                }

                LogManager.d(TAG, medicalRecordAttach.toString());
            }
        }
        // Runs after every record is stored, with the PDF addresses from all records at once.
        startAutoDownloadPDFfiles(pdfUrls);
    }

    /**
     * The PDFs not in the PDF cache yet are downloaded (and encrypted) in the background when the
     * user allows it: on Wi-Fi, with the auto_download_pdf setting on. A download already running
     * is left to finish.
     */
    private void startAutoDownloadPDFfiles(List<String> pdfUrls) {
        PDFfileDownloader downloader = PDFfileDownloader.getInstance();
        if (downloader.isTaskDownloading()) {
            return;
        }
        List<String> needDownload = new ArrayList<String>();
        for (String url : pdfUrls) {
            if (downloader.isNeedDownload(url)) {
                needDownload.add(url);
            }
        }
        downloader.clearCacheData();
        downloader.addNeedDownloadPDFfilePath(needDownload);
        if (downloader.isAutoDownload()) {
            downloader.autoStartDownload();
        }
    }

    /**
     * PDFfileDownloader names the file after the last part of its address, so the uid and ticket
     * go into the path and the address ends in the cache name the viewer opens, <mraid>.pdf.
     */
    private String getPdfUrl(String mraid) {
        Map<String, String> param = getParam();
        return URL_DOWNLOAD_FILE + "/" + param.get("uid") + "/" + param.get("ticket") + "/" + mraid + ".pdf";
    }

    /**
     * Clears the member's local data before a server reply is stored, so records the server no
     * longer returns are not left behind.
     */
    private void deleteOldDataAll() {
        List<MedicalLRecord> medicalLRecords = MedicalRecordDbHelper.selecteAll
                (MedicalActivity.this,
                        "rid=" + mFamily.fid,
                        "createtime", true);

        for (MedicalLRecord medicalLRecord : medicalLRecords) {
            String where = "checktime='" + sqlValue(medicalLRecord.checkTime) + "' AND " +
                    "checkhospitalname='" + sqlValue(medicalLRecord.checkhospitalname) + "' AND " +
                    "departmentname='" + sqlValue(medicalLRecord.departmentname) + "' AND " +
                    "raid='" + medicalLRecord.rid + "'";
            List<MedicalRecordAttach> medicalRecordAttaches = MedicalRecordAttachDbHelper.selecteAll(MedicalActivity.this
                    , where
                    , null, true);
            // Each record's attachments are deleted before the records themselves, since they are
            // found through the record's fields.
            MedicalRecordAttachDbHelper.deleteAll(MedicalActivity.this, medicalRecordAttaches);
        }
        MedicalRecordDbHelper.deleteAll(MedicalActivity.this, medicalLRecords);

    }

    private void start2UploadProgressActivity() {
        Intent intent = new Intent(MedicalActivity.this, UploadProgressActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    private void start2ObtainFragment() {
        // The member is passed on as a JSON string in the data extra, and this screen closes after
        // opening the main screen on item 0.
        String content=JsonParseUtil.parse2String(mFamily,null);
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("current_item", 0);
        i.putExtra("data", content);
        startActivity(i);
        finish();
    }

    private void start2UploadActivity() {
        String content=JsonParseUtil.parse2String(mFamily,null);
        Intent i = new Intent(MedicalActivity.this, UpLoadMedicalActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("data", content);
        // A RESULT_OK from the upload screen also closes this one.
        startActivityForResult(i, REQUEST_CODE_FINISH);
    }

    private void start2MedicalDetailActivity(MedicalLRecord medicalLRecord) {
        Intent intent = new Intent(MedicalActivity.this, MedicalDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        HashMap<String, MedicalLRecord> map = new HashMap<String, MedicalLRecord>();
        map.put("data", medicalLRecord);
        // The record is wrapped in a HashMap under the key data so it can travel as a single
        // extra.
        intent.putExtra("data", map);
        startActivity(intent);
    }

    private void start2FamilyDetailInfo(String id) {
        Intent theIntent = new Intent(this, FriendInfoActivity.class);
        // The extra is an int, so the fid string is parsed back to a number.
        theIntent.putExtra("id", Integer.parseInt(id));
        theIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(theIntent);
    }

    private void registerOnMedicalDetailChangedListener() {
        ObserversManager.getInstance().registerOnMedicalDetailChangedListener(this);
    }

    private void registerOnFamiliesChangeListener() {
        ObserversManager.getInstance().registerOnFamiliesChangListener(this);

    }

    private void unregisterOnMedicalDetailChangedListener() {
        ObserversManager.getInstance().unRegisterOnMedicalDetailChangedListener(this);
    }

    private void unregisterOnFamiliesChangeListener() {
        ObserversManager.getInstance().unRegisterOnFamiliesChangListener(this);
    }

    protected boolean isMedicalDetailTopTask() {
        boolean isDetailTop = false;
        String activityName = MedicalDetailActivity.class.getSimpleName();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only the top task's top activity is checked, by matching the detail screen's simple
        // class name in its component string.
        List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(1);
        if (appTask != null) {
            if (appTask.size() > 0) {
                isDetailTop = appTask.get(0).topActivity.toString().contains(activityName);
            }
        }
        LogManager.d(TAG, "isTopTask : " + isDetailTop);
        return isDetailTop;
    }


    @Override
    public void onFailure(Request request, IOException e) {
        if (!cancleCall) {
            showToast(this, "请检查网络", true);
        }
    }

    @Override
    public void onResponse(Response response) throws IOException {
        String responeBody = response.body().string();
        LogManager.d(TAG, " onResponse : " + responeBody);
        // Both the HTTP status and the success flag in the JSON body must pass before local data
        // is replaced.
        if (response.isSuccessful() && isSuccessful(responeBody)) {
            JSONObject jsonObject = JsonParseUtil.parse2Json(responeBody);
            // Delete, insert and then reload, in that order, so the list shows only the rows from
            // this reply.
            deleteOldDataAll();
            parseData(jsonObject);
            initData();
        } else {
            JSONObject jsonObject = JsonParseUtil.parse2Json(responeBody);
            String msg = "";
            if (jsonObject != null) {
                msg = jsonObject.optString("msg");
            }
            // Prefers the server's msg text and falls back to a fixed message when it is empty or
            // the body is not JSON.
            if (TextUtils.isEmpty(msg)) {
                showToast(this, "获取病例数据失败", true);
            } else {
                showToast(this, msg, true);
            }
            // When the body reports a login from another device, state 1 is saved and the login
            // screen opens.
            if (JsonParseUtil.parseIsLoginByOtherDevices(responeBody)) {
                updateState(1);
                start2LoginRegister();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_upload:
                start2UploadActivity();
                break;
            case R.id.tv_obtain:
                start2ObtainFragment();
                break;
            case R.id.btn_back:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.img_myself_thumbnail:
                // Re-reads the member from the intent; the family detail screen gets its fid.
                Family family = getFamily();
                start2FamilyDetailInfo("" + family.fid);
                break;
            case R.id.img_upload_progress:
                start2UploadProgressActivity();
                break;
            default:
                break;
        }
    }


    @Override
    public void onDetailItemAdd() {
        // Only uploads for this member trigger a reload. Removing the pending message first means
        // a burst of events gives one reload 2 seconds after the last.
        if(UploaderHelper.getInstance().getFamilyId()==mFamily.fid){
            handler.removeMessages(MSG_UPDATE_UI);
            handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 2000);
        }
    }

    @Override
    public void onDetailItemRemove() {
        // Removal reloads whatever family the uploader serves, with the same 2-second wait.
        handler.removeMessages(MSG_UPDATE_UI);
        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 2000);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogManager.d(TAG, "onActivityResult -- data is null ? " + (data == null));
        // REQUEST_CODE_START_FOR_RESULT: a cancel closes this screen; OK clears the first-start
        // flag and deletes the file at the returned path, if it exists.
        if (requestCode == REQUEST_CODE_START_FOR_RESULT && resultCode == RESULT_CANCELED) {
            finish();
        } else if (requestCode == REQUEST_CODE_START_FOR_RESULT && resultCode == RESULT_OK) {
            AppConfig.m_FIRST_TIME_SINCE_APP_START = false;
            if (data != null) {
                String path = data.getStringExtra("path");
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        } else if (requestCode == REQUEST_CODE_FINISH && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // cancleCall must be set before cancel so the resulting failure callback stays silent.
        if (call != null && !call.isCanceled()) {
            cancleCall = true;
            call.cancel();
        }
        // Drops the badge poll (message 1) and a pending reload (MSG_UPDATE_UI).
        handler.removeCallbacksAndMessages(null);
        // Observers are removed so change events no longer reach this finished activity.
        unregisterOnMedicalDetailChangedListener();
        unregisterOnFamiliesChangeListener();
        super.onDestroy();
    }

    @Override
    public void onAddFamilies(Family family) {
        // Re-reads the member from the database so the name, title and photo follow any change; if
        // the row is gone, the old mFamily stays.
        initSelf();
    }

    @Override
    public void onRemoveFamily(Family family) {
        initSelf();
    }
}
