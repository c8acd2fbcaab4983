/*
 * Lists messages with their content and send time, showing state "0" in black and any other state
 * in gray. Tapping an unread message (state not "1") grays its text, restarts
 * MessageCentreActivity through changeFontColor, and posts a mark-read request using
 * MessageCentreActivity's static uid and ticket. A "0" status sets the message's state to "1".
 * Other statuses show the server's "msg", and if the user has logged in on another device the code
 * marks the user logged out and opens the register/login screen. All view work is posted to
 * MyApplication's shared handler.
 */
package com.telratra.medicalrecords.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.manager.ActivityManager;
import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.JsonParseUtil;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Message;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.net.HttpHelper;
import com.telratra.medicalrecords.ui.MyApplication;
import com.telratra.medicalrecords.ui.activity.user.MessageCentreActivity;
import com.telratra.medicalrecords.ui.activity.user.RegisterLoginActivity;
import com.telratra.medicalrecords.ui.view.HeadToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data adapter for message centre
 *
 */
public class MessageCentreAdapter extends BaseAdapter {
    protected static final String TAG = "MessageCentreAdapter";
    /**
     * Reassigned on every getView call, so it always holds the most recently bound row.
     */
    ViewHolder viewHolder;
    private Context mContext;
    private List<Message> arrays;

    public MessageCentreAdapter(Context mContext, List<Message> arrays) {
        this.mContext = mContext;
        this.arrays = arrays;
    }

    @Override
    public int getCount() {
        return arrays.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem always returns null, so items can only be read from the list itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_user_messagecentre, null);
            viewHolder.infoContent_ll = (LinearLayout) convertView.findViewById(R.id.infoContent_ll);
            viewHolder.tv_msgcontent = (TextView) convertView.findViewById(R.id.tv_msgcontent);
            viewHolder.tv_sendtime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // "0".equals also handles a null state, which shows gray like any other non-"0" value.
        if ("0".equals(arrays.get(position).state)) {
            viewHolder.tv_msgcontent.setTextColor(Color.parseColor("#000000"));
        } else {
            viewHolder.tv_msgcontent.setTextColor(Color.parseColor("#d2d2d2"));// 改成灰色
        }
        viewHolder.tv_msgcontent.setText(arrays.get(position).msgcontent);
        viewHolder.tv_sendtime.setText(arrays.get(position).sendtime);

        // This row's holder, as the shared field is overwritten by the rows bound after it.
        final ViewHolder rowHolder = viewHolder;
        viewHolder.infoContent_ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Message message = arrays.get(position);
                // A tap on a message whose state is already "1" does nothing.
                if (!message.state.equals("1")) {// 当未有阅读时，将阅读的消息变成灰色字体
                    final int messageId = message.mid;
                    // The row is grayed and the activity restarted before the request is sent,
                    // whatever the server later answers.
                    MyApplication.getM_Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            rowHolder.tv_msgcontent.setTextColor(Color.parseColor("#d2d2d2"));
                            notifyDataSetChanged();
                            changeFontColor();
                        }
                    });

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uid", MessageCentreActivity.uid);
                    params.put("ticket", MessageCentreActivity.ticket);
                    // miid is the message's id, read before the request is sent.
                    params.put("miid", String.valueOf(messageId));
                    HttpHelper.postAsync(RequestUrls.URL_UPDATEMESSAGEREAD, null, params, new HttpHelper.HttpCallback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            LogManager.d(TAG, "请求失败＝ " + "request : " + request.toString());

                        }

                        @Override
                        public void onResponse(final Response response) throws IOException {
                            final String responseBody = response.body().string();
                            LogManager.d(TAG, "返回实体为＝" + responseBody);
                            try {
                                JSONObject object = new JSONObject(responseBody);
                                if (object.getString("status").equals("0")) {
                                    // Set directly on the callback thread, not posted to the
                                    // handler.
                                    message.state = "1";
                                } else {
                                    // 请求的错误提示信息
                                    MyApplication.getM_Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            HeadToast.showMsg(mContext, JsonParseUtil.parse2Json(responseBody).optString("msg"), 0);

                                            // 是否在其他设备登录
                                            if (JsonParseUtil.parseIsLoginByOtherDevices(responseBody)) {
                                                updateState(1);
                                                start2LoginRegister(mContext);
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Checked right after postAsync returns. Inside this branch the state was not
                    // "1", so this block runs only if the success callback has already set it.
                    if ("1".equals(message.state)) {// 已阅读时，将消息变成灰色字体
                        MyApplication.getM_Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                rowHolder.tv_msgcontent.setTextColor(Color.parseColor("#d2d2d2"));
                                notifyDataSetChanged();
                                changeFontColor();
                            }
                        });
                    }

                }
            }
        });
        return convertView;
    }

    /**
     * 更新用户登陆状态
     *
     * @param stateLogouted
     */
    protected void updateState(int stateLogouted) {
        // Loads the logged-in user, sets the given state and saves it back; callers pass 1.
        UserEntity userEntity = UserEntityDbHelper.selectLoginUser(mContext);
        userEntity.setState(stateLogouted);
        UserEntityDbHelper.update(mContext, userEntity);
    }

    /**
     * 跳转登录注册界面
     *
     * @param context
     */
    protected void start2LoginRegister(final Context context) {
        // context must be an Activity. ActivityManager.finishAll runs first and then the given
        // activity is finished, after the register/login screen starts with CLEAR_TOP and
        // CLEAR_TASK.
        MyApplication.getM_Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context,
                        RegisterLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                ActivityManager.finishAll((Activity) context);
                ((Activity) context).finish();
            }
        });

    }

    /**
     * Child views of one inflated row, stored in that row's tag.
     */
    static final class ViewHolder {
        public LinearLayout infoContent_ll;
        public TextView tv_msgcontent;
        public TextView tv_sendtime;
    }

    /**
     * 改变消息字体颜色
     */
    protected void changeFontColor() {
        // Starts MessageCentreActivity with CLEAR_TOP and finishes the current Activity, which
        // must be what mContext holds.
        Intent intent = new Intent(mContext,
                MessageCentreActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
    }

}
