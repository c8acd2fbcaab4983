/* Stand-in for JPush's CustomPushNotificationBuilder (cn.jpush.android.api), which no registry
 * serves: holds the notification layout, its view ids, icons and defaults that the app sets, for
 * JPushInterface.setPushNotificationBuilder; the push stand-in posts no notifications. */
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder {

    public int layoutIconDrawable;
    public int statusBarDrawable;
    public int notificationDefaults;

    final Context context;
    final int layoutId;
    final int iconViewId;
    final int titleViewId;
    final int textViewId;

    public CustomPushNotificationBuilder(Context context, int layoutId, int iconViewId, int titleViewId,
            int textViewId) {
        this.context = context;
        this.layoutId = layoutId;
        this.iconViewId = iconViewId;
        this.titleViewId = titleViewId;
        this.textViewId = textViewId;
    }
}
