/*
 * Shows one hospital's check-report screen: the hospital's supported lookup methods, its
 * departments and intro text, a chooser for the logged-in user's family members, and a paged,
 * pull-to-refresh list of that member's reports. onCreate loads the hospital and the cached
 * last-chosen person, then starts several network calls whose replies all come back through
 * onResponse/onFailure and are routed by comparing the request URL with the TAG_* constants. The
 * reports fetched are written to the local record and attachment tables; their isRed flag drives
 * the red dots. Scan results and results from child screens come back through onActivityResult,
 * and a scanned visit code reaches onChange through ObserversManager. UI changes made from network
 * callbacks are posted through mHandler.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.CaptureActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.MedicalRecordAttachDbHelper;
import com.telratra.medicalrecords.db.CacheInfoDbHelper;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.db.MedicalRecordDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.MedicalApi;
import com.telratra.medicalrecords.api.RegistrationApi;
import com.telratra.medicalrecords.entities.CacheInfo;
import com.telratra.medicalrecords.entities.Department;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.MedicalLRecord;
import com.telratra.medicalrecords.entities.MedicalRecordAttach;
import com.telratra.medicalrecords.listener.CityChangeListener;
import com.telratra.medicalrecords.listener.OnObtainRecordResultListner;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.net.RequestManager;
import com.telratra.medicalrecords.ui.adapter.PersonAdapter;
import com.telratra.medicalrecords.ui.activity.records.MedicalDetailActivity;
import com.telratra.medicalrecords.ui.activity.records.ObtainRecordActivity;
import com.telratra.medicalrecords.ui.activity.records.ObtainRecordResultActivity;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.TagLayout;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as click, list-item, pull-to-refresh, network-response and observer listener all at once,
 * so each callback has to tell its sources apart by view id, request URL or event id.
 */
public class QueryTypeActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, ApiCallbacks.ResponseCallback, CityChangeListener{

    /**
     * Request codes that onActivityResult uses to tell apart the scanner, the obtain-record screen
     * and the add-person screen.
     */
    protected static final int REQUEST_CODE_SCAN = 100;
    protected static final int REQUEST_CODE_OBTAIN = 101;
    protected static final int REQUEST_CODE_ADD_PERSON = 102;
    private static final String TAG = "QueryTypeActivity";
    /**
     * Each tag equals the URL of its request, so onResponse and onFailure can match a reply by
     * comparing call.request().url() against it.
     */
    private static final String TAG_DEPARTMENTS = RequestUrls.URL_DEPARTMENTS;
    private static final String TAG_MEDICAL_RECORDS = RequestUrls.URL_MEDICAL_RECORDS;
    private static final String TAG_MEDICAL_RECORDS_MORE = RequestUrls.URL_HISTORY_RECORDS;
    private static final String TAG_CHECK_REPORT_INTRO = RequestUrls.URL_CHECK_REPORT_INTRO;
    /**
     * Number of reports asked for per page; pageIndex counts pages from 1.
     */
    protected static final int PAGE_SIZE = 8;
    /**
     * Department names shown in the TagLayout; showDepartments appends to it, so every departments
     * response adds its names.
     */
    private List<String> departments = new ArrayList<>();
    private ListView reportList;
    private TextView nameText;
    private TextView tipText;
    private TextView titleText;
    private ImageView indicatorImage;
    private View boardView;
    private RelativeLayout personLayout;
    private RelativeLayout personListLayout;
    private ListView personList;
    private Family selectedPerson;
    private ReportAdapter reportAdapter;
    private PullToRefreshListView reportRefreshList;
    private Hospital hospital;
    private Call pendingCall;
    private ArrayAdapter<String> departmentAdapter;
    /**
     * Next page to request. It is reset to 1 when the person or the query mode changes, and it
     * goes up by one after each page that is shown.
     */
    private int pageIndex = 1;
    /**
     * Set from the intro response's bsMaxMedicalCardNum and passed as the max_card_num extra; it
     * stays null until that response arrives.
     */
    private Integer maxCardNum;
    private String label;
    /**
     * Chooses the query that pull-to-refresh repeats: true pages through fetchMedicalRecords,
     * false (after the history button) pages through fetchCheckReports.
     */
    private boolean useDefaultQuery = true;

    /**
     * Order matters: views are bound and the person list is built first, and hospital must be
     * assigned before fetchRegistration, which reads hospital.code. With a cached person, page 1
     * of their records is fetched at once. With no family members, the entry panel shows and
     * AddPersonActivity opens. Otherwise the person list and its dimming board are shown without
     * animation, so a person has to be picked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_type);
        Utils.goBack(this);
        bindViews();
        ObserversManager.getInstance().registerCityChangeListener(this);
        showSkipIfFromAddPerson();
        // A missing hospital_id extra falls back to id 0, which is then looked up like any other
        // hid.
        hospital = loadHospital(getIntent().getIntExtra("hospital_id",0));
        applyHospital(hospital);
        fetchRegistration();
        fetchDepartments(hospital.hid);
        titleText.setText(hospital.name);
        selectedPerson = loadCheckReportPerson();

        if(selectedPerson != null){
            showLoadingDialog(this);
            fetchMedicalRecords(selectedPerson.fid,hospital.code,pageIndex,PAGE_SIZE);
            nameText.setText(selectedPerson.name);
        }else{
            if(getPersons().isEmpty()){
                showReportList(false);
                openAddPersonIfNeeded(false);
                return;
            }
            showReportList(false);
            personListLayout.setVisibility(View.VISIBLE);
            boardView.setVisibility(View.VISIBLE);
            boardView.setOnClickListener(QueryTypeActivity.this);
        }
    }

    /**
     * Binds views and wires listeners. It also builds the person list, which loads the cached
     * person into selectedPerson if none is set yet.
     */
    private void bindViews() {
        personLayout = (RelativeLayout) findViewById(R.id.layout_person);
        tipText = (TextView) findViewById(R.id.tv_tip_2);
        titleText = (TextView) findViewById(R.id.tv_title);
        personListLayout = (RelativeLayout) findViewById(R.id.layout_list_persons);
        nameText = (TextView) findViewById(R.id.tv_name);
        indicatorImage = (ImageView) findViewById(R.id.ic_indicator);
        boardView = findViewById(R.id.layout_board);
        personList = (ListView) findViewById(R.id.list_persons);
        setupPersonList();
        reportRefreshList = (PullToRefreshListView) findViewById(R.id.list_report);
        // BOTH lets a pull down restart from page 1 and a pull up load the next page.
        reportRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        reportRefreshList.setOnRefreshListener(this);
        reportList = reportRefreshList.getRefreshableView();
        reportList.setOnItemClickListener(this);
        personLayout.setOnClickListener(this);
        findViewById(R.id.layout_scan).setOnClickListener(this);
        findViewById(R.id.layout_search).setOnClickListener(this);
        findViewById(R.id.layout_medical).setOnClickListener(this);
        findViewById(R.id.layout_sfz).setOnClickListener(this);
        findViewById(R.id.layout_check_num).setOnClickListener(this);
        findViewById(R.id.btn_check_his).setOnClickListener(this);
        findViewById(R.id.tv_not_find_report).setOnClickListener(this);
        findViewById(R.id.layout_add_person).setOnClickListener(this);
    }

    /**
     * Switches between the report list (show true) and the lookup-entry panel (show false). Going
     * back to the panel also re-checks the red dot. The switch is posted to mHandler, so network
     * threads can call it.
     */
    private void showReportList(final boolean show){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    findViewById(R.id.layout_report_list).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_checkReport).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.img_red_tip).setVisibility(hasRedRecord() ? View.VISIBLE : View.INVISIBLE);
                    findViewById(R.id.layout_checkReport).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_report_list).setVisibility(View.GONE);
                }
            }
        });
    }

    private void setTipText(final String text){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tipText.setText(text);
            }
        });
    }

    /**
     * Highlights the selected person in the chooser. Position stays -1 when there is no selected
     * or cached person. When that person's fid is not in the list, indexOfPerson gives 0 and the
     * first row is highlighted.
     */
    private void setupPersonList() {
        int position = -1;

        List<Family> families = getPersons();
        if(selectedPerson != null){
            position = indexOfPerson(families,selectedPerson.fid);
        }else{
            selectedPerson = loadCheckReportPerson();
            if(selectedPerson != null){
                position = indexOfPerson(families,selectedPerson.fid);
            }
        }
        PersonAdapter adapter = new PersonAdapter(this, getPersons(), position);
        personList.setAdapter(adapter);
        personList.setOnItemClickListener(this);
        personList.setSelection(position);
        findViewById(R.id.img_red_tip).setVisibility(hasRedRecord() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Linear search by fid, returning 0 rather than -1 when nothing matches.
     */
    private int indexOfPerson(List<Family> families,int fid){
        for (int i = 0; i < families.size(); i++) {
            if(families.get(i).fid == fid){
                return i;
            }
        }
        return 0;
    }

    /**
     * True if any stored auto-obtained record of the selected person still has isRed 1; this sets
     * the red-dot visibility.
     */
    private boolean hasRedRecord() {
        List<MedicalLRecord>medicalLRecords = getAutoObtainRecords();
        for (MedicalLRecord record : medicalLRecords) {
            if (record.isRed == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * On first use, the adapter wraps the given list itself. Later calls replace or append, and
     * every caller here passes replace=false. Both steps run inside one posted Runnable, so the
     * list is shown before the rows change.
     */
    private void showReports(final List<MedicalLRecord> records, final boolean replace) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showReportList(true);
                if (reportList.getAdapter() == null) {
                    reportAdapter = new ReportAdapter(records, QueryTypeActivity.this);
                    reportList.setAdapter(reportAdapter);
                } else {
                    if(replace){
                        reportAdapter.replaceReports(records);
                    }else{
                        reportAdapter.appendReports(records);
                    }
                }
            }
        });
    }

    private String getFromExtra(){
        return getIntent().getStringExtra("from");
    }

    /**
     * The skip button appears only when the from extra is exactly "AddPersonActivity"; tapping it
     * finishes with RESULT_OK.
     */
    private void showSkipIfFromAddPerson(){
        if(getFromExtra() != null && getFromExtra().equals("AddPersonActivity")){
            TextView skipText = (TextView)findViewById(R.id.tv_skip);
            skipText.setOnClickListener(this);
            skipText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A hospital flag equal to "0" disables that lookup entry: its inner content group is
     * disabled, then the outer group. Any other value, including null, leaves the entry enabled.
     */
    private void hideUnsupportedEntries(Hospital hospital){
        if("0".equals(hospital.isbarcode)){
            ViewGroup scanGroup = (ViewGroup) findViewById(R.id.layout_scan);
            disableGroup((ViewGroup)scanGroup.findViewById(R.id.layout_scan_content));
            scanGroup.setEnabled(false);
            disableGroup(scanGroup);
        }
        if("0".equals(hospital.ismedicalcard)){
            ViewGroup medicalGroup = (ViewGroup) findViewById(R.id.layout_medical);
            disableGroup((ViewGroup)medicalGroup.findViewById(R.id.layout_medical_content));
            medicalGroup.setEnabled(false);
            disableGroup(medicalGroup);
        }
        if("0".equals(hospital.isMobile)){
            ViewGroup searchGroup = (ViewGroup) findViewById(R.id.layout_search);
            disableGroup((ViewGroup)searchGroup.findViewById(R.id.layout_search_content));
            searchGroup.setEnabled(false);
            disableGroup(searchGroup);
        }
        if("0".equals(hospital.isidcard)){
            ViewGroup sfzGroup = (ViewGroup) findViewById(R.id.layout_sfz);
            disableGroup((ViewGroup)sfzGroup.findViewById(R.id.layout_sfz_content));
            sfzGroup.setEnabled(false);
            disableGroup(sfzGroup);
        }
        if("0".equals(hospital.ischecknum)){
            ViewGroup checkNumGroup = (ViewGroup) findViewById(R.id.layout_check_num);
            disableGroup((ViewGroup)checkNumGroup.findViewById(R.id.layout_check_num_content));
            checkNumGroup.setEnabled(false);
            disableGroup(checkNumGroup);
        }
    }

    /**
     * Both group and the content group passed in must contain img_indicator, tv_indicator and
     * layout_content, because findViewById searches the group itself. Every direct child is
     * disabled, the indicator image is swapped for the indicator text, and each child of
     * layout_content is disabled. The lookups inside the loop give the same views on every pass.
     */
    private void disableGroup(ViewGroup group){
        int childCount = group.getChildCount();
        for (int j = 0; j < childCount; j++) {
            group.getChildAt(j).setEnabled(false);
            group.findViewById(R.id.img_indicator).setVisibility(View.GONE);
            group.findViewById(R.id.tv_indicator).setVisibility(View.VISIBLE);
            ViewGroup contentGroup = (ViewGroup)group.findViewById(R.id.layout_content);
            for (int i = 0; i < contentGroup.getChildCount(); i++) {
                contentGroup.getChildAt(i).setEnabled(false);
            }
        }
    }

    private void applyHospital(Hospital hospital) {
        hideUnsupportedEntries(hospital);
    }

    /**
     * Looks up one stored hospital row by hid; the id is an int, so it is quoted as a string
     * literal in the where clause.
     */
    private Hospital loadHospital(int id) {
        return HospitalDbHelper.selecte(this, "hid='" + id + "'", null, false);
    }

    /**
     * The loading dialog is dismissed by whichever onResponse or onFailure comes back first.
     */
    private void fetchDepartments(int hid) {
        showLoadingDialog(this);
        ApiFactory<RegistrationApi>registrationApiApiFactory = new ApiFactory<>();
        Call call = registrationApiApiFactory.create(ApiFactory.ApiType.REGISTRATION)
                .getDepartments(this,TAG_DEPARTMENTS,hid + "",this);
        addCall(TAG_DEPARTMENTS,call);
    }

    /**
     * Requests the hospital's intro text and card limit. addCall registers the call under its tag,
     * so onDestroy can cancel it through cancelAllCalls.
     */
    private void fetchRegistration() {
        ApiFactory<RegistrationApi>apiFactory = new ApiFactory<>();
        Call call = apiFactory.create(ApiFactory.ApiType.REGISTRATION)
                .getCheckReportIntro(this, hospital.code,this);
        addCall(TAG_CHECK_REPORT_INTRO, call);
    }

    /**
     * Requests one page of the person's reports at this hospital; the reply is handled in
     * onResponse under TAG_MEDICAL_RECORDS.
     */
    private void fetchMedicalRecords(int familyId,String hospitalCode,int pageIndex,int pageSize){
        ApiFactory<MedicalApi> api = new ApiFactory<>();
        Call medicalRecordCall = api.create(ApiFactory.ApiType.MEDICAL)
                .getMedicalRecords(this,familyId,hospitalCode,pageIndex,pageSize,this);
        addCall(TAG_MEDICAL_RECORDS, medicalRecordCall);
    }

    /**
     * Same paging as fetchMedicalRecords, but for history reports. Their replies are parsed with
     * isRed 0, so they never show a red dot.
     */
    private void fetchCheckReports(int familyId,String hospitalCode,int pageIndex,int pageSize){
        Call call = new ApiFactory<MedicalApi>()
                .create(ApiFactory.ApiType.MEDICAL)
                .getHistoryReports(this,familyId,hospitalCode,pageIndex,pageSize,this);
        addCall(TAG_MEDICAL_RECORDS_MORE, call);
    }

    /**
     * The data field is read as text and parsed again as its own object. bsMaxMedicalCardNum is
     * stored as a side effect and falls back to 0 when it is missing. The returned intro text goes
     * into tv_tip_2.
     */
    private String parseCheckReportIntro(String json){
        JSONObject object = JsonParseUtil.parse2Json(json);
        JSONObject dataObject = JsonParseUtil.parse2Json(object.optString("data"));
        maxCardNum = dataObject.optInt("bsMaxMedicalCardNum");
        return dataObject.optString("bsCheckreportIntro");
    }

    /**
     * Element 0 of the parse result is the record list whenever data is present. When data is
     * absent, both lists are empty, so element 0 is an empty list either way. isRid becomes each
     * new record's isRed.
     */
    private List<MedicalLRecord> parseMedicalRecords(String json,int isRid) {
        List<MedicalLRecord> medicalLRecordList = parseRecordsJson(JsonParseUtil.parse2Json(json),true,isRid).get(0);
        LogManager.d(TAG, " medicalLRecord size : " + medicalLRecordList.size());
        return medicalLRecordList;
    }

    /**
     * Parses each entry in data into a record owned by the selected person, saves it, and collects
     * its attachments. Each record gets isAutoObtain 1 and isRed set to autoObtain. If a stored
     * row already matches all seven key fields, that row's isRed is kept, so a report already
     * opened stays unflagged after a refresh. The old row and its attachments are deleted before
     * the new insert, so a repeated fetch does not duplicate rows.
     */
    private List<List> parseRecordsJson(JSONObject object,boolean isSave,int autoObtain) {
        List<MedicalLRecord> medicalLRecordList = new ArrayList<>();
        List<MedicalRecordAttach> medicalRecordAttachList = new ArrayList<>();
        List<List> result = new ArrayList<>();
        JSONArray dataArray = object.optJSONArray("data");
        // selectedPerson must be non-null here; every call path fetches records only for a chosen
        // person.
        String familyId = String.valueOf(selectedPerson.fid);
        if(dataArray == null){
            result.add(medicalRecordAttachList);
            result.add(medicalLRecordList);
        }else{
            LogManager.d(TAG, " parse data json array is " + dataArray.length());

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject recordObject = dataArray.optJSONObject(i);
                MedicalLRecord medicalRecord = JsonParseUtil.parseJson2MedicalRecord(recordObject,familyId);
                medicalRecord.mid = recordObject.optString("id");
                medicalRecord.type = recordObject.optString("type");
                medicalRecord.uploadType = recordObject.optString("uploadtype");
                medicalRecord.isRed = autoObtain;
                medicalRecord.isAutoObtain = 1;
                // Values go through sqlQuote because report fields come from the server and may
                // contain quotes.
                String selection = "checktime="+ sqlQuote(medicalRecord.checkTime) +" AND checkhospitalname="+sqlQuote(medicalRecord.checkhospitalname)+" AND departmentname="+sqlQuote(medicalRecord.departmentname)
                        +" AND rid="+sqlQuote(medicalRecord.rid)+" AND type="+sqlQuote(medicalRecord.type)+" AND mid="+sqlQuote(medicalRecord.mid)+" AND uploadType="+sqlQuote(medicalRecord.uploadType)+" AND isAutoObtain='1'";
                MedicalLRecord medicalL = MedicalRecordDbHelper.selecte(this,selection,null,false);
                if(medicalL != null){
                    medicalRecord.isRed = medicalL.isRed;
                }
                removeRecord(medicalRecord);
                MedicalRecordDbHelper.insert(this,medicalRecord);
                medicalLRecordList.add(medicalRecord);
                JSONArray attachArray = recordObject.optJSONArray("attachlist");
                LogManager.d(TAG, medicalRecord.toString());

                // Each attachment carries the parent record's time, hospital, department and rid,
                // plus its report id, type and upload type. removeRecord matches on those same
                // fields when it deletes the attachment.
                for (int j = 0; j < attachArray.length(); j++) {
                    JSONObject attachObject = attachArray.optJSONObject(j);
                    MedicalRecordAttach medicalRecordAttach = JsonParseUtil.parseJson2MedicalRecordAttach(attachObject,medicalRecord.checkTime,medicalRecord.checkhospitalname,medicalRecord.departmentname,medicalRecord.rid+"");
                    medicalRecordAttach.reportId = medicalRecord.mid;
                    medicalRecordAttach.reportType = medicalRecord.type;
                    medicalRecordAttach.uploadType = medicalRecord.uploadType;
                    if(isSave){
                        MedicalRecordAttachDbHelper.insert(this, medicalRecordAttach);
                    }
                    medicalRecordAttachList.add(medicalRecordAttach);
                    LogManager.d(TAG, medicalRecordAttach.toString());
                }
            }
            // Result layout: index 0 holds the records and index 1 the attachments.
            result.add(medicalLRecordList);
            result.add(medicalRecordAttachList);
        }

        return result;
    }

    /**
     * Quotes any value as an SQL string literal with embedded quotes escaped. A null value becomes
     * the quoted text null.
     */
    private static String sqlQuote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Deletes the stored copy of a fetched record: first every attachment whose raid, reportId,
     * reportType, upload type and check fields match, then one auto-obtained record row. In the
     * attachment clause rid is compared unquoted against raid.
     */
    public void removeRecord(MedicalLRecord medicalRecord) {
        String selection = "checktime=" + sqlQuote(medicalRecord.checkTime) + " AND checkhospitalname=" + sqlQuote(medicalRecord.checkhospitalname) + " AND departmentname=" + sqlQuote(medicalRecord.departmentname)
                + " AND raid=" + medicalRecord.rid + " AND reportId=" + sqlQuote(medicalRecord.mid) + " AND reportType=" + sqlQuote(medicalRecord.type) + " AND uploadType=" + sqlQuote(medicalRecord.uploadType);
        List<MedicalRecordAttach> medicalRecordAttachesDelete = MedicalRecordAttachDbHelper.selecteAll(this, selection, null, true);
        LogManager.d(TAG, " deleteMedicaRecord size : " + medicalRecordAttachesDelete.size());
        MedicalRecordAttachDbHelper.deleteAll(this, medicalRecordAttachesDelete);

        String selection1 = "checktime="+ sqlQuote(medicalRecord.checkTime) +" AND checkhospitalname="+sqlQuote(medicalRecord.checkhospitalname)+" AND departmentname="+sqlQuote(medicalRecord.departmentname)
                +" AND rid="+sqlQuote(medicalRecord.rid)+" AND type="+sqlQuote(medicalRecord.type)+" AND mid="+sqlQuote(medicalRecord.mid)+" AND uploadType="+sqlQuote(medicalRecord.uploadType)+" AND isAutoObtain='1'";
        String selection2 = "checktime="+ sqlQuote(medicalRecord.checkTime) +" AND checkhospitalname="+sqlQuote(medicalRecord.checkhospitalname)+" AND departmentname="+sqlQuote(medicalRecord.departmentname)
                +" AND rid="+sqlQuote(medicalRecord.rid)+" AND type="+sqlQuote(medicalRecord.type)+" AND uploadType="+sqlQuote(medicalRecord.uploadType)+" AND isAutoObtain='1' AND mid="+sqlQuote(medicalRecord.mid);
        // Both clauses test the same columns; a type of "0" only changes the order in which they
        // are written. selecte returns a single row, so only that one row is deleted.
        MedicalLRecord medicalLRecord = MedicalRecordDbHelper.selecte(this, medicalRecord.type.equals("0") ? selection2 : selection1, null, false);

        if (medicalLRecord != null) {
            MedicalRecordDbHelper.delete(this, medicalLRecord);
        }
    }

    /**
     * Stored records use the family id as rid. Without a selected person the result is an empty
     * list, so hasRedRecord returns false.
     */
    private List<MedicalLRecord> getAutoObtainRecords(){
        if(selectedPerson == null){
            return new ArrayList<>();
        }
        String selection = "isAutoObtain='1'" + " AND rid='" + selectedPerson.fid + "'";
        return MedicalRecordDbHelper.selecteAll(this,selection , null, false);
    }

    /**
     * Runs on the main thread because it is called from the network callback. A new ArrayAdapter
     * is built over the accumulated departments list on each call.
     */
    private void showDepartments(final List<String> results) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                departments.addAll(results);
                departmentAdapter = new ArrayAdapter<String>(QueryTypeActivity.this,R.layout.item_department,android.R.id.text1,departments);
                ((TagLayout)findViewById(R.id.container)).setAdapter(departmentAdapter);
                LogManager.d(TAG, " displaySupportDepartments ");
            }
        });
    }

    /**
     * Does nothing if the list is already visible. show only decides whether tapping the board
     * hides the list. The board becomes visible when the slide-in ends, while its fade-in and the
     * indicator's rotation start alongside the slide.
     */
    private void showPersonList(boolean show) {
        if (personListLayout.getVisibility() != View.VISIBLE) {
            if(show){
                boardView.setOnClickListener(this);
            }else{
                boardView.setOnClickListener(null);
            }
            personListLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Animation alphaAnimation = AnimationUtils.loadAnimation(QueryTypeActivity.this, R.anim.alpha_in);
                    alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    alphaAnimation.setDuration(500);
                    boardView.startAnimation(alphaAnimation);
                    Animation indicatorAnimation = AnimationUtils.loadAnimation(QueryTypeActivity.this, R.anim.rotate_in);
                    indicatorAnimation.setDuration(300);
                    indicatorAnimation.setFillAfter(true);
                    indicatorAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    indicatorImage.startAnimation(indicatorAnimation);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    boardView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            personListLayout.startAnimation(animation);
        }
    }

    /**
     * Runs the reverse animations. The list and board are only set to GONE in onAnimationEnd, so
     * they stay touchable during the slide-out.
     */
    private void hidePersonList() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Animation alphaAnimation = AnimationUtils.loadAnimation(QueryTypeActivity.this, R.anim.alpha_out);
                alphaAnimation.setDuration(300);
                alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                boardView.startAnimation(alphaAnimation);

                Animation indicatorAnimation = AnimationUtils.loadAnimation(QueryTypeActivity.this,R.anim.rotate_out);
                indicatorAnimation.setDuration(300);
                indicatorAnimation.setFillAfter(true);
                indicatorAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                indicatorImage.startAnimation(indicatorAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                boardView.setVisibility(View.GONE);
                personListLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        personListLayout.startAnimation(animation);
    }

    /**
     * Returns the logged-in user's family members in "isregbyself,familyid" order. The list is
     * never null, and is empty when the helper finds none.
     */
    public List<Family> getPersons() {
        List<Family> families = new ArrayList<>();
        List<Family> pFamilies = FamilyDbHelper.selecteAll(this, "userID=" + UserEntityDbHelper.selectLoginUser(this).getUid(), "isregbyself,familyid", true);
        if (pFamilies != null) {
            families.addAll(pFamilies);
        }
        return families;
    }

    /**
     * Ends the pull-to-refresh spinner on the main thread after a page has been shown.
     */
    private void stopRefreshing() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reportRefreshList.onRefreshComplete();
            }
        });
    }

    /**
     * Keeps one cache row per user for the check-report subject, holding the selected person's
     * fid. Existing rows are deleted before the insert. Without a selected person nothing changes.
     */
    private void saveCheckReportCache(){
        if(selectedPerson != null){
            String subject = getString(R.string.check_report);
            String selection = "uid='"+ UserEntityDbHelper.selectLoginUser(this).uid+"'"+" AND subjection='"+subject+"'";
            List<CacheInfo>caches = CacheInfoDbHelper.selecteAll(this,selection,null,false);
            CacheInfoDbHelper.deleteAll(this,caches);
            CacheInfo info = new CacheInfo();
            info.uid = UserEntityDbHelper.selectLoginUser(this).uid;
            info.subjection = subject;
            info.personId = selectedPerson.fid+"";
            CacheInfoDbHelper.insert(this,info);
        }
    }

    /**
     * Reads back the person saved by saveCheckReportCache. Rows are ordered by currentTime and the
     * first one is used; if there is no cache row, the result is null.
     */
    private Family loadCheckReportPerson(){
        String subject = getString(R.string.check_report);
        List<CacheInfo> caches = CacheInfoDbHelper.selecteAll(this,"uid="+ UserEntityDbHelper.selectLoginUser(this).uid+" AND subjection='"+subject+"'","currentTime",true);
        if(caches.size() > 0){
            CacheInfo cacheInfo = caches.get(0);
            return FamilyDbHelper.selecte(this,"familyid='"+cacheInfo.personId+"'",null,false);
        }
        return null;
    }

    private Family getPersonById(int fid){
        return FamilyDbHelper.selecte(this,"familyid='"+fid+"'",null,false);
    }

    /**
     * Unregisters from ObserversManager before cancelling the pending calls, so no onChange or
     * response reaches a destroyed activity through those paths.
     */
    @Override
    protected void onDestroy() {
        ObserversManager.getInstance().unregisterCityChangeListener(this);
        cancelAllCalls();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the medical-card entry passes hid as its extra; search and ID-card entries pass an
        // empty extra.
        int id = hospital.hid;
        switch (v.getId()) {
            case R.id.layout_person:
                if (personListLayout.getVisibility() == View.VISIBLE) {
                    hidePersonList();
                } else {
                    showPersonList(true);
                }
                break;
            case R.id.tv_skip:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.layout_medical:
                launchActivityWithExtras(ObtainRecordActivity.class, REQUEST_CODE_OBTAIN, getString(R.string.report_medical_card),id+"","");
                break;
            case R.id.layout_scan:
                LogManager.d(TAG,"start scan activity");
                // The scanner opens only from onPermissionGranted, which launches CaptureActivity
                // with REQUEST_CODE_SCAN.
                requestPermission("android.permission.CAMERA");
                break;
            case R.id.layout_search:
                LogManager.d(TAG,"start search activity");
                launchActivityWithExtras(ObtainRecordActivity.class, REQUEST_CODE_OBTAIN, getString(R.string.report_phone_scan),"","");
                break;
            case R.id.layout_sfz:
                LogManager.d(TAG,"start search activity");
                launchActivityWithExtras(ObtainRecordActivity.class, REQUEST_CODE_OBTAIN, getString(R.string.report_sfz_card),"","");
                break;
            case R.id.layout_check_num:
                // Uses code_type "3" and sets from to this class's name, while
                // launchActivityWithExtras forwards whatever from extra this screen was started
                // with.
                launchQueryActivityForResult(ObtainRecordActivity.class, REQUEST_CODE_OBTAIN, getString(R.string.check_num_report),"","3");
                break;
            // Switches to history mode: the list is cleared, paging starts again at 1, and later
            // pulls keep using fetchCheckReports until a person is picked again.
            case R.id.btn_check_his:
                if(selectedPerson == null){
                    showToast(this, R.string.clinic_person_hint, false);
                    return;
                }
                showLoadingDialog(this);
                if (reportAdapter != null) {
                    reportAdapter.clearReports();
                }
                useDefaultQuery = false;
                pageIndex = 1;
                fetchCheckReports(selectedPerson.fid, hospital.code, pageIndex, PAGE_SIZE);
                break;
            case R.id.tv_not_find_report:
                showReportList(false);
                break;
            // The board closes the chooser only once a person is selected, so on first entry the
            // list cannot be dismissed without a choice.
            case R.id.layout_board:
                if(selectedPerson != null && !getPersons().isEmpty()){
                    hidePersonList();
                }
                break;
            case R.id.layout_add_person:
                openAddPersonIfNeeded(true);
                break;
        }
    }

    /**
     * With force false, this opens only when the user has no family members; the add-person button
     * passes true.
     */
    private void openAddPersonIfNeeded(boolean force){
        if(getPersons().isEmpty() || force){
            launchActivityForResult(AddPersonActivity.class, REQUEST_CODE_ADD_PERSON);
        }
    }

    protected void launchActivityForResult(Class<?>cls,int requestCode){
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Besides label, extra and code_type, the child screen gets the hospital id, the selected fid
     * (-1 if none) and maxCardNum. A result of RESULT_OK or 1 comes back to onActivityResult.
     */
    protected void launchActivityWithExtras(Class<?> cls,int requestCode,String label,String extra,String codeType){
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", extra);
        intent.putExtra("code_type",codeType);
        intent.putExtra("from",getFromExtra());
        intent.putExtra("hid",hospital.hid);
        intent.putExtra("fid",selectedPerson != null ? selectedPerson.fid : -1);
        intent.putExtra("max_card_num",maxCardNum);
        startActivityForResult(intent,requestCode);
    }

    /**
     * Starts a screen with no result expected, passing the family id as familyId (-1 if none).
     */
    protected void launchActivityWithLabel(Class<?> cls,String label,String extra){
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", extra);
        intent.putExtra("familyId", selectedPerson != null ? selectedPerson.fid : -1);
        startActivity(intent);
    }

    protected void launchQueryActivityForResult(Class<?> cls,int requestCode,String label,String extra,String codeType){
        Intent intent = new Intent(QueryTypeActivity.this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", extra);
        intent.putExtra("code_type",codeType);
        intent.putExtra("from",QueryTypeActivity.class.getSimpleName());
        intent.putExtra("hid",hospital.hid);
        intent.putExtra("fid",selectedPerson != null ? selectedPerson.fid : -1);
        intent.putExtra("max_card_num",maxCardNum);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Wraps the record in a HashMap under "data" and passes it as the serializable "data" extra.
     */
    private void openMedicalDetail(MedicalLRecord record) {
        if (record != null) {
            Intent intent = new Intent(QueryTypeActivity.this, MedicalDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            HashMap<String, MedicalLRecord> extras = new HashMap<>();
            extras.put("data",record);
            intent.putExtra("data", extras);
            startActivity(intent);
        }else{
            LogManager.d(TAG, " the medical record is null , start to medical detailActivity failed.");
        }
    }

    /**
     * Sends the code to the observers 800 ms after the call, so the result screen launched just
     * before it has time to open before the event arrives. Type 5 is handled by onChange.
     */
    protected void sendCodeResult(final int type, final String code){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObserversManager.getInstance().notifyChange(type,code);
            }
        },800);
    }

    @Override
    public void onDataRefresh(int id) {
    }

    /**
     * 扫到的就诊记录码（sendCodeResult 的类型 5）：用扫码查报告的请求（codetype 2）为所选就诊人在本医院取，
     * 查到没有交给取报告结果页
     */
    @Override
    public void onChange(int id, String msg) {
        // Only event 5 (a scanned visit code) is handled; other ids are ignored.
        if (id != 5) {
            return;
        }
        // Starts from the shared request parameters. A missing person is sent as riid -1.
        Map<String, String> params = RequestManager.getParam(this);
        params.put("riid", String.valueOf(selectedPerson != null ? selectedPerson.fid : -1));
        params.put("hospitalcode", hospital.code);
        params.put("barcode", msg);
        params.put("codetype", "2");
        HttpHelper.postAsync(RequestUrls.URL_QUERY_RECORDS, null, params, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                notifyObtainResult(OnObtainRecordResultListner.GET_ERROR);
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                // On success, the data field is passed on as the obtain result. HTTP or JSON
                // failure, or a thrown IOException, maps to GET_ERROR.
                String body = response.body().string();
                notifyObtainResult(response.isSuccessful() && JsonParseUtil.parseIsSuccessful(body)
                        ? JsonParseUtil.parse2Json(body).optInt("data") : OnObtainRecordResultListner.GET_ERROR);
            }
        });
    }

    /**
     * Sends the obtain-record result to its listeners on the main thread, because HttpHelper
     * callbacks arrive off it.
     */
    private void notifyObtainResult(final int result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ObserversManager.getInstance().notifyOnObtainRecordResultListner(result);
            }
        });
    }

    /**
     * RESULT_OK from the obtain screen finishes this screen with RESULT_OK too. A result of 1
     * means a hospital id came back, which is loaded and applied in place of the current one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_OBTAIN) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if (resultCode == 1) {
                hospital = loadHospital(data.getIntExtra("hid", -1));
                applyHospital(hospital);
                titleText.setText(hospital.name);
            }
        }else if(requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK){
            if (data != null) {
                String result = data.getStringExtra("result");
                String type = data.getStringExtra("CODE_TYPE");
                int typeInt = -1;
                // Maps CODE_TYPE "1" to 1, which opens the obtain screen with the scanned text as
                // its extra, and "2" to 0, which opens the result screen and sends the code as
                // event 5. Any other type leaves -1, and nothing happens.
                switch (type){
                    case "1":
                        typeInt = 1;
                        break;
                    case "2":
                        typeInt = 0;
                        break;
                }
                switch (typeInt){
                    case 0:
                        launchActivityWithLabel(ObtainRecordResultActivity.class,"","");
                        sendCodeResult(5,result);
                        break;
                    case 1:
                        launchQueryActivityForResult(ObtainRecordActivity.class, REQUEST_CODE_OBTAIN, getString(R.string.report_scan),result,type);
                        break;
                }
            }
        }else if (requestCode == REQUEST_CODE_ADD_PERSON && resultCode == RESULT_OK){
            hidePersonList();
            selectedPerson = getPersonById(data.getIntExtra("fid",-1));
            setupPersonList();
            nameText.setText(selectedPerson.name);
            showLoadingDialog(this);
            pageIndex = 1;
            useDefaultQuery = true;
            if (reportAdapter != null) {
                reportAdapter.clearReports();
            }
            fetchMedicalRecords(selectedPerson.fid,hospital.code,pageIndex,PAGE_SIZE);
        }
    }


    @Override
    protected void onPermissionGranted(String permission) {
        launchActivityForResult(CaptureActivity.class, REQUEST_CODE_SCAN);
    }

    /**
     * Results for REQUEST_CODE_PERMISSION go straight to onPermissionGranted with the first
     * permission; other request codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                onPermissionGranted(permissions[0]);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Any failed record query (default, history, scan query or get-record) saves the person cache
     * and returns to the entry panel. Failed department or intro calls only close the dialog.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        LogManager.e(TAG, "error");
        e.printStackTrace();
        if(TextUtils.equals(call.request().url().toString(), TAG_MEDICAL_RECORDS)){
            saveCheckReportCache();
            showReportList(false);
        }else if(TextUtils.equals(call.request().url().toString(), TAG_MEDICAL_RECORDS_MORE) || TextUtils.equals(call.request().url().toString(), RequestUrls.URL_QUERY_RECORDS)){
            saveCheckReportCache();
            showReportList(false);
        }else if(TextUtils.equals(call.request().url().toString(), RequestUrls.URL_GET_RECORD)){
            saveCheckReportCache();
            showReportList(false);
        }
    }

    /**
     * Routes a reply by its request URL. A reply counts as successful only when both the HTTP
     * status and the JSON success flag say so; any other reply returns to the entry panel and
     * shows the server's msg unless handleCommonError handled it.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        String result = response.body().string();
        LogManager.d(TAG, " onResponse : "+result);
        if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(result))  {
            if (TextUtils.equals(response.request().url().toString(),TAG_DEPARTMENTS)) {
                List<String>list = new ArrayList<>();
                List<Department>departments = JsonParseUtil.parseDepartments(result);
                for (Department department : departments) {
                    list.add(department.name);
                }
                showDepartments(list);

            }else if(TextUtils.equals(response.request().url().toString(), TAG_MEDICAL_RECORDS) || TextUtils.equals(response.request().url().toString(), RequestUrls.URL_QUERY_RECORDS)){
                // Default-query and scan-query records are parsed with isRed 1, so new ones carry
                // a red dot.
                List<MedicalLRecord> medicalLRecords = parseMedicalRecords(result, 1);
                // An empty first page means no reports: a toast is shown and the entry panel comes
                // back. An empty later page is still appended (with nothing added) and pageIndex
                // still advances. Example: page 1 returns 8 records, they are shown, and pageIndex
                // becomes 2 for the next pull up.
                if(medicalLRecords.isEmpty() && pageIndex == 1){
                    showToast(this, R.string.no_report_tip, true);
                    showReportList(false);
                }else{
                    showReports(medicalLRecords,false);
                    stopRefreshing();
                    pageIndex ++;
                }
                // The person is cached whether or not reports were found, so reopening the screen
                // queries the same person.
                saveCheckReportCache();
            }else if(TextUtils.equals(response.request().url().toString(), TAG_MEDICAL_RECORDS_MORE)){
                List<MedicalLRecord> medicalLRecords = parseMedicalRecords(result, 0);
                if(medicalLRecords.isEmpty() && pageIndex == 1){
                    showToast(this, R.string.no_report_tip, true);
                    showReportList(false);
                }else{
                    showReports(medicalLRecords,false);
                    stopRefreshing();
                    pageIndex ++;
                }
                saveCheckReportCache();
            }else if(response.request().url().toString().equals(TAG_CHECK_REPORT_INTRO)){
                String intro  = parseCheckReportIntro(result);
                setTipText(intro);
            }
        } else {
            // Failed replies also save the cache, so the chosen person is remembered even when the
            // query fails.
            showReportList(false);
            saveCheckReportCache();
            if(!handleCommonError(result)){
                JSONObject object = JsonParseUtil.parse2Json(result);
                String msg = "";
                if(object != null){
                    msg = object.optString("msg");
                }
                if(!TextUtils.isEmpty(msg)){
                    showToast(this, msg, true);
                }
            }
        }
    }

    /**
     * Two lists share this handler. A row in the person chooser selects that person, resets to the
     * default query from page 1, caches the choice and updates the red dot. A row in the report
     * list marks that report read and opens it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.list_persons) {
            hidePersonList();
            PersonAdapter personAdapter = (PersonAdapter) parent.getAdapter();
            personAdapter.setSelectedPosition(position);
            personAdapter.notifyDataSetChanged();
            selectedPerson = (Family) personAdapter.getItem(position);
            pageIndex = 1;
            fetchMedicalRecords(selectedPerson.fid, hospital.code, pageIndex,PAGE_SIZE);
            showLoadingDialog(this);
            useDefaultQuery = true;
            if (reportAdapter != null) {
                reportAdapter.clearReports();
            }
            nameText.setText(selectedPerson.name);
            saveCheckReportCache();
            findViewById(R.id.img_red_tip).setVisibility(hasRedRecord() ? View.VISIBLE : View.INVISIBLE);
        } else {
            // The refreshable list puts one row before the reports, so position 1 is the first
            // report.
            MedicalLRecord medicalLRecord = (MedicalLRecord) reportAdapter.getItem(position - 1);
            medicalLRecord.isRed = 0;
            // The flag is cleared both on the adapter's object and on the stored auto-obtained row
            // with the same mid, so later parses keep isRed 0 for this report.
            MedicalLRecord storedRecord = MedicalRecordDbHelper.selecte(this, "mid=" + sqlQuote(medicalLRecord.mid) +" AND isAutoObtain='1'" , null, false);
            storedRecord.isRed = 0;
            MedicalRecordDbHelper.update(this, storedRecord, new String[0]);
            reportAdapter.notifyDataSetChanged();
            openMedicalDetail(medicalLRecord);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // 下拉从第一页重新查
        pageIndex = 1;
        // Clearing first makes the page-1 reply replace the list, because onResponse always
        // appends.
        if (reportAdapter != null) {
            reportAdapter.clearReports();
        }
        // Uses the same query mode as the current list, so a pull down in history mode reloads
        // history.
        onPullUpToRefresh(refreshView);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // selectedPerson must be set here; the list is only shown after a person's query.
        if(useDefaultQuery) {
            fetchMedicalRecords(selectedPerson.fid, hospital.code, pageIndex, PAGE_SIZE);
        }else{
            fetchCheckReports(selectedPerson.fid, hospital.code, pageIndex, PAGE_SIZE);
        }
    }

    /**
     * Adapter over a list it does not copy; clear, replace and append all change the list given to
     * the constructor.
     */
    private static class ReportAdapter extends BaseAdapter {

        private List<MedicalLRecord> reports;
        private Context context;
        private LayoutInflater inflater;

        ReportAdapter(List<MedicalLRecord> records, Context context) {
            this.reports = records;
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        void appendReports(List<MedicalLRecord> newData) {
            this.reports.addAll(newData);
            notifyDataSetChanged();
        }

        public void replaceReports(List<MedicalLRecord> newData){
            this.reports.clear();
            this.reports.addAll(newData);
            notifyDataSetChanged();
        }

        public void clearReports(){
            if(reports != null){
                reports.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public Object getItem(int position) {
            return reports.get(position);
        }

        /**
         * The id is the report's mid read as a long.
         */
        @Override
        public long getItemId(int position) {
            return Long.parseLong(reports.get(position).mid);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReportViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_simple_report, null);
                holder = new ReportViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.indicatorView = (ImageView) convertView.findViewById(R.id.ic_indicator);
                holder.dividerView = convertView.findViewById(R.id.diver);
                convertView.setTag(holder);
            } else {
                holder = (ReportViewHolder) convertView.getTag();
            }

            MedicalLRecord record = reports.get(position);
            holder.nameView.setText(context.getResources().getString(R.string.s_report,record.departmentname));
            holder.timeView.setText(record.checkTime);
            // The red indicator shows for any non-zero isRed.
            holder.indicatorView.setVisibility(record.isRed == 0 ? View.INVISIBLE : View.VISIBLE);
            // The last row hides its divider; each other row turns it back on, because views are
            // reused.
            if(position == getCount() - 1){
                holder.dividerView.setVisibility(View.GONE);
            }else{
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Caches the row's child views in the row's tag, so a reused view does not look them up
         * again.
         */
        class ReportViewHolder {
            TextView nameView;
            TextView timeView;
            ImageView indicatorView;
            View dividerView;
        }

    }
}
