/*
 * Shows a friend's medical cards as rows with a hospital name, a card number and edit and delete
 * buttons, and runs the edit and delete flows from those buttons. Each button opens a dialog.
 * Confirming sends an async POST carrying the identity values held in FriendInfoActivity's static
 * fields, and the callback checks the JSON "status". On "0", list changes and notifyDataSetChanged
 * are posted to the supplied Handler and the local card table is updated; a delete also replaces
 * the stored Family and notifies observers. Any other status shows the server's "msg", and if the
 * user has logged in on another device it marks the user logged out and opens the login screen.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.FamilyDbHelper;
import com.telratra.medicalrecords.db.HospitalDbHelper;
import com.telratra.medicalrecords.db.MedicalCardDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.Hospital;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.activity.user.FriendInfoActivity;
import com.telratra.medicalrecords.ui.activity.user.LoginActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data adapter for medicalcard
 *
 */
public class MedicalCardAdapter extends BaseAdapter implements OnClickListener {
	private static final String TAG = "MedicalCardAdapter";

	Context context;

	/**
	 * Same list object the caller passed in, not a copy, so removals and edits made here are
	 * visible to the caller.
	 */
	List<MedicalCard> data;

	/**
	 * Every list or view change caused by an HTTP response is posted through this Handler rather
	 * than done inside the callback.
	 */
	private Handler mHandler;

	public MedicalCardAdapter(Context context, List<MedicalCard> data, Handler mHandler) {
		this.context = context;
		this.data = data;
		this.mHandler = mHandler;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		// Views and their child lookups are built once per inflated row and cached in a ViewHolder
		// tag; recycled rows only rebind text and listeners.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_user_addview_medicalcard, null);
			viewHolder.tv_hospitalname = (TextView) convertView.findViewById(R.id.tv_hospitalname);
			viewHolder.tv_medicalnum = (TextView) convertView.findViewById(R.id.tv_medicalnum);
			viewHolder.iv_medicalCardModify = (ImageView) convertView.findViewById(R.id.iv_medicalCardModify);
			viewHolder.iv_medicalCardDel = (ImageView) convertView.findViewById(R.id.iv_medicalCardDel);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Each card needs non-null hospitalName and cardNum, because toString is called on both.
		viewHolder.tv_hospitalname.setText(data.get(position).hospitalName.toString());

		viewHolder.tv_medicalnum.setText(data.get(position).cardNum.toString());
		final LayoutInflater factory = LayoutInflater.from(context);
		// A recycled view can move to another position, so the tag is reset on every bind; the
		// shared onClick reads it to find the tapped row.
		viewHolder.iv_medicalCardModify.setTag(position);
		viewHolder.iv_medicalCardModify.setOnClickListener(this);
		// A new listener per bind captures this bind's position for the delete flow.
		viewHolder.iv_medicalCardDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//删除就诊卡获取删除的就诊卡信息
				View deleteView = factory.inflate(R.layout.activity_user_deletemedicalcard, null);
				final Dialog dialog = new Dialog(context, R.style.dialog);
				dialog.show();
				dialog.getWindow().setContentView(deleteView);
				View userOutBtnSure = deleteView.findViewById(R.id.userout_btn_sure);
				View userOutBtnCancel = deleteView.findViewById(R.id.userout_btn_cancel);
				// One listener serves both dialog buttons: it always dismisses the dialog, and
				// only the confirm button sends the request.
				OnClickListener clickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						switch (v.getId()) {
							case R.id.userout_btn_sure:
								//删除就诊卡网络请求
								// The card itself, so a delete answered after the list has shifted
								// removes this one.
								final MedicalCard card = data.get(position);
								// mcid is the card's server id (mid); the other three values come
								// from FriendInfoActivity's static fields.
								Map<String, String> params = new HashMap<>();
								params.put("uid", FriendInfoActivity.uid);
								params.put("ticket", FriendInfoActivity.ticket);
								params.put("riid", FriendInfoActivity.riid);
								params.put("mcid", "" + card.mid);
								HttpHelper.postAsync(RequestUrls.URL_DELETEMEDICALCARD, null, params, new HttpHelper.HttpCallback() {
									@Override
									public void onFailure(Request request, IOException e) {
										// On a network failure the list, the database and the
										// dialog state are left as they were.
										LogManager.d(TAG, "请求失败＝ " + "request : " + request.toString());
									}

									@Override
									public void onResponse(final Response response) throws IOException {
										// The body is read once and kept final so the posted
										// runnables below can reuse it.
										final String responseBody = response.body().string();
										LogManager.d(TAG, "删除就诊卡返回实体为＝" + responseBody);
										try {
											JSONObject object = new JSONObject(responseBody);
											// getString throws JSONException when "status" is
											// absent, which lands in the catch below with nothing
											// changed.
											if (object.getString("status").equals("0")) {
												JSONObject objectData = object.optJSONObject("data");
												Family newFamily = JsonParseUtil.parseJsonObject2Family(objectData);
												// The server returns the updated family; copying the
												// existing local id makes FamilyDbHelper.update
												// write over the current row instead of a new one.
												newFamily.id = FriendInfoActivity.family.id;
												FriendInfoActivity.family = newFamily;//更新后的用户信息数据
												FamilyDbHelper.update(context, FriendInfoActivity.family);//更新用户信息数据库

												LogManager.d(TAG, "删除成功");
												// The local row is found by card number, quoted
												// through sqlLiteral so an apostrophe in the number
												// cannot break the condition.
												MedicalCard medicalcard =
														MedicalCardDbHelper.selecte(context,
																"cardNum=" +
																		sqlLiteral(card.cardNum),
																null, false);
												MedicalCardDbHelper.delete(context, medicalcard);
												//删除成功就界面更新
												mHandler.post(new Runnable() {
													public void run() {
														data.remove(card);
														// Runs after the removal, so the height is
														// recomputed for the rows that remain before the
														// adapter is notified.
														setListViewHeight(FriendInfoActivity.medicalCardListView, MedicalCardAdapter.this, data.size());
														notifyDataSetChanged();
														//改变完善百分比
														FriendInfoActivity.btn_infoCompletion.setText(FriendInfoActivity.family.infoCompletion);
														//就诊卡删除以后 通知管理中心 改变完善百分比
														ObserversManager.getInstance().
																notifyOnAddFriendListenerChanged(true, FriendInfoActivity.family);
													}// end run
												});// end mHandler.post
											} else {
												//请求的错误提示信息
												mHandler.post(new Runnable() {
													@Override
													public void run() {
														HeadToast.showMsg(context, JsonParseUtil.parse2Json(responseBody).optString("msg"), 0);
														//是否在其他设备登录
														if (JsonParseUtil.parseIsLoginByOtherDevices(responseBody)) {
															// The user is marked logged out (state 1) before the
															// login screen is opened.
															updateState(1);
															start2Login();
														}
													}
												});
											}
										} catch (JSONException e) {
											// Malformed JSON is only printed; the user sees
											// nothing.
											e.printStackTrace();
										}
									}//end public void onResponse(final Response response) throws IOException
								}); // end HttpHelper.postAsync
								break;
							case R.id.userout_btn_cancel:
								break;
						}//end switch (v.getId())
					}// end public void onClick(View v)
				};// end OnClickListener clickListener = new OnClickListener()
				userOutBtnSure.setOnClickListener(clickListener);
				userOutBtnCancel.setOnClickListener(clickListener);
			}// end public void onClick(View v)
		});// end viewHolder.iv_medicalCardDel.setOnClickListener(new OnClickListener()
		return convertView;
	}//end getView

	/**
	 * Handles the modify buttons only; the delete buttons get their own listeners in getView.
	 */
	@Override
	public void onClick(View v) {
		LayoutInflater factory = LayoutInflater.from(context);
		switch (v.getId()) {
		case R.id.iv_medicalCardModify:
			LogManager.d(TAG, "修改");
			// getView tags each modify button with its row's position
			final int position = (Integer) v.getTag();
			//修改就诊卡号
			View editView = factory.inflate(R.layout.activity_user_editmedicalcard, null);
			final Dialog dialog = new Dialog(context, R.style.dialog);
			dialog.show();
			dialog.getWindow().setContentView(editView);

			final Spinner mSpinner = (Spinner) editView.findViewById(R.id.sp_medicalCard);
			// Only hospitals flagged ismedicalcard='1' are offered. Each name is mapped to its
			// code in hospitalCodeName, which keeps entries from earlier dialogs; if two hospitals
			// share a name, the later code wins.
			final List<Hospital> hospitals =
					HospitalDbHelper.selectAll(context, "ismedicalcard='1'", null, false);
			List<String> mItems = new ArrayList<>();
			for (Hospital hospital : hospitals) {
				mItems.add(hospital.name);
				hospitalCodeName.put(hospital.name,hospital.code);
			}
			//第一步：先将可以修改就诊卡的医院名字显示在该spinner控件上
			ArrayAdapter<String> hospitalAdapter = new ArrayAdapter<>(
					context, android.R.layout.simple_spinner_item, mItems);
			mSpinner.setAdapter(hospitalAdapter);
			// 默认选中该卡所属的医院
			mSpinner.setSelection(Math.max(0, mItems.indexOf(data.get(position).hospitalName)));
			mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					String itemName = parent.getItemAtPosition(position).toString();
					// The confirm handler reads this field, not the spinner, to fill hospitalname
					// and hospitalcode.
					hospitalname = itemName;
					LogManager.d(TAG, itemName);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			final EditText et_medicalCard = (EditText)editView.findViewById(R.id.et_medicalCard);
			et_medicalCard.setText(data.get(position).cardNum);// 设置文本
			et_medicalCard.setSelection(data.get(position).cardNum.length());// 设置光标位置
			Button confirm = (Button)editView.findViewById(R.id.confirm);
			confirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final String strMedicalCard = et_medicalCard.getText().toString();
					// Only empty input and input shorter than 6 characters are rejected, and the
					// dialog stays open for both. For example, "12345" shows the length message.
					if(Utils.isEmpty(strMedicalCard)){
						HeadToast.showMsg(context, "就诊卡号不能为空", 0);
					}else if(strMedicalCard.length() < 6){
						HeadToast.showMsg(context, "就诊卡号为6-20位字母或数字", 0);
					}else{
						dialog.dismiss();
						//修改就诊卡网络请求
						Map<String, String> params = new HashMap<>();
						params.put("uid", FriendInfoActivity.uid);
						params.put("ticket", FriendInfoActivity.ticket);
						params.put("riid", FriendInfoActivity.riid);
						params.put("mcid", ""+data.get(position).mid);
						// The code is looked up by the chosen name in the map filled when the
						// dialog opened.
						params.put("hospitalcode", hospitalCodeName.get(hospitalname).toString());
						params.put("hospitalname", hospitalname);
						params.put("medicalnum", strMedicalCard);
						HttpHelper.postAsync(RequestUrls.URL_UPDATEMEDICALCARD, null, params, new HttpHelper.HttpCallback() {
							@Override
							public void onFailure(Request request, IOException e) {
								LogManager.d(TAG, "请求失败＝ " + "request : " + request.toString());
							}
							@Override
							public void onResponse(final Response response) throws IOException {
								final String responseBody = response.body().string();
								LogManager.d(TAG, "修改就诊卡返回实体为＝" + responseBody);
								try {
									JSONObject object = new JSONObject(responseBody);
									if(object.getString("status").equals("0")){
										LogManager.d(TAG, "修改就诊卡成功");
										mHandler.post(new Runnable() {
											public void run() {
												// The in-memory card changes only after the server
												// accepts the edit, and this is done on the
												// Handler's thread. position is the row captured
												// when the dialog opened.
												data.get(position).hospitalName = hospitalname;
												data.get(position).hospitalCode = hospitalCodeName.get(hospitalname).toString();
												data.get(position).cardNum = et_medicalCard.getText().toString();
												notifyDataSetChanged();
												//更新数据库中该就诊卡信息
												MedicalCard medicalcard = new MedicalCard(
														data.get(position).mid,
														data.get(position).hospitalCode,
														data.get(position).hospitalName,
														data.get(position).cardNum,
														data.get(position).subjectionId);
												// The local row id is found by mid and copied in, so
												// MedicalCardDbHelper.update overwrites that row.
												medicalcard.id = MedicalCardDbHelper.selecte(context,
														"mid='" + data.get(position).mid + "'",
														null, false).id;
												MedicalCardDbHelper.update(context, medicalcard);
											}
										});
									}else{
										//请求的错误提示信息
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												HeadToast.showMsg(context, JsonParseUtil.parse2Json(responseBody).optString("msg"), 0);
												//是否在其他设备登录
												if(JsonParseUtil.parseIsLoginByOtherDevices(responseBody)){
													updateState(1);
													start2Login();
												}
											}
										});
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}//end onResponse
						});// end HttpHelper.postAsync
					}
				}//end	public void onClick(View v)
			});//end confirm.setOnClickListener
			break;
		}
	}

	/**
	 * Wraps the value in single quotes and doubles any embedded quote, so AB'12 becomes 'AB''12'.
	 */
	private static String sqlLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Makes the ListView tall enough for every row. Each of the first realCount rows is built with
	 * getView and measured unconstrained, and the heights are summed with one divider added per
	 * row. For example, 3 rows of 120 px with a 2 px divider give 366 px.
	 */
	private void setListViewHeight(ListView listView, BaseAdapter adapter, int realCount) {
		int totalHeight = 0;
		for (int i = 0; i < realCount; i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * realCount;
		listView.setLayoutParams(params);
	}
	/**
	 * Child views of one inflated row, stored in that row's tag.
	 */
	static final class ViewHolder{
		TextView tv_hospitalname;
		TextView tv_medicalnum;
		ImageView iv_medicalCardModify;
		ImageView iv_medicalCardDel;
	}
	/**
	 * 更新用户登陆状态
	 *
	 * @param stateLogouted
	 */
	protected void updateState(int stateLogouted) {
		// Loads the logged-in user, sets the given state and saves it back; callers pass 1.
		UserEntity userEntity = UserEntityDbHelper.selectLoginUser(context);
		userEntity.setState(stateLogouted);
		UserEntityDbHelper.update(context, userEntity);
	}
	/**
	 * 跳转登陆界面
	 */
	protected void start2Login() {
		// context must be an Activity, because it is cast and finished after the login screen is
		// started.
		Intent mIntent = new Intent(context, LoginActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(mIntent);
		((Activity) context).finish();
	}

	/**
	 * Hospital name to code, filled each time an edit dialog opens; entries are never removed.
	 */
	HashMap<Object, Object> hospitalCodeName = new HashMap<>();
	/**
	 * Hospital name last picked in the edit dialog's spinner.
	 */
	String hospitalname;
}
