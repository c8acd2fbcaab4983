/*
 * Shows the attachment images of one medical record in a grid, lets the user delete one by long
 * press, and shows a badge with the count of pending uploads. The record arrives as a HashMap
 * under the "data" extra. getDatas reads its check time, hospital, department and rid, loads the
 * matching attachment rows from the local database and stores rid as familyID. A long press opens
 * a confirmation dialog, confirm posts a delete request, and onResponse removes the local rows and
 * notifies ObserversManager, whose update and detail-changed events make this screen rebuild its
 * grid. A handler loop polls the uploader every 200 ms until onDestroy.
 */
package com.telratra.medicalrecords.ui.activity.records;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.helper.UploaderHelper;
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
import com.telratra.medicalrecords.listener.OnMedicalDetailChangedListener;
import com.telratra.medicalrecords.listener.OnUpdateMedicalRecordListner;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.adapter.ImageGridAdapter;
import com.telratra.medicalrecords.ui.base.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MedicalDetailActivity extends BaseActivity implements View.OnClickListener, OnUpdateMedicalRecordListner,
		HttpHelper.HttpCallback, AdapterView.OnItemLongClickListener ,OnMedicalDetailChangedListener{

	private static final String TAG = "MedicalDetailActivity";
	private GridView mGridView;
	private TextView up_load_num;
	private ImageGridAdapter mAdapter;
	/**
	 * Parsed from the record's rid inside getDatas, which runs in a posted runnable, so checks
	 * made in onCreate before that runnable runs compare against the default 0.
	 */
	private int familyID;
	/**
	 * Same list object the adapter is given on each build or refresh; long-press positions and the
	 * single-item check in onResponse index into it.
	 */
	private List<MedicalRecordAttach> medicalRecordAttaches = new ArrayList<MedicalRecordAttach>();
	private BadgeView badgeView;
	private ImageView uploadimage;
	private static final String URL_DELETE_ITEM = RequestUrls.URL_DELETE_RECORD_DETAIL_INFO_ITEM;
	/**
	 * Set when the user confirms a delete and read by onResponse to know which attachment row to
	 * remove.
	 */
	private MedicalRecordAttach delteRecordAttache;
	/**
	 * The pending delete request, kept so onDestroy can cancel it.
	 */
	private Call call;

	/**
	 * Views, the grid load and both observer registrations happen before BaseActivity's onCreate
	 * runs; the badge poll starts 200 ms later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_medical_detail);
		initViews();
		setUploadViewVisible();
		setAdapter();
		registerOnUpdateMedicalRecordListner();
		registerOnMedicalDetailChangedListener();
		super.onCreate(savedInstanceState);
		mhandler.sendEmptyMessageDelayed(1, 200);
	}

	/**
	 * Message 1 reschedules itself every 200 ms, so the poll runs for the activity's whole life
	 * until onDestroy removes it. A count of 0 hides the badge and upload icon; any other count
	 * goes to display, which only acts when the uploader is working on this screen's family.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				int count = getPendingUploadCount();
				if (count == 0) {
					badgeView.hide();
					uploadimage.setVisibility(View.GONE);
				} else {
					display(count);
				}
				sendEmptyMessageDelayed(1, 200);
				break;
			}
		}
	};

	private int getPendingUploadCount() {
		// Not-yet-uploaded plus failed paths: for example 3 waiting and 2 failed give a badge of
		// 5.
		return UploaderHelper.getInstance().getUnUploadPaths().size() + UploaderHelper.getInstance().getUploadErrorPaths().size();
	}

	private void display(int count) {
		// Leaves the badge untouched when the uploader belongs to another family.
		if (UploaderHelper.getInstance().getFamilyId() == familyID) {
			if (count == 0) {
				badgeView.setText("");
				badgeView.hide();
			} else {
				badgeView.setText("" + count);
				findViewById(R.id.img_upload_progress).setVisibility(View.VISIBLE);
				badgeView.setTextColor(Color.parseColor("#FFFFFF"));
				badgeView.show();
			}
		}
	}

	@Override
	protected void onResume() {
		setUploadViewVisible();
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setAdapter();
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			mAdapter.stopImageloader();
		}
		if (call != null && !call.isCanceled()) {
			call.cancel();
		}
		// Stops the self-rescheduling poll; without this it would keep touching the views after
		// the screen is gone.
		mhandler.removeMessages(1, null);
		unregisterOnMedicalDetailChangedListener();
		unregisterOnUpdateMedicalRecordListner();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled gesture lock closes this screen too and passes RESULT_CANCELED on to the
		// caller.
		if (requestCode == REQUEST_CODE_START_FOR_RESULT && resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (requestCode == REQUEST_CODE_START_FOR_RESULT && resultCode == RESULT_OK) {
			// A successful result clears the app-wide first-start flag.
			AppConfig.m_FIRST_TIME_SINCE_APP_START = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Set before super so the result is already in place when the default back handling
			// closes the screen.
			setResult(RESULT_OK);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_upload_progress:
			start2UploadProgressActivity();
			break;
		case R.id.btn_back:
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onUpdateMedicalRecords(MedicalLRecord medicalRecord) {
		setAdapter();
	}

	private void initViews() {
		mGridView = (GridView) findViewById(R.id.grid);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.img_upload_progress).setOnClickListener(this);
		up_load_num = (TextView) findViewById(R.id.uoload_number_text);
		// The badge is drawn attached to the upload count text view.
		badgeView = new BadgeView(this, up_load_num);
		uploadimage = (ImageView) findViewById(R.id.img_upload_progress);
	}

	private void setUploadViewVisible() {
		// Visible only while the uploader serves this screen's family and is either uploading or
		// holding failed paths.
		if (UploaderHelper.getInstance().getFamilyId() == familyID
				&& (UploaderHelper.getInstance().isUploading() || !UploaderHelper.getInstance().getUploadErrorPaths().isEmpty())) {
			findViewById(R.id.img_upload_progress).setVisibility(View.VISIBLE);
			findViewById(R.id.uoload_number_text).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.img_upload_progress).setVisibility(View.GONE);
			findViewById(R.id.uoload_number_text).setVisibility(View.GONE);
		}
	}

	private void setAdapter() {
		// Runs on mHandler after the current work, so onCreate, onNewIntent and the observer
		// callbacks all load data the same way. The first run builds the adapter, which also
		// serves as the item click listener, and wires the long press; later runs pass the fresh
		// list to refreshData.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				List<MedicalRecordAttach> medicalRecordAttaches = getDatas();
				if (mAdapter == null) {
					mAdapter = new ImageGridAdapter(MedicalDetailActivity.this, medicalRecordAttaches);
					mGridView.setOnItemClickListener(mAdapter);
					mGridView.setAdapter(mAdapter);
					mGridView.setOnItemLongClickListener(MedicalDetailActivity.this);
				} else {
					mAdapter.refreshData(medicalRecordAttaches);
				}
			}
		});
	}

	private String[] getExtras() {
		// Order is check time, hospital name, department name, rid; with no intent all four stay
		// null.
		String[] extras = new String[4];
		Intent intent = getIntent();
		if (intent != null) {
			// Expects a HashMap whose "data" key holds the record, the shape
			// ObtainRecordResultActivity builds.
			HashMap<String, MedicalLRecord> hashMap = (HashMap<String, MedicalLRecord>) intent.getSerializableExtra("data");
			MedicalLRecord medicalLRecord = hashMap.get("data");
			extras[0] = medicalLRecord.checkTime;
			extras[1] = medicalLRecord.checkhospitalname;
			extras[2] = medicalLRecord.departmentname;
			extras[3] = medicalLRecord.rid;
		}
		return extras;
	}

	/** Doubles single quotes so a value can sit inside a quoted SQL literal. */
	private static String escapeSqlValue(String value) {
		// A value such as it's becomes it''s; a null passes through and is then concatenated as
		// the text null.
		return value == null ? null : value.replace("'", "''");
	}

	private List<MedicalRecordAttach> getDatas() {
		String[] extras = getExtras();
		String checkTime = extras[0];
		String checkhospitalname = extras[1];
		String departmentname = extras[2];
		String rid = extras[3];
		// rid must be a decimal integer string, since parseInt throws NumberFormatException
		// otherwise, null included.
		familyID = Integer.parseInt(rid);
		// Matches attachments on all four record values, the same four that
		// ObtainRecordResultActivity passes when it stores each attachment.
		String where = "checktime='" + escapeSqlValue(checkTime) + "'" + " AND "
				+ "checkhospitalname='" + escapeSqlValue(checkhospitalname) + "'" + " AND "
				+ "departmentname='" + escapeSqlValue(departmentname) + "'" + " AND "
				+ "raid='" + escapeSqlValue(rid) + "'";
		medicalRecordAttaches = MedicalRecordAttachDbHelper.selecteAll(this, where, null, true);
		return medicalRecordAttaches;
	}

	private void start2UploadProgressActivity() {
		Intent intent = new Intent(this, UploadProgressActivity.class);
		// SINGLE_TOP reuses the progress screen if it is already on top instead of stacking
		// another.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void deleteItem(String mraid) {
		Map<String, String> param = getParam();
		// The server identifies the attachment by its mid value.
		param.put("mraid", mraid);
		call = HttpHelper.postAsync(URL_DELETE_ITEM, null, param, this);
	}

	private Map<String, String> getParam() {
		Map<String, String> param = new HashMap<String, String>();
		UserEntity userEntity = UserEntityDbHelper.selectLoginUser(this);
		String uid = userEntity.getUid();
		String ticket = userEntity.getToken();
		param.put("uid", uid);
		param.put("ticket", ticket);
		// The family id travels as riid, in decimal text.
		param.put("riid", "" + familyID);
		return param;
	}
	
	private void deleteLocalAttach(MedicalRecordAttach medicalRecordAttach) {
		MedicalRecordAttachDbHelper.delete(this, medicalRecordAttach);
	}
	
	private void deleteMedicalItem(String rid) {
		// Removes the parent record row by rid, if one is stored.
		MedicalLRecord medicalLRecord = MedicalRecordDbHelper.selecte(this, "rid="+"'"+ escapeSqlValue(rid)+"'", null, false);
		if (medicalLRecord != null) {
			MedicalRecordDbHelper.delete(this, medicalLRecord);
		}
	}
	
	private void registerOnUpdateMedicalRecordListner() {
		ObserversManager.getInstance().registerOnUpdateMedicalRecordListner(this);
	}

	private void unregisterOnUpdateMedicalRecordListner() {
		ObserversManager.getInstance().unregisterOnUpdateMedicalRecordListner(this);
	}

	private void registerOnMedicalDetailChangedListener() {
		ObserversManager.getInstance().registerOnMedicalDetailChangedListener(this);
	}

	private void unregisterOnMedicalDetailChangedListener() {
		ObserversManager.getInstance().unRegisterOnMedicalDetailChangedListener(this);
	}
	
	@Override
	public void onFailure(Request request, IOException e) {
		// Only a toast; delteRecordAttache stays set and no local row is removed.
		showToast(this, "请检查网络", true);
	}


	public void showDeleteAlertDailog(final MedicalRecordAttach attach) {
		final Dialog dialog = new Dialog(this, R.style.upload_dialog);
		int DeviceWidth = Utils.getDeviceWidthInPixels(this);
		// The dialog is three quarters of the screen width, for example 1080 px gives 810 px.
		int popwindWidth = Math.round(DeviceWidth * 0.75f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(popwindWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		// Back dismisses it; a touch outside does not.
		dialog.setCanceledOnTouchOutside(false);
		View contentView = View.inflate(this, R.layout.dialog_userout, null);
		dialog.addContentView(contentView, params);
		TextView tip = (TextView) contentView.findViewById(R.id.tip);
		View confirm = contentView.findViewById(R.id.userout_btn_sure);
		View cancel = contentView.findViewById(R.id.userout_btn_cancel);
		tip.setText(R.string.upload_alert_delte);

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Either button closes the dialog first; only confirm starts a request.
				dialog.dismiss();
				switch (v.getId()) {
				case R.id.userout_btn_sure:
					// Kept for onResponse, which deletes that row; a later long press leaves it.
					delteRecordAttache = attach;
					deleteItem(attach.mid);
					break;
				case R.id.userout_btn_cancel:
					break;
				}
			}
		};
		confirm.setOnClickListener(clickListener);
		cancel.setOnClickListener(clickListener);
		dialog.show();
	}

	@Override
	public void onResponse(Response response) throws IOException {
		LogManager.d(TAG, " onResponse : " + response.toString());
		dismissLoadingDialog();
		String responeBody = response.body().string();
		LogManager.d(TAG, " onResponse : " + responeBody);
		if (response.isSuccessful() && JsonParseUtil.parseIsSuccessful(responeBody)) {
			// When the grid holds just this one attachment, the parent record is deleted too, so
			// no empty record is left behind.
			if (medicalRecordAttaches.size() == 1) {
				String rid = delteRecordAttache.raid;
				deleteMedicalItem(rid);
			}
			deleteLocalAttach(delteRecordAttache);
			// Lets registered observers, this screen among them, react to the removal.
			ObserversManager.getInstance().notifyOnMedicalDetailChangedListener(false);
			showToast(this, "删除成功", true);
		} else {
			JSONObject object = JsonParseUtil.parse2Json(responeBody);
			// Status 10004 also removes the local row and notifies observers, even though the
			// request was not reported successful.
			if (object != null && object.optString("status").equals("10004")) {
				ObserversManager.getInstance().notifyOnMedicalDetailChangedListener(false);
				deleteLocalAttach(delteRecordAttache);
			}
			String msg;
			if (object != null) {
				msg = object.optString("msg");
			} else {
				msg = "";
			}
			// Uses the server's msg when present, otherwise a generic delete-failed toast.
			if (TextUtils.isEmpty(msg)) {
				showToast(this, "删除失败", true);
			} else {
				showToast(this, msg, true);
			}
			// When the body says the login is in use on another device, the state is updated and
			// the login screen is opened.
			if (JsonParseUtil.parseIsLoginByOtherDevices(responeBody)) {
				updateState(1);
				start2LoginRegister(this);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// position maps straight into medicalRecordAttaches, which is the list the adapter shows.
		showDeleteAlertDailog(medicalRecordAttaches.get(position));
		return true;
	}

	@Override
	public void onDetailItemAdd() {
		// Additions only refresh the grid when the uploader is working on this family.
		if (UploaderHelper.getInstance().getFamilyId()==familyID) {
			setAdapter();
		}
	}

	@Override
	public void onDetailItemRemove() {
		setAdapter();
	}

}
