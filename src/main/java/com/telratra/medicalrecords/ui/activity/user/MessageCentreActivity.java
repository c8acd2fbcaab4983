/*
 * Shows the logged-in user's messages in a list, taken from the server when a network is available
 * and from the local message table otherwise. onCreate reads uid and token from the user row with
 * state=0, then either loads the table at once or posts them to the message URL. A successful
 * reply is parsed into Message objects, written over the local table and bound to the list. A
 * failed request falls back to the table. List updates are posted through mHandler, and the
 * loading dialog is dismissed on every request path.
 */
package com.telratra.medicalrecords.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.NetworkManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.common.utils.Utils;
import com.telratra.medicalrecords.db.MessageDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Message;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.adapter.MessageCentreAdapter;
import com.telratra.medicalrecords.ui.base.BaseActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @type 消息中心
 */
public class MessageCentreActivity extends BaseActivity {

	private final static String TAG = "MessageCentreActivity";
	private ListView messagesList;
	private TextView emptyTips;
	private MessageCentreAdapter adapter;
	/**
	 * Holds the rows bound to the adapter. The offline paths replace it with the table contents,
	 * while a server reply appends to it.
	 */
	List<Message> messages = new ArrayList<Message>();
	/**
	 * Static, so the values from the latest onCreate are shared by every instance. The callback's
	 * local uid below shadows this field.
	 */
	public static String uid;
	public static String ticket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_messagecentre);
		Utils.goBack(MessageCentreActivity.this);
		messagesList = (ListView) findViewById(R.id.list_messages);

		// A row with state=0 must exist, since its uid and token are read straight away.
		UserEntity userEntity = UserEntityDbHelper.selecte(this,
				"state=0", null, false);
		uid = userEntity.getUid();
		ticket = userEntity.getToken();
		// Offline: no request is made, so no loading dialog is shown and the list comes from the
		// local table alone.
		if (!NetworkManager.isConnnected(this)) {
			HeadToast.showMsg(this, "您的网络好像出了问题，请检查", Toast.LENGTH_SHORT);
			messages = MessageDbHelper.selectAll(this);
			// With zero rows, empty_tv gets the not-found text and becomes the list's empty view.
			// The adapter is still set on the empty list.
			if (messages.size() == 0) {
				emptyTips = (TextView) findViewById(R.id.empty_tv);
				emptyTips.setText("对不起,没有找到对应的数据");
				emptyTips.setVisibility(View.VISIBLE);
				messagesList.setEmptyView(emptyTips);
			}
			adapter = new MessageCentreAdapter(MessageCentreActivity.this,
					messages);
			messagesList.setAdapter(adapter);

		} else {
			// 网络正常，则从后台拉数据
			showLoadingDialog(this);

			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", uid);
			params.put("ticket", ticket);
			HttpHelper.postAsync(RequestUrls.URL_GETNEWMESSAGE, null, params,
					new HttpHelper.HttpCallback() {

						@Override
						public void onFailure(Request request, IOException e) {
							LogManager.d(TAG, "消息列表请求失败＝ request : "
									+ request.toString());
							// 1.网络有问题,拉本地数据库
							Runnable run = new Runnable() {

								@Override
								public void run() {
									// A failed request is handled like being offline: the cached
									// table is shown, and the dialog is dismissed inside the
									// posted runnable.
									messages = MessageDbHelper
											.selectAll(MessageCentreActivity.this);
									if (messages.size() == 0) {
										emptyTips = (TextView) findViewById(R.id.empty_tv);
										emptyTips.setText("对不起,没有找到对应的数据");
										emptyTips.setVisibility(View.VISIBLE);
										messagesList.setEmptyView(emptyTips);
									}

									adapter = new MessageCentreAdapter(
											MessageCentreActivity.this,
											messages);
									messagesList.setAdapter(adapter);
									dismissLoadingDialog();// 放到主线程执行
								}
							};
							mHandler.post(run);

						}

						@Override
						public void onResponse(Response response)
								throws IOException {

							String responseBody = response.body().string();
							LogManager.d(TAG, "消息列表返回实体为＝" + responseBody);
							try {
								JSONObject object = new JSONObject(
										responseBody);
								// Only status "0" counts as success. Any other value shows the
								// server's msg text.
								if (object.getString("status").equals("0")) {

									// 服务端返回的data是一个数组,需要循环遍历
									JSONArray jsonArray = object
											.optJSONArray("data");
									// Each element of data is read with optString, and id and uid
									// go through Integer.parseInt, so they must be numeric text;
									// for example, id "12" becomes 12.
									for (int i = 0, len = jsonArray.length(); i < len; i++) {
										JSONObject item = jsonArray
												.optJSONObject(i);
										String id = item.optString("id");
										String uid = item.optString("uid");
										String devicenum = item
												.optString("devicenum");
										String msgcontent = item
												.optString("msgcontent");
										String state = item
												.optString("state");
										String sendtime = item
												.optString("sendtime");
										String sendstate = item
												.optString("sendstate");
										String createtime = item
												.optString("createtime");
										// 构造Message实体,加入到集合中,一并返回
										Message message = new Message(Integer
												.parseInt(id), Integer
												.parseInt(uid), devicenum,
												msgcontent, state, sendtime,
												sendstate, createtime);
										messages.add(message);
									}

									// Delete then insert makes the table mirror this reply
									// exactly, so later offline loads show the latest server list.
									MessageDbHelper
											.deleteAll(MessageCentreActivity.this);
									MessageDbHelper
											.insertAll(MessageCentreActivity.this,
													messages);
									// Same empty-view and adapter setup as the offline path, but
									// over the parsed list.
									Runnable r = new Runnable() {

										@Override
										public void run() {
											if (messages.size() == 0) {
												emptyTips = (TextView) findViewById(R.id.empty_tv);
												emptyTips.setText("对不起,没有找到对应的数据");
												emptyTips
														.setVisibility(View.VISIBLE);
												messagesList
														.setEmptyView(emptyTips);
											}

											adapter = new MessageCentreAdapter(
													MessageCentreActivity.this,
													messages);
											messagesList.setAdapter(adapter);
										}
									};
									mHandler.post(r);

								} else {
									showRedToast(MessageCentreActivity.this,
											object.getString("msg"));
									// When the reply reports a login from another device, the
									// stored user state is set to 1 before the login screen opens.
									if (JsonParseUtil
											.parseIsLoginByOtherDevices(responseBody)) {
										updateState(1);
										start2LoginRegister(MessageCentreActivity.this);
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								// Runs for both status branches and when parsing throws, so the
								// dialog is closed either way.
								dismissLoadingDialog();
							}
						}
					});

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dialog if the activity is destroyed while a request is still pending.
		dismissLoadingDialog();
	}

}
