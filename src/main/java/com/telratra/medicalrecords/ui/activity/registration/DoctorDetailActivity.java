/*
 * Shows one doctor's profile and lets the user follow them, read reviews and book a time slot. The
 * doctor id from the launching Intent drives a detail request, whose parsed JSON fills the fields
 * that bindDoctorInfo and bindLists copy into the views. Picking a schedule row requests that
 * day's time slots, which open in a right-hand drawer; picking a free slot packs the cached fields
 * into a string array for BookingRegisterOkActivity. Network calls are tracked per URL in
 * requestMap, and every response arrives in onResponse or onFailure, which route by request URL
 * and post view updates through mHandler.
 */
package com.telratra.medicalrecords.ui.activity.registration;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.db.DepartmentDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.AbViewUtil;
import com.telratra.medicalrecords.api.ApiCallbacks;
import com.telratra.medicalrecords.api.ApiFactory;
import com.telratra.medicalrecords.api.RegistrationApi;
import com.telratra.medicalrecords.entities.Comment;
import com.telratra.medicalrecords.entities.Department;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.RegisterTimeSlot;
import com.telratra.medicalrecords.entities.Schedule;
import com.telratra.medicalrecords.ui.adapter.CommentAdapter;
import com.telratra.medicalrecords.ui.adapter.DrawerListAdapter;
import com.telratra.medicalrecords.ui.adapter.ScheduleAdapter;
import com.telratra.medicalrecords.ui.activity.user.BookingRegisterOkActivity;
import com.telratra.medicalrecords.ui.activity.user.DoctorGoodSkillActivity;
import com.telratra.medicalrecords.ui.activity.user.DoctorIntroductionActivity;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医生详情页面
 * 
 */
public class DoctorDetailActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener, ApiCallbacks.ResponseCallback,
		ScheduleAdapter.OnScheduleClickListener  {
	private static final String TAG = "DoctorDetailActivity";
	/**
	 * Result code set by updateAttention after each follow toggle; the back key and back button
	 * later replace it with RESULT_OK.
	 */
	private static final int ATTENTION_RESULT_CODE = 1001;
	/**
	 * Together with the two constants below, these are keys into requestMap and values that
	 * onResponse and onFailure compare with the request URL to route a reply.
	 */
	private static final String DETAIL_URL = RequestUrls.URL_DOCTOR_DETAIL;
	private static final String ATTENTION_URL = RequestUrls.URL_DOCTOR_ATTENTION;
	private static final String TIME_SLOT_URL = RequestUrls.URL_DOCTOR_TIME_SLOT;
	private DisplayImageOptions imageOptions;
	
	private PullToRefreshScrollView refreshLayout;
	private ImageView avatarView;
	private TextView nameView;
	private TextView gradeView;
	private TextView orderCountView;
	private TextView attentionCountView;
	private TextView hospitalDepartmentView;
	private TextView specialtyView;
	private TextView departmentView;
	private TextView introView;
	private TextView valueCountView;
	private TextView attentionButton;
	
	private ListView commentListView;
	private ListView scheduleListView;
	private DrawerLayout drawerLayout;	

	/**
	 * Holds at most one live Call per URL constant, because each request method cancels and
	 * removes the earlier one under the same key first.
	 */
	private Map<String, Call> requestMap = new HashMap<String, Call>();
	private RegistrationApi api = (RegistrationApi) new ApiFactory<>()
			.create(ApiFactory.ApiType.REGISTRATION);

	private List<Comment> comments = new ArrayList<Comment>();
	private List<Schedule> schedules = new ArrayList<Schedule>();
	private List<RegisterTimeSlot> timeSlots = new ArrayList<RegisterTimeSlot>();

	/**
	 * Set to -1 when the launching Intent carries no "doctorId" long extra, and that value is
	 * still sent to the server.
	 */
	private long doctorId;
	private String hospitalId;
	private long departmentId;
	private String doctorName;
	private String doctorRank;
	private String doctorPhoto;
	private String hospitalName;
	private String departmentName;
	private String specialty;
	private String intro;
	private int orderCount;
	private int commentCount;
	private int attentionCount;
	private double registerFee;
	private double clinicFee;
	private double expertFee;
	/**
	 * Mirrors the server's "iscollected" flag after a detail load, then flips on each successful
	 * follow toggle.
	 */
	private boolean attented;
	private boolean isExpert;
	private String hospitalNotice;
	private String treatmentNotice;
	/**
	 * Date of the last tapped schedule row, kept so buildBookingParams can put it at index 6 after
	 * the slot request returns.
	 */
	private String selectedDate;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_detail);

		// The id must be read before requestDetail, which sends it as a string.
		doctorId = getDoctorId();
		initViews();
		showLoadingDialog(this);
		requestDetail(doctorId);
	}

	private String[] getParamExtra() {
		return getIntent().getStringArrayExtra("params");
	}

	private long getDoctorId() {
		return getIntent().getLongExtra("doctorId", -1);
	}

	private void initViews() {
		refreshLayout = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		avatarView = (ImageView) findViewById(R.id.img_icon);
		nameView = (TextView) findViewById(R.id.tv_name);
		gradeView = (TextView) findViewById(R.id.tv_grade);
		orderCountView = (TextView) findViewById(R.id.tv_order_count);
		attentionCountView = (TextView) findViewById(R.id.tv_attention_count);
		attentionButton = (TextView) findViewById(R.id.tv_attention);
		hospitalDepartmentView = (TextView) findViewById(R.id.tv_hospital_department);
		specialtyView = (TextView) findViewById(R.id.tv_specialty_desc);
		departmentView = (TextView) findViewById(R.id.tv_department);
		introView = (TextView) findViewById(R.id.tv_intro_desc);
		valueCountView = (TextView) findViewById(R.id.tv_value_count);

		commentListView = (ListView) findViewById(R.id.list_comment);
		scheduleListView = (ListView) findViewById(R.id.list_schedule);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Locking closed stops swipe gestures from opening the drawer; it opens only through
		// openDrawer in showTimeSlotDrawer.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		attentionButton.setOnClickListener(this);
		findViewById(R.id.backBtn).setOnClickListener(this);
		findViewById(R.id.tv_intro_more).setOnClickListener(this);
		findViewById(R.id.tv_value_more).setOnClickListener(this);
		specialtyView.setOnClickListener(this);
		refreshLayout.setOnRefreshListener(this);

		ScrollView sv = refreshLayout.getRefreshableView();
		// Turns off the overscroll glow of the inner ScrollView so it does not compete with the
		// pull-to-refresh gesture.
		sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	/** 设置内容区域是否可见 */
	private void setContentVisible(boolean visible) {
		if (visible) {
			findViewById(R.id.layout_header).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_content).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_header).setVisibility(View.GONE);
			findViewById(R.id.layout_content).setVisibility(View.GONE);
		}
	}

	private void bindDoctorInfo() {
		// A new options object is built on every bind; an empty or failing photo URL falls back to
		// the default portrait.
		ImageloaderHelper.display(doctorPhoto, avatarView, buildImageOptions());
		nameView.setText(doctorName);
		gradeView.setText(doctorRank);
		orderCountView.setText(getString(R.string.order_count, orderCount));
		attentionCountView.setText(getString(R.string.attention_count,
				attentionCount));
		// Joined with a plain comma, so empty names from the JSON still give a string such as ","
		// rather than a null.
		String hospitalAndDepartment = hospitalName
				+ "," + departmentName;
		hospitalDepartmentView.setText(hospitalAndDepartment);
		specialtyView.setText(specialty);
		departmentView.setText(departmentName);
		introView.setText(intro);
		valueCountView.setText(getString(R.string.valu_count, commentCount));

	}

	/** 绑定列表的数据源 */
	private void bindLists() {
		// Keeps at most the first five reviews: eight parsed comments become five, three stay
		// three. The comments field is replaced, so the full list is gone until the next detail
		// load.
		int length = 5;
		List<Comment> tempList = new ArrayList<Comment>(length);
		for (int i = 0; i < comments.size() && i < length; i++) {
			tempList.add(comments.get(i));
		}
		comments = tempList;

		ScheduleAdapter scheduleAdapter = new ScheduleAdapter(this, schedules, this);
		scheduleListView.setAdapter(scheduleAdapter);

		CommentAdapter commentAdapter = new CommentAdapter(this, comments);
		commentListView.setAdapter(commentAdapter);

		// The lists sit inside a ScrollView, so their heights are set from their rows to show
		// every item instead of scrolling inside themselves.
		AbViewUtil.setAbsListViewHeight(scheduleListView, 1, 0);
		AbViewUtil.setAbsListViewHeight(commentListView, 1, 0);
	}

	/**
	 * The argument is the button's selected state before the toggle, so true means the follow was
	 * just removed. With attentionCount 12 and true, the count shows 11 and the icon and
	 * "attention" text come back; with false it shows 13 and the button is selected.
	 */
	private void updateAttention(boolean attented) {
		attentionButton.setEnabled(true);
		if (attented) {
			showToast(this, R.string.toast_collect_cancel, true);
			// Only the removal branch sends false here; onResponse sends true to the same listener
			// after every successful follow reply.
			ObserversManager.getInstance().notifyOnCollectionListener(false, String.valueOf(doctorId));
			attentionCountView.setText(getString(R.string.attention_count,
					--attentionCount));
			this.attented = false;

			Drawable drawable = getResources().getDrawable(
					R.drawable.ic_focus_icon);
			if (drawable != null) {
				// Compound drawables set with setCompoundDrawables need explicit bounds, or they
				// draw with zero size.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
			}
			attentionButton.setCompoundDrawables(drawable, null, null, null);
			attentionButton.setText(R.string.attention);
			attentionButton.setSelected(false);
		} else {
			showToast(this, R.string.toast_collect_susseccfully, true);
			attentionCountView.setText(getString(R.string.attention_count,
					++attentionCount));
			this.attented = true;
			attentionButton.setSelected(true);
			attentionButton.setText(R.string.attented);
			attentionButton.setCompoundDrawables(null, null, null, null);
		}
		setResult(ATTENTION_RESULT_CODE,
				new Intent().putExtra("attented", this.attented));
	}

	/** 打开右侧预约窗 */
	private void showTimeSlotDrawer() {
		// The list and its adapter are rebuilt on each opening from the current timeSlots, and the
		// activity is the click handler so onItemClick can tell drawer taps by view id.
		mHandler.post((new Runnable() {

			@Override
			public void run() {
				ListView listView = (ListView) findViewById(R.id.list_drawer);
				listView.setAdapter(new DrawerListAdapter(
						DoctorDetailActivity.this, timeSlots));
				listView.setOnItemClickListener(DoctorDetailActivity.this);

				drawerLayout.openDrawer(Gravity.RIGHT);
			}
		}));
	}

	/** 关闭右侧预约窗 */
	private void hideTimeSlotDrawer() {
		mHandler.post((new Runnable() {

			@Override
			public void run() {
				drawerLayout.closeDrawer(Gravity.RIGHT);
			}
		}));
	}

	private String getHospitalName(Context context, String id) {
		hospitalId = id;
		Hospital hospital = HospitalDbHelper.selecte(context, "hid=" + DatabaseUtils.sqlEscapeString(id)
				+ " AND isorder='1'", null, false);
		return hospital != null ? hospital.name : "";
	}

	private String getDepartmentName(Context context, long id) {
		departmentId = id;
		Department dept = DepartmentDbHelper.selecte(context, "did='" + id + "'",
				null, false);
		if (dept != null) {
			return !TextUtils.isEmpty(dept.departmentName) ? dept.departmentName
					: dept.name;
		} else {
			return "";
		}
	}

	private DisplayImageOptions buildImageOptions() {
		// Corner radius 300 px on RoundedBitmapDisplayer rounds a typical avatar into a circle;
		// RGB_565 stores two bytes per pixel instead of four, with no alpha.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_personage)
				.showImageOnFail(R.drawable.ic_personage).cacheInMemory(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new RoundedBitmapDisplayer(300)).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		return imageOptions;
	}

	private void requestDetail(long doctorId) {
		// Cancelling first means a pull-to-refresh during a slow load leaves only the newest
		// detail call in requestMap.
		cancelRequest(DETAIL_URL);

		Call call = api.getDoctorDetail(this, String.valueOf(doctorId), this);
		requestMap.put(DETAIL_URL, call);
	}

	private void requestAttention(long doctorId) {
		cancelRequest(ATTENTION_URL);

		Call call = api.collectDoctor(this, String.valueOf(doctorId), this);
		requestMap.put(ATTENTION_URL, call);
	}

	private void requestSchedule(long doctorId, String date, int period) {
		cancelRequest(TIME_SLOT_URL);
		
		// The third argument is fixed at "0", matching the constant "0" that buildBookingParams
		// puts at index 16.
		Call call = api.getTimeSlots(this, String.valueOf(doctorId),
				date, String.valueOf(0), String.valueOf(period), this);
		requestMap.put(TIME_SLOT_URL, call);
	}

	private void cancelAllRequests() {
		// Cancels without clearing the map; calls that already ended are skipped through
		// isCanceled only when they were cancelled before.
		for (Call call : requestMap.values()) {
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
	}

	/** 取消指定的请求 */
	private void cancelRequest(String modelUrl) {
		// Removing the entry before cancelling keeps the map to live calls, so the next put under
		// the same key cannot leave an orphan.
		if (requestMap.containsKey(modelUrl)) {
			Call call = requestMap.remove(modelUrl);
			if (call != null && !call.isCanceled()) {
				call.cancel();
			}
		}
	}

	/** 解析医生详细信息 */
	private void parseDoctorDetail(String jsonResult) {
		// The body wraps the doctor record as a JSON string under "data", so it is parsed a second
		// time.
		JSONObject root = JsonParseUtil.parse2Json(jsonResult);

		final JSONObject jsonobj = JsonParseUtil.parse2Json(root
				.optString("data"));

		doctorName = jsonobj.optString("doctorname");

		doctorRank = jsonobj.optString("doctorrank");

		specialty = jsonobj.optString("doctorspecialty");

		intro = jsonobj.optString("doctorintro");// 个人简介信息

		doctorPhoto = jsonobj.optString("doctorphoto");

		hospitalName = jsonobj.optString("hospitalname");

		departmentName = jsonobj.optString("departmentname");

		// org.json optDouble yields NaN when the key is missing, and String.valueOf later writes
		// it as "NaN" into the booking params.
		registerFee = jsonobj.optDouble("registerfee");// 挂号费

		clinicFee = jsonobj.optDouble("clinicfee");// 诊疗费

		expertFee = jsonobj.optDouble("expertfee");// 专家费

		// optInt returns 0 for a missing key, so an absent flag reads as not followed here and as
		// not an expert on the next field.
		attented = jsonobj.optInt("iscollected") != 0;// 是否被关注

		isExpert = jsonobj.optInt("isexpert") == 1;// 是否为专家门诊

		hospitalId = jsonobj.optString("hospitalid");

		hospitalNotice = jsonobj.optString("hospitalnotice");

		treatmentNotice = jsonobj.optString("treatmentnotice");// 就诊须知

		commentCount = jsonobj.optInt("countofreview");// 评论数量

		attentionCount = jsonobj.optInt("countofcollection");// 医生被关注的数量

		orderCount = jsonobj.optInt("countofreghistory");// 医生被预约的数量

		// Both lists are replaced wholesale on each detail reply, including on pull-to-refresh.
		comments = JsonParseUtil.parseComments(jsonobj.optJSONArray("reviewlist"));

		schedules = JsonParseUtil.parseSchedules(jsonobj.optJSONArray("schedulelist"));
	}

	/** 解析预约时段列表 */
	private List<RegisterTimeSlot> parseTimeSlots(JSONArray array) {
		return JsonParseUtil.parseTimeSlots(array);
	}

	/** 隐藏列表下拉刷新 */
	private void hideRefreshing() {
		// Posted so the refresh header is reset by mHandler rather than inside the network
		// callback.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				refreshLayout.onRefreshComplete();
			}
		});
	}

	private String[] buildBookingParams(int period, String timePeriod,
			int lenght) {
		// The receiving screen reads these by position, so the order is fixed: ids at 0–2, fees at
		// 3–5, date and slot text at 6–7, expert flag as "true" or "false" at 8, notices at 9–10,
		// display names and photo at 11–15, then the constant "0", the slot period and the
		// drawer's item count.
		String[] params = new String[19];
		params[0] = hospitalId;
		params[1] = String.valueOf(departmentId);
		params[2] = String.valueOf(doctorId);
		params[3] = String.valueOf(registerFee);
		params[4] = String.valueOf(clinicFee);
		params[5] = String.valueOf(expertFee);
		params[6] = selectedDate;
		params[7] = timePeriod;
		params[8] = String.valueOf(isExpert);
		// Null notices become empty strings so the receiver never gets a null entry at 9 or 10.
		params[9] = hospitalNotice == null ? "" : hospitalNotice;
		params[10] = treatmentNotice == null ? "" : treatmentNotice;
		LogManager.d(TAG, "params[10]="+treatmentNotice);
		params[11] = doctorName;
		params[12] = doctorRank;
		params[13] = hospitalName;
		params[14] = departmentName;
		params[15] = doctorPhoto;
		params[16] = String.valueOf(0);
		params[17] = String.valueOf(period);
		params[18] = String.valueOf(lenght);
		return params;
	}

	/** 跳转到预约界面 */
	private void startBooking(int period, String time, int lenght) {
		Intent intent = new Intent(this, BookingRegisterOkActivity.class);
		// Both child screens use REQUEST_CODE_START_FOR_RESULT, so onActivityResult handles them the
		// same way.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("params", buildBookingParams(period, time, lenght));
		// A RESULT_OK coming back makes onActivityResult close this screen too.
		startActivityForResult(intent, REQUEST_CODE_START_FOR_RESULT);
	}

	/** 转入评论列表 */
	private void startCommentList() {
		Intent intent = new Intent(this, CommentListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("doctorId", doctorId);
		intent.putExtra("comment_count", commentCount);
		startActivityForResult(intent, REQUEST_CODE_START_FOR_RESULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels in-flight calls so their callbacks do not touch views of a destroyed activity.
		cancelAllRequests();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the slot drawer open, back only closes it and the key is still reported as
			// handled.
			if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				hideTimeSlotDrawer();
			} else {
				// Returns the latest order and follow counts with the id, so the caller can update
				// that doctor's row.
				setResult(RESULT_OK,
						new Intent().putExtra("order_count", orderCount)
								.putExtra("attention_count", attentionCount)
								.putExtra("doctor_id", doctorId));
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	

	 @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called; any other request code or result is ignored, and a success is
        // passed on as RESULT_OK without the count extras.
        if(requestCode == REQUEST_CODE_START_FOR_RESULT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			setResult(RESULT_OK,
					new Intent().putExtra("order_count", orderCount)
							.putExtra("attention_count", attentionCount)
							.putExtra("doctor_id", doctorId));
			finish();
			break;
		case R.id.tv_attention:
			// Disabled until the reply arrives so repeated taps cannot send overlapping follow
			// requests; updateAttention enables it again.
			v.setEnabled(false);
			showLoadingDialog(this);
			requestAttention(doctorId);
			break;

		case R.id.tv_specialty_desc: {
			Intent intent = new Intent();
			intent.setClass(DoctorDetailActivity.this,
					DoctorGoodSkillActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("doctorspecailty", specialty);
			startActivity(intent);
		}
			break;
		case R.id.tv_intro_more: {
			Intent intent = new Intent();
			intent.setClass(DoctorDetailActivity.this,
					DoctorIntroductionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("intro", intro);
			startActivity(intent);
		}
			break;
		case R.id.tv_value_more:
			startCommentList();
			break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Reloads the whole profile; the loading dialog is not shown here because the refresh
		// header already signals progress.
		requestDetail(doctorId);
	}

	@Override
	public void onFailure(Call httpCall, IOException e) {
		LogManager.d(TAG, "onFailure !!" + e.getMessage());
		dismissLoadingDialog();
		hideRefreshing();

		// Only a failed slot request changes the screen: the drawer opens empty rather than
		// leaving the tap with no visible result.
		if (httpCall.request().url().toString().equals(TIME_SLOT_URL)) {
			timeSlots.clear();
			showTimeSlotDrawer();
		}
	}

	@Override
	public void onResponse(Call httpCall, Response response)
			throws IOException {
		dismissLoadingDialog();
		hideRefreshing();
		// An OkHttp body can be read once, so the string is kept and reused for routing and error
		// parsing.
		final String jsonResult = response.body().string();
		LogManager.d(TAG, " onResponse : " + jsonResult);

		// The body is routed by request URL only when both checks pass. Otherwise
		// handleCommonError runs first.
		if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(jsonResult)) {
			// Routing needs an exact match between the full request URL and the constant, query
			// string included.
			if (response.request().url().toString().equals(DETAIL_URL)) {
				parseDoctorDetail(jsonResult);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						setContentVisible(true);
						attentionButton.setEnabled(true);
						// Only the followed state is applied here; the unfollowed look relies on
						// the layout's defaults.
						if (attented == true) {
							attentionButton.setSelected(true);
							attentionButton.setText(R.string.attented);
							attentionButton.setCompoundDrawables(null, null,
									null, null);
						}
						bindDoctorInfo();
						bindLists();
					}
				});
			} else if (response.request().url().toString().equals(ATTENTION_URL)) {
				// 完成"关注医生"动作时执行此方法，动作成功与否在updateAttention()中toast
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The selected state is read on the UI thread just before toggling, and it
						// is true when the doctor was followed.
						updateAttention(attentionButton.isSelected());
					}
				});
				// 通知其他的页面关注的改变
				ObserversManager.getInstance().notifyOnCollectionListener(true, String.valueOf(doctorId));
			} else if (response.request().url().toString().equals(TIME_SLOT_URL)) {
				JSONObject jsonObject = JsonParseUtil.parse2Json(jsonResult);
				JSONArray jsonArray = jsonObject.optJSONArray("data");
				// Replaces the list object, so the drawer adapter built in showTimeSlotDrawer
				// always gets the fresh slots.
				timeSlots = parseTimeSlots(jsonArray);
				showTimeSlotDrawer();
			}
		} else if (!handleCommonError(jsonResult)) {
			// 显示服务器返回的错误提示msg
			JSONObject result = JsonParseUtil.parse2Json(jsonResult);
			String msg = "";
			if (result != null) {
				msg = result.optString("msg");
			}
			showToast(this, msg, true);
		}

	}

	@Override
	public void onScheduleClick(View view, long id, Schedule schedule) {
		LogManager.d(TAG, "onItemClick : id " + id);
		showLoadingDialog(this);
		// Stored before the request so the booking params later carry the date of the row that
		// opened the drawer.
		selectedDate = schedule.date;
		requestSchedule(doctorId, schedule.date, schedule.period);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		if (adapterView.getId() == R.id.list_drawer) {
			// 点击时间段
			RegisterTimeSlot timeSlot = (RegisterTimeSlot) adapterView
					.getAdapter().getItem(position);
			// A slot with no remaining places only shows a toast and keeps the drawer open.
			if (timeSlot.remainCount == 0) { // 时段满

				showToast(this, R.string.toast_order_full, true);
			} else {
				hideTimeSlotDrawer();
				// The digits of period come directly before timeRange with no separator, and this
				// string is sent at index 7.
				String time = timeSlot.period + timeSlot.timeRange;
				// The count is the number of rows in the drawer list, not the remaining places of
				// the chosen slot.
				int count = adapterView.getAdapter().getCount();
				startBooking(timeSlot.period, time, count);
			}
		} else if (adapterView.getId() == R.id.list_comment) {
		}
	}

}
