/*
 * Shows the logged-in user's hospital registration records for one real name passed in the intent:
 * rows stored in the local database first, then server data. Opening the screen or pulling down
 * requests page 1 with eight records per page; each successful response replaces this name's
 * stored rows and rebuilds the adapter. Pulling up requests the next page, stores it, and hands
 * this name's records to the adapter. Server callbacks post their UI changes through mHandler, and
 * a data-change listener reloads the list from the database.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.MyRegisterHospitalDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.listener.DataChangeListener;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.ApiService;
import com.telratra.medicalrecords.entities.MyRegisterHospitalEntity;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.adapter.RegisterRecordAdapter;
import com.telratra.medicalrecords.ui.activity.user.MyRegisterDetailActivity;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TreatmentRecordsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener, DataChangeListener {

	private static final String TAG = "TreatmentRecordsActivity";
	private PullToRefreshListView pullToRefreshList;
	private ListView listView;
	private UserEntity user;
	private List<MyRegisterHospitalEntity> registerRecords;
	/**
	 * Records from the last pull-up page that match realName; cleared and refilled for each page.
	 */
	private List<MyRegisterHospitalEntity> cachedRecords;
	private RegisterRecordAdapter adapter;
	/**
	 * Page last requested: reset to 1 on pull-down and incremented before each pull-up, so the
	 * first pull-up after a refresh asks for page 2.
	 */
	private int pageIndex = 1;
	/**
	 * The most recent request, kept so it can be cancelled before a new refresh and when the
	 * screen is destroyed.
	 */
	private Call pendingCall;
	private ApiService requestBuilder = new ApiFactory<ApiService>()
			.create(ApiFactory.ApiType.NONE);
	private String realName="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_medicalhistory);
		Utils.goBack(this);

		//与该就医记录相关的真实姓名
		realName=getIntent().getExtras().getString("faimyName");

		initViews();
		initData();

		// Registered after the views and data are set up, because onDataChanged uses user and
		// listView.
		ObserversManager.getInstance().registerOnDataChangeListener(this);
	}

    public void initViews() {
        // Loaded first, because initData and the response callbacks read user's id.
        user = UserEntityDbHelper.selectLoginUser(this);

        pullToRefreshList = (PullToRefreshListView) findViewById(R.id.registerhospital_listview);
        registerRecords = new ArrayList<MyRegisterHospitalEntity>();
        cachedRecords = new ArrayList<MyRegisterHospitalEntity>();
        pullToRefreshList.setOnRefreshListener(this);
        // Lets the list keep scrolling while a refresh is running.
        pullToRefreshList.setScrollingWhileRefreshingEnabled(true);

        //上拉下拉都支持的模式
        pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);

        // The proxy for (false, true) is the bottom loading layout, so these labels apply only to
        // pulling up.
        pullToRefreshList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        pullToRefreshList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        pullToRefreshList.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

        // The inner ListView holds the adapter; the wrapper handles the pulling.
        listView = pullToRefreshList.getRefreshableView();
        pullToRefreshList.setOnItemClickListener(this);

    }

    public void initData() {
        // Reads this user's stored rows for this real name, with quotes in the name escaped for
        // the SQL string.
        registerRecords = MyRegisterHospitalDbHelper.selecteAll(this,
                "mid='" + user.uid + "' AND realname='" + escapeSql(realName) + "'", null, false);

        // Stored rows are shown at once; in both branches page 1 is then requested from the
        // server.
        if (registerRecords.size() != 0) {
            adapter = new RegisterRecordAdapter(this, registerRecords);
            listView.setAdapter(adapter);
            updateEmptyState(registerRecords);
            //请求最新数据
            requestRecords(pageIndex, "8");
        } else {
            requestRecords(pageIndex, "8");
        }

        // Shown after the request starts; the response callbacks dismiss it.
        showLoadingDialog(this);
    }

    // 转义单引号，避免拼接的查询条件被破坏
    private static String escapeSql(String value) {
        // Doubles each single quote so the name stays inside its quoted SQL literal. Example: a'b
        // becomes a''b; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Shows the list layout when records has rows, otherwise the unsupported layout; null counts
     * as empty.
     */
    private void updateEmptyState(List<MyRegisterHospitalEntity> records) {

        boolean hasList = records != null && !records.isEmpty();

        if (hasList) {
            findViewById(R.id.registerhospital_listview_layout).setVisibility(View.VISIBLE);

            findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
        } else {
            findViewById(R.id.registerhospital_listview_layout).setVisibility(View.GONE);

            findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any earlier request first, so only the latest page-1 response replaces the stored
     * rows.
     */
    public void requestRecords(final int pageIndex, String pageSize) {
        cancelPendingCall();
        pendingCall = requestBuilder.queryRegisterRecords(this, pageIndex, pageSize,
                new ApiCallbacks.ResponseCallback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On failure the list keeps whatever it already shows; only the dialog and
                        // the refresh indicator are closed.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateEmptyState(registerRecords);
                                dismissLoadingDialog();
                                pullToRefreshList.onRefreshComplete();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        dismissLoadingDialog();
                        // The body can be read only once, so it is kept for both the success check
                        // and the parsing.
                        String body = response.body().string();

                        LogManager.d(TAG, "就医记录返回实体为" + body.length());

                        // Both the HTTP status and the success flag in the JSON must hold;
                        // otherwise nothing is stored or redrawn.
                        if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(body)) {

                            //数据库查询
                            // Only this name's rows: the other members' stored bookings stay.
                            List<MyRegisterHospitalEntity> oldList = MyRegisterHospitalDbHelper.selecteAll(
                                    TreatmentRecordsActivity.this, "mid='" + user.uid + "' AND realname='" + escapeSql(realName) + "'", null, false);

                            //清空老数据
                            MyRegisterHospitalDbHelper.deleteAll(
                                    TreatmentRecordsActivity.this,oldList);

                            //重新配置数据
                            List<MyRegisterHospitalEntity> registerList = JsonParseUtil
                                    .parseMyRegisters(body);
							// Stamps each parsed record with the logged-in user's id, which the
							// database queries filter on as mid.
							for(final MyRegisterHospitalEntity myEntity:registerList){
								myEntity.mid=user.getUid();
							}

                            //之后再筛查真实姓名相同的
                            List<MyRegisterHospitalEntity> sameRealnameList=new ArrayList<MyRegisterHospitalEntity>();

                            for(MyRegisterHospitalEntity myEntity:registerList){
                                // realName.equals means records with a null realname never match.
                                if(realName.equals(myEntity.realname)){
                                    sameRealnameList.add(myEntity);
                                }
                            }

                            // Only this name's records are kept, stored and shown; the delete
                            // above removed their old copies, so page 1 replaces them.
                            registerRecords=sameRealnameList;

                            // 加入数据库
							MyRegisterHospitalDbHelper.insertAll(TreatmentRecordsActivity.this, registerRecords);

                            // A new adapter is built because registerRecords now refers to a new
                            // list.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter = new RegisterRecordAdapter(TreatmentRecordsActivity.this, registerRecords);
                                    listView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();

                                    updateEmptyState(registerRecords);

                                    pullToRefreshList.onRefreshComplete();

                                }
                            });

                        }
                    }

                });

    }

    @Override
    protected void onDestroy() {
        // Cancels the outstanding request so it does not keep running after the screen is gone.
        cancelPendingCall();

        // Unregisters so the manager no longer calls onDataChanged on this activity.
        ObserversManager.getInstance().unregisterOnDataChangeListener(this);
        super.onDestroy();
    }

    private void cancelPendingCall() {
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // The two checks run independently. A pull-down (header shown) requests page 1 and the
        // footer branch then calls onRefreshComplete; a pull-up (footer shown) first completes the
        // header branch, then requests the next page. Example: after a refresh, a pull-up moves
        // pageIndex from 1 to 2.
        if (pullToRefreshList.isHeaderShown()) {
            pageIndex = 1;
            requestRecords(pageIndex, "8");
        } else {
            pullToRefreshList.onRefreshComplete();
        }

        if (pullToRefreshList.isFooterShown()) {
            pageIndex++;
            loadMoreRecords(pageIndex, "8");
        } else {
            // 停止刷新
            pullToRefreshList.onRefreshComplete();
        }


    }

	/**
	 * Fetches one further page and passes its matching records to adapter.updateData; it does not
	 * delete this name's stored rows first.
	 */
	public void loadMoreRecords(int pageIndex, String pageSize){
        pendingCall = requestBuilder.queryRegisterRecords(this, pageIndex, pageSize,
                new ApiCallbacks.ResponseCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        dismissLoadingDialog();

                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                updateEmptyState(registerRecords);

                                pullToRefreshList.onRefreshComplete();

                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        dismissLoadingDialog();

                        String body = response.body().string();

                        LogManager.d(TAG, "下拉请求成功。" + body.length());

                        if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(body)) {
                            List<MyRegisterHospitalEntity> registerList = JsonParseUtil.parseMyRegisters(body);
                            for(final MyRegisterHospitalEntity medicalEntity:registerList){
                                medicalEntity.mid=user.getUid();
                            }

                            // Cleared first so cachedRecords holds only this page's matches.
                            cachedRecords.clear();
                            //之后再筛查真实姓名相同的
                            List<MyRegisterHospitalEntity> sameRealnameList=new ArrayList<MyRegisterHospitalEntity>();

                            for(MyRegisterHospitalEntity medicalEntity:registerList){
                                if(realName.equals(medicalEntity.realname)){
                                    sameRealnameList.add(medicalEntity);
                                }
                            }

                            // Every parsed record of the page is stored whatever its realname,
                            // while only the matches reach the adapter.
                            cachedRecords.addAll(sameRealnameList);
                            // 加入数据库
                            MyRegisterHospitalDbHelper.insertAll(TreatmentRecordsActivity.this, registerList);


                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The refresh indicator stops either way; the adapter is
                                    // updated only when this page had matches.
                                    if (cachedRecords.size() != 0) {
                                        // 停止刷新
                                        pullToRefreshList.onRefreshComplete();

                                        adapter.updateData(cachedRecords);
                                    } else {
                                        // 停止刷新
                                        pullToRefreshList.onRefreshComplete();

                                    }

                                }
                            });

                        }
                    }

                });
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogManager.i(TAG, "每条就医记录的parent＝" + parent);
		LogManager.i(TAG, "每条就医记录的view＝" + view);
		LogManager.i(TAG, "-----点击了-----就医记录的item ----position:" + position + "----id----" + id);

		// position counts the refreshable list's header row, so one is subtracted to get the
		// adapter index.
		final MyRegisterHospitalEntity registerEntity= adapter.getItem(position - 1);

		Intent detailIntent= new Intent(TreatmentRecordsActivity.this, MyRegisterDetailActivity.class);
		// Copies the record's fields as strings; status is turned into a string by concatenation.
		Bundle bundleDetail=new Bundle();
		bundleDetail.putString("reserveid", registerEntity.reserveid);
		bundleDetail.putString("realname", registerEntity.realname);
		bundleDetail.putString("password", registerEntity.password);
		bundleDetail.putString("hospitalid", registerEntity.hospitalid);
		bundleDetail.putString("hospitalname", registerEntity.hospitalname);
		bundleDetail.putString("departmentname", registerEntity.departmentname);
		bundleDetail.putString("regdate", registerEntity.regdate);
		bundleDetail.putString("regtime", registerEntity.regtime);
		bundleDetail.putString("doctorname", registerEntity.doctorname);
		bundleDetail.putString("doctorrank", registerEntity.doctorrank);
		bundleDetail.putString("isexpert",  registerEntity.isexpert);
		bundleDetail.putString("status",  registerEntity.status+"");
		bundleDetail.putString("treatmentnotice",  registerEntity.treatmentnotice);
		bundleDetail.putString("reghistoryid",  registerEntity.reghistoryid);
		detailIntent.putExtras(bundleDetail);
		// FLAG_ACTIVITY_SINGLE_TOP reuses the detail screen if it is already on top of the stack
		// instead of starting another.
		detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(detailIntent);

	}

	@Override
	public void onDataChanged() {
		// Clears both lists, then reloads this user's rows for this name from the database.
		registerRecords.clear();
		cachedRecords.clear();
		//查询数据库的数据
		List<MyRegisterHospitalEntity> registrationRecordsList= MyRegisterHospitalDbHelper.selecteAll(this, "mid='" + user.getUid()+"' AND realname='" + escapeSql(realName) + "'", null, false);
		//更新适配器
		if (registrationRecordsList.size() != 0) {
			// A first load that failed with no stored rows left no adapter.
			if (adapter == null) {
				adapter = new RegisterRecordAdapter(this, registerRecords);
				listView.setAdapter(adapter);
			}
			// Hands the reloaded rows to the adapter; when the query returns none, nothing is
			// redrawn.
			adapter.updateData(registrationRecordsList);
			updateEmptyState(registerRecords);
		}
	}

}
