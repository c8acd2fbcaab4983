/*
 * Keeps a per-user notification counter in the "YB" SharedPreferences, keyed by the stored "user"
 * string. It also passes an alias to JPush. While the user string is empty, the count reads as 0
 * and updates are ignored.
 */
package com.telratra.medicalrecords.common.manager;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

public class JpushManager {

    private final String user;
    private final SharedPreferences sharedPreferences;
    private Context mContext;

    /**
     * @return 通知的数量 or 0
     */
    public int getNotificationNum() {
        int rec = 0;
        if (!user.equals("")) {
            rec = sharedPreferences.getInt(user, 0);
        }
        return rec;
    }

    public JpushManager(Context context) {
        sharedPreferences = context.getSharedPreferences("YB", Context.MODE_PRIVATE);
        mContext = context;
        // Read once here, so a later change of the stored user is not seen by this instance.
        user = sharedPreferences.getString("user", "");
    }

    /**
     * Adds i to the stored count rather than replacing it. A stored 3 with i = 2 becomes 5, and a
     * negative i lowers it. commit writes synchronously.
     */
    public void setNotificationNum(int i) {
        if (!user.equals("")) {
            int allNum = sharedPreferences.getInt(user, 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(user, allNum + i);
            editor.commit();
        }
    }

    /**
     * 设置Tags&Alias
     *
     * @param alias
     */
    public void setTagsAlias(String alias) {
        JPushInterface.setAliasAndTags(mContext, alias, null);
    }
}
