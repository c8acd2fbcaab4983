/*
 * Handles JPush broadcasts. Registration and custom-message broadcasts are only logged. A received
 * notification shows MainActivity's warning icon through the application handler. An opened
 * notification passes its alert text to start2Activity, which opens the message centre or the
 * register/login screen depending on whether the local database holds a user with state=0.
 */
package com.telratra.medicalrecords.ui.reveiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.MyApplication;
import com.telratra.medicalrecords.ui.activity.user.MessageCentreActivity;
import com.telratra.medicalrecords.ui.activity.user.RegisterLoginActivity;

public class JpushReceiver extends BroadcastReceiver{
	private static final String TAG = "JpushReceiver";
	
	/**
	 * Does nothing when message is null, so a notification opened without alert text starts no
	 * screen.
	 */
	private static void start2Activity(Context context, Bundle bundle, String message){
		LogManager.i("JpushReceiver:message:", message);
		if (message != null) {
			// 进行消息跳转操作 .
			UserEntity user=UserEntityDbHelper.selecte(context,"state=0",null,false);
			// Register/login is the default target; the message centre replaces it only when a
			// user row with state=0 was found.
			Intent intent = new Intent(context, RegisterLoginActivity.class );
			if(null !=user){
				intent=new Intent(context,MessageCentreActivity.class);
			}
			// 跳转到消息界面
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// NEW_TASK is required to start an activity from a receiver's non-Activity context;
			// CLEAR_TOP closes activities above an existing instance of the target in its task.
			context.startActivity(intent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			LogManager.d(TAG, "JPush用户注册成功");
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			LogManager.d(TAG, "接收到推送自定义消息");
					
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			LogManager.d(TAG, "接收到通知");
			receiveNotification(context,bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			LogManager.d(TAG, "用户点击打开了通知");
			openNotification(context,bundle);
			
		} else {
			LogManager.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}
	
	private void openNotification(Context context, Bundle bundle) {
		String message = bundle.getString(JPushInterface.EXTRA_ALERT);
		start2Activity(context,bundle,message);
	}

	private void receiveNotification(Context context, Bundle bundle) {
		// The view change is posted to the application handler, not run in the receiver. The catch
		// absorbs any failure, such as the static icon field not yet being set.
		MyApplication.getM_Handler().post(new Runnable() {
			
			@Override
			public void run() {
				try {
					MainActivity.iv_ic_warn.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
