/*
 * Waits for the outcome of fetching a family member's medical records while a progress bar creeps
 * forward, then stores what the server returns and moves on. ObserversManager delivers a code to
 * onObtainRecordResult: 1 posts the fetch request, 0 shows the success layout and 3 shows the
 * failure layout. A successful reply is written record by record, with attachments, into the local
 * database. One record then opens MedicalDetailActivity, several open MedicalActivity, and none
 * shows the success layout. A network failure or server error falls back to code 3.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.MedicalRecordAttachDbHelper;
import com.telratra.medicalrecords.db.MedicalRecordDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.MedicalLRecord;
import com.telratra.medicalrecords.entities.MedicalRecordAttach;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.listener.OnObtainRecordResultListner;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObtainRecordResultActivity extends BaseActivity implements OnObtainRecordResultListner, HttpHelper.HttpCallback {

	private static final String TAG = "ObtainRecordResultActivity";
	private ProgressBar progressBar;
	private LinearLayout successLayout;
	private RelativeLayout failureLayout;
	/**
	 * Read from the intent's "familyId" extra; -1 when the extra is missing.
	 */
	private int familyId;
	private static final String URL_UPDATE_FAMILY_MEDICAL = RequestUrls.URL_UPDATE_FAMILY_MEDICAL_RECORD;
	private MedicalLRecord curMedicalRecord;
	/**
	 * Progress value, advanced by one on each tick of message 0.
	 */
	private int curProgress;
	/**
	 * Message 0 sets the bar, then increments, and reschedules every 100 ms while curProgress is
	 * at most 90. Starting at 0, the last tick sets 90 and leaves 91, so the bar creeps to 90 in
	 * about nine seconds and waits there. Removing pending 0s before each send keeps a single tick
	 * chain. Any other message jumps to 100, hides the bar and stops the ticks.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (curProgress<=90) {
					progressBar.setProgress(curProgress++);
					removeMessages(0);
					sendEmptyMessageDelayed(0, 100);
				}
			} else {
				curProgress = 100;
				progressBar.setProgress(curProgress);
				progressBar.setVisibility(View.GONE);
				removeMessages(0);
			}
			
			LogManager.d(TAG, " handler message : progress "+curProgress);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_obtain_result);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		successLayout = (LinearLayout) findViewById(R.id.layout_sucess_desc);
		failureLayout = (RelativeLayout) findViewById(R.id.layout_failure_desc);
		// Ticking starts at once, before the family id is read or the listener registered.
		handler.sendEmptyMessage(0);
		familyId = getFamilyId();
		LogManager.d(TAG, " onCreate : "+familyId);
		Utils.goBack(this);
		registerOnObtainRecordResultListner();
		super.onCreate(savedInstanceState);
	}

	private int getFamilyId() {
		return getIntent().getIntExtra("familyId", -1);
	}

	private void registerOnObtainRecordResultListner() {
		ObserversManager.getInstance().registerOnObtainRecordResultListner(this);
	}

	private void unregisterOnObtainRecordResultListner() {
		ObserversManager.getInstance().unregisterOnObtainRecordResultListner(this);
	}

	private void start2MedicalActivity(final int count) {
		// Launches the list screen with the record count and the family id as text, then closes
		// this screen; SINGLE_TOP reuses an instance already on top.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(ObtainRecordResultActivity.this, MedicalActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("from_record", true);
				intent.putExtra("count", count);
				intent.putExtra("rid", "" + familyId);
				startActivity(intent);
				LogManager.d(TAG, " start2MedicalActivity : " + familyId);
				finish();
			}
		});
	}
	
	private void start2MedicalDetailActivity(final MedicalLRecord medicalLRecord) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (medicalLRecord!=null) {
					Intent intent = new Intent(ObtainRecordResultActivity.this, MedicalDetailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The HashMap wrapper under "data", with the key "data", is the shape
					// MedicalDetailActivity reads back.
					HashMap<String, MedicalLRecord> hashMap = new HashMap<String, MedicalLRecord>();
					hashMap.put("data", medicalLRecord);
					intent.putExtra("data", hashMap);
					startActivity(intent);
					finish();
				}else{
					LogManager.d(TAG, " the medical record is null , start to medical detailActivity failed.");
				}
			}
		});
	}

	private void postUpdateMedical() {
		// The reply comes back to this activity's onResponse or onFailure.
		Map<String, String> param = getParam(familyId);
		HttpHelper.postAsync(URL_UPDATE_FAMILY_MEDICAL, null, param, this);
	}

	private Map<String, String> getParam(int familyId) {
		Map<String, String> param = new HashMap<String, String>();
		UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);
		String uid = userEntity.getUid();
		String ticket = userEntity.getToken();
		param.put("uid", uid);
		param.put("ticket", ticket);
		param.put("riid", "" + familyId);
		return param;
	}

	@Override
	protected void onDestroy() {
		unregisterOnObtainRecordResultListner();
		super.onDestroy();
	}

	@Override
	public void onObtainRecordResult(final int exsistHistory) {
		LogManager.d(TAG, " onObtainRecordResult : ");
		// Not on handler: its progress tick removes every pending message of what 0, posted runnables too.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// 1 starts the fetch request, 0 shows success and 3 shows failure; any other value
				// does nothing.
				if (exsistHistory == 1) {
					postUpdateMedical();
				} else if (exsistHistory == 0) {
					// The bar is finished 100 ms later, while the layouts swap now.
					handler.sendEmptyMessageDelayed(1, 100);
					successLayout.setVisibility(View.VISIBLE);
					failureLayout.setVisibility(View.GONE);
				} else if (exsistHistory == 3) {
					handler.sendEmptyMessageDelayed(1, 100);
					failureLayout.setVisibility(View.VISIBLE);
					successLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	private List<MedicalLRecord> parseData(JSONObject jsonObject) {

		List<MedicalLRecord> medicalLRecords = new ArrayList<MedicalLRecord>();
		// Expects a "data" array and, in each entry, an "attachlist" array; optJSONArray gives
		// null when either is absent.
		JSONArray jsonArray = jsonObject.optJSONArray("data");
		String rid = "" + familyId;
		LogManager.d(TAG, " parse data json array is " + jsonArray.length());
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject object = jsonArray.optJSONObject(i);
			MedicalLRecord medicalLRecord = JsonParseUtil.parseJson2MedicalRecord(object, rid);
			MedicalRecordDbHelper.insert(this, medicalLRecord);
			medicalLRecords.add(medicalLRecord);

			JSONArray attachArray = object.optJSONArray("attachlist");
			LogManager.d(TAG, medicalLRecord.toString());
			for (int y = 0; y < attachArray.length(); y++) {

				JSONObject attachObject = attachArray.optJSONObject(y);
				// Each attachment is stored with its record's check time, hospital, department and
				// rid, the four values MedicalDetailActivity later matches on.
				MedicalRecordAttach medicalRecordAttach =
						JsonParseUtil.parseJson2MedicalRecordAttach(attachObject, medicalLRecord.checkTime,
								medicalLRecord.checkhospitalname, medicalLRecord.departmentname,
								"" + medicalLRecord.rid);
				MedicalRecordAttachDbHelper.insert(this, medicalRecordAttach);
				LogManager.d(TAG, medicalRecordAttach.toString());
			}
		}
		return medicalLRecords;
	}

	@Override
	public void onFailure(Request request, IOException e) {
		showToast(this, "请检查网络", true);
		// Ends the bar and shows the failure layout.
		onObtainRecordResult(3);
	}

	@Override
	public void onResponse(Response response) throws IOException {
		LogManager.d(TAG, " onResponse : " + response.toString());
		dismissLoadingDialog();
		String responeBody = response.body().string();
		LogManager.d(TAG, " onResponse : " + responeBody);
		if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(responeBody)) {
			// The bar is finished before navigating, so it completes even as this screen closes.
			handler.sendEmptyMessageDelayed(1, 100);
			JSONObject jsonObject = JsonParseUtil.parse2Json(responeBody);
			List<MedicalLRecord> medicalLRecords = parseData(jsonObject);
			LogManager.d(TAG, " medicalLRecord size : "+medicalLRecords.size());
			// One record opens its detail screen, several open the record list with the count, and
			// none shows the success layout.
			if (medicalLRecords.size()==1) {
				curMedicalRecord = medicalLRecords.get(0);
				start2MedicalDetailActivity(curMedicalRecord);
			}else if (medicalLRecords .size()>1) {
				final int count = medicalLRecords.size();
				start2MedicalActivity(count);
			}else {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						successLayout.setVisibility(View.VISIBLE);
					}
				});
			}
		} else {
			// A server error shows its msg or a default toast, then code 3 switches to the failure
			// layout and ends the bar.
			JSONObject object = JsonParseUtil.parse2Json(responeBody);
			String msg;
			if (object != null) {
				msg = object.optString("msg");
			} else {
				msg = "";
			}
			if (TextUtils.isEmpty(msg)) {
				showToast(this, "获取验证码失败", true);
			} else {
				showToast(this, msg, true);
			}
			onObtainRecordResult(3);
		}
	}
}
