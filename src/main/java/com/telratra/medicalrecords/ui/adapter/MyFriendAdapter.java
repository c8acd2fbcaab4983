/*
 * Shows one row per Family entry with icon, name and birthday, plus a friendSelf label that
 * appears only when isregbyself is 1. Tapping a row opens FriendInfoActivity with the entry's fid
 * as the "id" extra. A long press on a row whose isregbyself is not 1 asks for confirmation, then
 * posts uid, ticket and riid to URL_DELETERELATIVEINFO. On status "0" the entry is deleted from
 * the local database and then, through mHandler, removed from the list, redrawn and reported to
 * ObserversManager listeners; other statuses show the server message.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.activity.user.FriendInfoActivity;
import com.telratra.medicalrecords.ui.activity.user.LoginActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFriendAdapter extends BaseAdapter {

	/**
	 * Held by reference, so list changes here and by the owner are shared.
	 */
	Context context;
	List<Family> data;
	/**
	 * Callback results reach the list, toasts and dialogs only through runnables posted to this
	 * handler.
	 */
	Handler mHandler;
	private static final String TAG = "MyFriendAdapter";
	
	public MyFriendAdapter(Context context, List<Family> data, Handler mHandler) {
		super();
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;		
		if(convertView == null){			
			viewHolder = new ViewHolder();	
			// Inflated without a parent, so the item's own root layout params are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_user_friends, null);		
			viewHolder.riv_friendIcon = (ImageView) convertView.findViewById(R.id.riv_friendIcon);
			viewHolder.friendName = (TextView) convertView.findViewById(R.id.friendName);
			viewHolder.friendBirthday = (TextView)convertView.findViewById(R.id.friendBirthday);
			viewHolder.friendSelf = (TextView) convertView.findViewById(R.id.friendSelf);
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Recycled rows keep their old visibility, so both branches must set it.
		if(data.get(position).isregbyself == 1 )
		{
			viewHolder.friendSelf.setVisibility(View.VISIBLE);
		}else{
			viewHolder.friendSelf.setVisibility(View.GONE);
		}
		Utils.displayImage(data.get(position).headshoturl, viewHolder.riv_friendIcon);
		viewHolder.friendName.setText(data.get(position).name.toString());
		viewHolder.friendBirthday.setText(data.get(position).birthday.toString());
		
		// Captured once per bind, so the click handlers use the entry shown at bind time, not a
		// later one at the same position.
		final int id =  data.get(position).fid;
		// The row's own entry, so a delete answered after the list has shifted removes this one.
		final Family row = data.get(position);
		// Rebound on every getView, replacing any listener left from a recycled row.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogManager.d(TAG, "单击事件");
				Intent intent = new Intent(context, FriendInfoActivity.class);
				intent.putExtra("id", id);
				context.startActivity(intent);
			}
		});
		
		// Always returns true, so a long press is consumed and never also fires the click.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				LogManager.d(TAG, "长按事件");
				// Rows with isregbyself equal to 1 get no dialog, so they cannot be deleted here.
				if(data.get(position).isregbyself != 1)
				{
					// Credentials come from the user row with state=0; a null result would fail at
					// getUid.
					UserEntity userEntity = UserEntityDbHelper.selecte(context, "state=0", null, false);
					final String uid = userEntity.getUid();
					final String ticket = userEntity.getToken();
					// The local Family is looked up by familyid matching the row's fid, and its
					// fid is sent as riid.
					final Family family = FamilyDbHelper.selecte(context, "familyid='" + id + "'", null, false);
					final String riid = String.valueOf(family.fid);
					View dialogView = LayoutInflater.from(context).inflate(R.layout.activity_user_deletefriend, null);
					// The dialog is shown first and its window content replaced afterwards with
					// the inflated view.
					final Dialog dialog = new Dialog(context,R.style.dialog);
				    dialog.show();
					dialog.getWindow().setContentView(dialogView);
					Button btn_sure = (Button)dialogView.findViewById(R.id.userout_btn_sure);
					Button btn_cancel = (Button)dialogView.findViewById(R.id.userout_btn_cancel);
					btn_sure.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Only the sure case sends the request; both buttons dismiss the
							// dialog first.
							switch (v.getId()) {
							case R.id.userout_btn_sure:
								// 确定
								Map<String, String> userParams = new HashMap<String, String>();
								userParams.put("uid", uid);
								userParams.put("ticket", ticket);
								userParams.put("riid",  riid);
								HttpHelper.postAsync(RequestUrls.URL_DELETERELATIVEINFO, null, userParams, new HttpHelper.HttpCallback() {
									
									@Override
									public void onResponse(Response response) throws IOException {
										final String result = response.body().string();
										LogManager.d(TAG, "返回实体为＝" + result);
										JSONObject jsonObject;
										try {
											jsonObject = new JSONObject(result);
											String status = jsonObject.getString("status");	
											// Status "0" is the only success path; any other value
											// goes to the message branch.
											if(status.equals("0"))
											{
												// Before the local delete, fid is overwritten with
												// the response's "data" value parsed as an int.
												family.fid = Integer.parseInt(jsonObject.getString("data"));
												FamilyDbHelper.delete(context,family);
												// The list and observers are touched only inside
												// this posted runnable.
												mHandler.post(new Runnable() {		
													@Override
													public void run() {
														data.remove(row);
														notifyDataSetChanged();
														ObserversManager.getInstance().notifyOnAddFriendListenerChanged(false, family);
													}
												});
											}
											else
											{
												mHandler.post(new Runnable() {
													@Override
													public void run() {
														HeadToast.showMsg(context, JsonParseUtil.parse2Json(result).optString("msg"), 0);
														// When parseIsLoginByOtherDevices is true, the
														// stored user gets state 1 and the login screen
														// replaces this activity.
														if (JsonParseUtil.parseIsLoginByOtherDevices(result)) {
															updateState(1);
															start2Login();															
														}
													}
												});
											}										
										} catch (JSONException e) {
											// An unparsable body is only printed; the row stays in
											// the list.
											e.printStackTrace();
										}
									}
									
									@Override
									public void onFailure(Request request, IOException exception) {
										// A failed request is only logged; the row stays and
										// nothing is shown.
										LogManager.d(TAG, "请求失败＝" +" request : " + request.toString());
									}
								});
								break;
							case R.id.userout_btn_cancel:
								// 取消
								break;
							}
						}
					});
					btn_cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							switch (v.getId()) {
							case R.id.userout_btn_sure:
								// 确定
								break;
							case R.id.userout_btn_cancel:
								// 取消
								break;
							}
						}
					});
				}
				return true;
			}
		});
		return convertView;
	}
	
	/**
	 * Uses selectLoginUser, a different lookup from the state=0 query used for the credentials.
	 */
	protected void updateState(int state) {
		UserEntity userEntity = UserEntityDbHelper.selectLoginUser(context);
		userEntity.setState(state);
		UserEntityDbHelper.update(context, userEntity);
	}

	/**
	 * Casts context to Activity to finish it, so the adapter must be built with an Activity
	 * context.
	 */
	protected void start2Login() {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		((Activity)context).finish();
	}

	/**
	 * Stored as the row's tag so recycled rows skip the findViewById calls.
	 */
	static final class ViewHolder{		
		ImageView riv_friendIcon;
		TextView friendName;
		TextView friendBirthday;
		TextView friendSelf;
		}
}
