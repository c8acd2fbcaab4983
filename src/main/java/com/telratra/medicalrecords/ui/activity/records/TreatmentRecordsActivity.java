package com.telratra.medicalrecords.ui.activity.records;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.dao.MyRegisterHospitalDao;
import com.telratra.medicalrecords.dao.UserDao;
import com.telratra.medicalrecords.common.parser.RecordParser;
import com.telratra.medicalrecords.common.tools.ChangeNotifier;
import com.telratra.medicalrecords.common.tools.Logger;
import com.telratra.medicalrecords.common.utils.JsonUtils;
import com.telratra.medicalrecords.common.utils.StringUtils;
import com.telratra.medicalrecords.listener.DataChangeListener;
import com.telratra.medicalrecords.net.ApiCallbacks;
import com.telratra.medicalrecords.net.ApiFactory;
import com.telratra.medicalrecords.net.ApiService;
import com.telratra.medicalrecords.entities.MyRegisterHospitalEntity;
import com.telratra.medicalrecords.entities.UserInfo;
import com.telratra.medicalrecords.ui.adapter.RegisterRecordAdapter;
import com.telratra.medicalrecords.ui.activity.user.MyRegisterDetailActivity;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import e.ad;
import e.e_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists registration records of the current user for the single real name passed in. It shows
 * stored rows first and then reloads from the server. Pulling reloads page 1 or appends the next
 * page, with 8 records per page.
 */
public class TreatmentRecordsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.e_2, DataChangeListener {

	private static final String TAG = "TreatmentRecordsActivity";
	private PullToRefreshListView pullToRefreshList;
	private ListView listView;
	private UserInfo user;
	private List<MyRegisterHospitalEntity> registerRecords;
	private List<MyRegisterHospitalEntity> cachedRecords;
	private RegisterRecordAdapter adapter;
	private int pageIndex = 1;
	private e_2 pendingCall;
	private ApiService requestBuilder = new ApiFactory<ApiService>()
			.create(ApiFactory.ApiType.NONE);
	private String realName="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_medicalhistory);
		StringUtils.init(this);

		//与该就医记录相关的真实姓名
		realName=getIntent().getExtras().getString("faimyName");

		initViews();
		initData();

		ChangeNotifier.getInstance().register(this);
	}

    public void initViews() {
        user = UserDao.getCurrentUser(this);

        pullToRefreshList = (PullToRefreshListView) findViewById(R.id.registerhospital_listview);
        registerRecords = new ArrayList<MyRegisterHospitalEntity>();
        cachedRecords = new ArrayList<MyRegisterHospitalEntity>();
        pullToRefreshList.setOnRefreshListener(this);
        pullToRefreshList.setScrollingWhileRefreshingEnabled(true);

        //上拉下拉都支持的模式
        pullToRefreshList.setMode(PullToRefreshBase.b_2.BOTH);

        pullToRefreshList.a(false, true).setPullLabel("上拉加载...");
        pullToRefreshList.a(false, true).setRefreshingLabel("正在加载...");
        pullToRefreshList.a(false, true).setReleaseLabel("松开加载更多...");

        listView = pullToRefreshList.getRefreshableView();
        pullToRefreshList.setOnItemClickListener(this);

    }

    public void initData() {
        registerRecords = MyRegisterHospitalDao.query(this,
                "mid='" + user.mid + "' AND realname='" + escapeSql(realName) + "'", null, false);

        // The adapter is created here only when stored rows exist; otherwise the first successful
        // page creates it. Paging, clicks and onDataChanged all use adapter.
        if (registerRecords.size() != 0) {
            adapter = new RegisterRecordAdapter(this, registerRecords);
            listView.setAdapter(adapter);
            updateEmptyState(registerRecords);
            //请求最新数据
            requestRecords(pageIndex, "8");
        } else {
            requestRecords(pageIndex, "8");
        }

        // Both callbacks of the request dismiss this loading indicator.
        showLoading(this);
    }

    // 转义单引号，避免拼接的查询条件被破坏
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void updateEmptyState(List<MyRegisterHospitalEntity> comments) {

        boolean hasList = comments != null && !comments.isEmpty();

        if (hasList) {
            findViewById(R.id.registerhospital_listview_layout).setVisibility(View.VISIBLE);

            findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
        } else {
            findViewById(R.id.registerhospital_listview_layout).setVisibility(View.GONE);

            findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
        }
    }

    public void requestRecords(final int pageIndex, String pageSize) {
        // Cancels the previous call so only one page-1 load is pending at a time.
        cancelPendingCall();
        pendingCall = requestBuilder.queryRegisterRecords(this, pageIndex, pageSize,
                new ApiCallbacks.ResponseCallback() {

                    @Override
                    public void onFailure(e_2 call, IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateEmptyState(registerRecords);
                                dismissLoading();
                                pullToRefreshList.f();
                            }
                        });

                    }

                    @Override
                    public void onResponse(e_2 call, ad response) throws IOException {
                        dismissLoading();
                        String body = response.h().g();

                        Logger.debug(TAG, "就医记录返回实体为" + body.length());

                        // On a failed status or invalid JSON, the database and the list stay as
                        // they were.
                        if (response.d() && JsonUtils.isValidJson(body)) {

                            //数据库查询
                            List<MyRegisterHospitalEntity> oldList = MyRegisterHospitalDao.query(
                                    TreatmentRecordsActivity.this, "mid=" + user.mid, null, false);

                            //清空老数据
                            MyRegisterHospitalDao.delete(
                                    TreatmentRecordsActivity.this,oldList);

                            //重新配置数据
                            List<MyRegisterHospitalEntity> registerList = RecordParser
                                    .parseRegisterRecords(body);
							// Stamps mid on each record so stored rows can be found by user.
							for(final MyRegisterHospitalEntity myEntity:registerList){
								myEntity.mid=user.getMid();
							}

                            //之后再筛查真实姓名相同的
                            List<MyRegisterHospitalEntity> sameRealnameList=new ArrayList<MyRegisterHospitalEntity>();

                            for(MyRegisterHospitalEntity myEntity:registerList){
                                if(realName.equals(myEntity.realname)){
                                    sameRealnameList.add(myEntity);
                                }
                            }

                            // Replaces the list rather than mutating it. The posted runnable
                            // builds a new adapter around it.
                            registerRecords=sameRealnameList;

                            // 加入数据库
							MyRegisterHospitalDao.insert(TreatmentRecordsActivity.this, registerRecords);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter = new RegisterRecordAdapter(TreatmentRecordsActivity.this, registerRecords);
                                    listView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();

                                    updateEmptyState(registerRecords);

                                    pullToRefreshList.f();

                                }
                            });

                        }
                    }

                });

    }

    @Override
    protected void onDestroy() {
        cancelPendingCall();

        ChangeNotifier.getInstance().unregister(this);
        super.onDestroy();
    }

    private void cancelPendingCall() {
        if (pendingCall != null && !pendingCall.e()) {
            pendingCall.c();
        }
    }

    @Override
    public void a(PullToRefreshBase refreshView) {
        // Both checks run on every callback. The first resets to page 1 and reloads; the second
        // advances pageIndex and appends.
        if (pullToRefreshList.h()) {
            pageIndex = 1;
            requestRecords(pageIndex, "8");
        } else {
            pullToRefreshList.f();
        }

        if (pullToRefreshList.i()) {
            // pageIndex is advanced before the request and is not rolled back when it fails.
            pageIndex++;
            loadMoreRecords(pageIndex, "8");
        } else {
            // 停止刷新
            pullToRefreshList.f();
        }


    }

	public void loadMoreRecords(int pageIndex, String pageSize){
        // Overwrites pendingCall without cancelling it first, so onDestroy can cancel only the
        // latest call.
        pendingCall = requestBuilder.queryRegisterRecords(this, pageIndex, pageSize,
                new ApiCallbacks.ResponseCallback() {
                    @Override
                    public void onFailure(e_2 call, IOException e) {

                        dismissLoading();

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                updateEmptyState(registerRecords);

                                pullToRefreshList.f();

                            }
                        });

                    }

                    @Override
                    public void onResponse(e_2 call, ad response) throws IOException {

                        dismissLoading();

                        String body = response.h().g();

                        Logger.debug(TAG, "下拉请求成功。" + body.length());

                        if (response.d() && JsonUtils.isValidJson(body)) {
                            List<MyRegisterHospitalEntity> registerList = RecordParser.parseRegisterRecords(body);
                            for(final MyRegisterHospitalEntity medicalEntity:registerList){
                                medicalEntity.mid=user.getMid();
                            }

                            cachedRecords.clear();
                            //之后再筛查真实姓名相同的
                            List<MyRegisterHospitalEntity> sameRealnameList=new ArrayList<MyRegisterHospitalEntity>();

                            for(MyRegisterHospitalEntity medicalEntity:registerList){
                                if(realName.equals(medicalEntity.realname)){
                                    sameRealnameList.add(medicalEntity);
                                }
                            }

                            cachedRecords.addAll(sameRealnameList);
                            // 加入数据库
                            MyRegisterHospitalDao.insert(TreatmentRecordsActivity.this, registerList);


                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (cachedRecords.size() != 0) {
                                        // 停止刷新
                                        pullToRefreshList.f();

                                        adapter.updateData(cachedRecords);
                                    } else {
                                        // 停止刷新
                                        pullToRefreshList.f();

                                    }

                                }
                            });

                        }
                    }

                });
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.info(TAG, "每条就医记录的parent＝" + parent);
		Logger.info(TAG, "每条就医记录的view＝" + view);
		Logger.info(TAG, "-----点击了-----就医记录的item ----position:" + position + "----id----" + id);

		// List positions are one greater than adapter positions, hence position - 1.
		final MyRegisterHospitalEntity registerEntity= (MyRegisterHospitalEntity) adapter.getItem(position - 1);

		Intent detailIntent= new Intent(TreatmentRecordsActivity.this, MyRegisterDetailActivity.class);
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
		// status is stored as a string because the detail screen receives every field as a string.
		bundleDetail.putString("status",  registerEntity.status+"");
		bundleDetail.putString("treatmentnotice",  registerEntity.treatmentnotice);
		bundleDetail.putString("reghistoryid",  registerEntity.reghistoryid);
		detailIntent.putExtras(bundleDetail);
		detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(detailIntent);

	}

	@Override
	public void onDataChanged() {
		registerRecords.clear();
		cachedRecords.clear();
		//查询数据库的数据
		List<MyRegisterHospitalEntity> registrationRecordsList= MyRegisterHospitalDao.query(this, "mid='" + user.getMid()+"' AND realname='" + escapeSql(realName) + "'", null, false);
		//更新适配器
		if (registrationRecordsList.size() != 0) {
			adapter.updateData(registrationRecordsList);
		}
	}

}
