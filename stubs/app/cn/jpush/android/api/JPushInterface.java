/* Stand-in for JPush's JPushInterface (cn.jpush.android.api), which no registry serves: a push
 * service is outside this app, so this is a plain stand-in that lets the code run. It keeps what
 * it was given (debug flag, init state, alias, tags, notification builders, whether it is stopped)
 * in static fields, and defines the broadcast actions and extras the push receiver reads; nothing
 * is ever pushed. */
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    static boolean debugMode;
    static Context appContext;
    static String alias;
    static Set<String> tags;
    static boolean pushStopped;
    static final Map<Integer, CustomPushNotificationBuilder> builders =
            new HashMap<Integer, CustomPushNotificationBuilder>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        // This only keeps the context; the real JPush init also starts its push service and
        // registration, neither of which happens here.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** A null alias or null tags leave the current value unchanged; an empty one clears it. */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
        if (alias != null) {
            JPushInterface.alias = alias.length() == 0 ? null : alias;
        }
        if (tags != null) {
            JPushInterface.tags = tags.isEmpty() ? null : new HashSet<String>(tags);
        }
    }

    public static void setPushNotificationBuilder(Integer builderId, CustomPushNotificationBuilder builder) {
        builders.put(builderId, builder);
    }

    public static void stopPush(Context context) {
        // This only sets the flag; the real stopPush shuts the push service down until resumePush.
        pushStopped = true;
    }

    public static void resumePush(Context context) {
        pushStopped = false;
    }

    public static boolean isPushStopped(Context context) {
        return pushStopped;
    }
}
