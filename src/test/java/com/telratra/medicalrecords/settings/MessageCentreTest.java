/*
 * Robolectric tests of the message centre and of the push notifications that lead to it. The first
 * test covers a message sent from the server: it is listed, and after it is clicked it shows as
 * read. The second covers stored messages, which are still listed without a network while a toast
 * reports the problem. The third uses push broadcasts to light and clear the bell dot on the main
 * screen. Opening a notification then starts the centre, or the login screen once the user is
 * logged out. setUp gives every test a server and a logged-in user. The helper row reads one list
 * row, and push delivers a push broadcast and runs the main looper.
 */
package com.telratra.medicalrecords.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.db.MessageDbHelper;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.Message;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.user.MessageCentreActivity;
import com.telratra.medicalrecords.ui.activity.user.RegisterLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import cn.jpush.android.api.JPushInterface;
import standin.server.StandInServer;

import static com.telratra.medicalrecords.TestEnv.context;
import static com.telratra.medicalrecords.TestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

    private StandInServer server;
    private UserEntity user;

    @Before
    public void setUp() {
        server = TestEnv.server();
        // The server message and the stored message below are both addressed by this user's uid.
        user = TestEnv.loginUser("13800000001", "abc123", "小明");
    }

    private static TextView row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row from its current data, so this
        // works before the ListView has laid out any children.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.tv_msgcontent);
    }

    /** What the push service broadcasts to the app's receiver. */
    private static void push(String action, String alert) {
        // A receiver matches this intent only if its filter declares the app's package as a
        // category, and setPackage keeps the broadcast inside this app.
        context().sendBroadcast(new Intent(action).addCategory(context().getPackageName())
                .setPackage(context().getPackageName()).putExtra(JPushInterface.EXTRA_ALERT, alert));
        // Robolectric delivers the broadcast through the main looper, so it must be run here
        // before the caller checks the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSentMessageIsListedAndMarkedRead() {
        server.sendMessage(user.getUid(), "您的病历已更新");
        MessageCentreActivity centre = Robolectric.buildActivity(MessageCentreActivity.class).setup().get();
        ListView list = centre.findViewById(R.id.list_messages);
        // The list is filled after setup, so the test waits until the adapter exists and holds
        // exactly the one sent message.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("您的病历已更新", row(list, 0).getText().toString());
        // Black text marks a message that has not been read yet.
        assertEquals(Color.BLACK, row(list, 0).getCurrentTextColor());

        // Clicking the row's content layout makes the centre finish and start itself again, as the
        // next checks show. The restarted intent is then used to build the new instance.
        list.getAdapter().getView(0, null, list).findViewById(R.id.infoContent_ll).performClick();
        until(centre::isFinishing);
        Intent reopened = shadowOf(centre).getNextStartedActivity();
        assertEquals(MessageCentreActivity.class.getName(), reopened.getComponent().getClassName());
        MessageCentreActivity again = Robolectric.buildActivity(MessageCentreActivity.class, reopened).setup().get();
        ListView list2 = again.findViewById(R.id.list_messages);
        // The test waits until the database's first message has state "1", which the test treats
        // as read.
        until(() -> list2.getAdapter() != null && "1".equals(MessageDbHelper.selectAll(context()).get(0).state));
        // A read row is drawn in grey (#d2d2d2) instead of black.
        assertEquals(Color.parseColor("#d2d2d2"), row(list2, 0).getCurrentTextColor());
    }

    @Test
    public void offlineTheStoredMessagesAreListed() {
        // This message belongs to the logged-in user's uid and is stored before the screen opens,
        // so it can only come from the local database.
        Message stored = new Message(5, Integer.parseInt(user.getUid()), "yb1", "离线消息", "0", "2016-01-01", "1", "2016-01-01");
        MessageDbHelper.insertAll(context(), Collections.singletonList(stored));
        // With no active network info, the ConnectivityManager reports no connection, so the
        // centre cannot load from the server.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MessageCentreActivity centre = Robolectric.buildActivity(MessageCentreActivity.class).setup().get();
        ListView list = centre.findViewById(R.id.list_messages);
        // This is checked without waiting: the stored row is already there right after setup.
        assertEquals("离线消息", row(list, 0).getText().toString());
        // The toast is posted to the main looper, so the looper is run before the toast text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您的网络好像出了问题，请检查", TestEnv.toastText());
    }

    @Test
    public void aNotificationLightsTheBellAndOpeningItOpensTheCentre() {
        // created and resumed; the tabs are not laid out here (the home screen is another job's)
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // iv_ic_warn is the dot on the bell; it is hidden until a notification arrives.
        View dot = main.findViewById(R.id.iv_ic_warn);
        assertEquals(View.GONE, dot.getVisibility());
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "您的病历已更新");
        assertEquals(View.VISIBLE, dot.getVisibility());
        // Clicking the bell both hides the dot and starts the message centre.
        main.findViewById(R.id.btn_bell).performClick();
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(MessageCentreActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "您的病历已更新");
        // The activity started by the opened-notification broadcast is recorded on the
        // application's shadow, not on main's, because a receiver starts it from a non-activity
        // context.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageCentreActivity.class.getName(), opened.getComponent().getClassName());

        // logged out, the notification leads to the entry screen
        UserEntity loggedIn = UserEntityDbHelper.selectLoginUser(context());
        // Setting state to 1 and writing back only the "state" column is how the test logs the
        // user out while keeping the row.
        loggedIn.setState(1);
        UserEntityDbHelper.update(context(), loggedIn, "state");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "您的病历已更新");
        assertEquals(RegisterLoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
