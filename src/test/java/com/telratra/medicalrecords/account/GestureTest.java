/*
 * Exercises the gesture lock screens by drawing patterns with synthetic touch events on
 * LockPatternView. Before each test, a user is logged in through TestEnv.loginUser. Cells are
 * numbered row * 3 + column, so 0,1,2,5,8 is the top row and then down the right column. The first
 * test follows MainActivity through setting a pattern, being asked for it on the next start, and
 * being asked again once the background time is moved back past five minutes. The second test
 * seeds a stored pattern in the default shared preferences and changes it.
 */
package com.telratra.medicalrecords.account;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.telratra.medicalrecords.MainActivity;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.user.GestureLockActivity;
import com.telratra.medicalrecords.ui.activity.user.GestureSetUpActivity;
import com.telratra.medicalrecords.ui.activity.user.ModifyUserGestureActivity;
import com.telratra.medicalrecords.ui.view.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.sauronsoftware.base64.Base64;

import static com.telratra.medicalrecords.account.AccountTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gesture lock: set up on first entry, asked at start and after 5 minutes away, changed from the settings. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    private UserEntity user;

    @Before
    public void setUp() {
        TestEnv.server();
        user = TestEnv.loginUser("13800000003", "abc123", "小刚");
        // Reset before each test because the first test sets this static to force the lock after
        // time away.
        AppConfig.m_TimeRunInBackground = 0;
    }

    /** A finger drawn over the cells (row * 3 + column) of the pattern view. */
    static void draw(LockPatternView view, int... cells) {
        // Cell size is a third of the shorter side, with the 3x3 grid taken as centred; the view
        // must already be laid out, or every point lands at the origin.
        float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        // Runs cells.length + 1 times: DOWN on the first cell, MOVE on each later cell, then an
        // extra UP on the last cell; for 0,1,2 that is DOWN(0), MOVE(1), MOVE(2), UP(2). An empty
        // array fails at cells[-1].
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            // Centre of the cell: in a 300x300 view the size is 100, so cell 5 (row 1, column 2)
            // is at x = 0 + 200 + 50 = 250 and y = 0 + 100 + 50 = 150.
            float x = (view.getWidth() - size * 3) / 2 + size * (cell % 3) + size / 2;
            float y = (view.getHeight() - size * 3) / 2 + size * (cell / 3) + size / 2;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step 20 ms from one down time, so the events form a single gesture; each
            // event is recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static String tip(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gestureIsSetUpOnFirstEntryThenAskedAtStartAndAfterFiveMinutesAway() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toSetUp = started(home, GestureSetUpActivity.class);
        GestureSetUpActivity setUp = Robolectric.buildActivity(GestureSetUpActivity.class, toSetUp).setup().get();
        LockPatternView pattern = setUp.findViewById(R.id.lock_pattern);
        // Drawing depends on a non-zero laid-out size.
        assertTrue(pattern.getWidth() > 0);
        draw(pattern, 0, 1, 2);
        // Three cells are refused as too short.
        assertEquals("至少连接4个点，请重试", TestEnv.toastText());
        draw(pattern, 0, 1, 2, 5, 8);
        // The first valid drawing only asks for a repeat; the second, matching one finishes setup
        // with RESULT_OK.
        assertEquals("请再次绘制手势密码", tip(setUp, R.id.tv_gesture_tip));
        draw(pattern, 0, 1, 2, 5, 8);
        assertEquals(Activity.RESULT_OK, shadowOf(setUp).getResultCode());
        assertTrue(setUp.isFinishing());
        // The result is handed to MainActivity by hand; afterwards the first-start flag in
        // AppConfig is expected to be cleared.
        shadowOf(home).receiveResult(toSetUp, Activity.RESULT_OK, null);
        assertFalse(AppConfig.m_FIRST_TIME_SINCE_APP_START);

        // the next start asks for it; a wrong pattern is refused
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        // With a pattern now stored, a new MainActivity goes to the lock screen instead of setup.
        Intent toLock = started(next.get(), GestureLockActivity.class);
        GestureLockActivity lock = Robolectric.buildActivity(GestureLockActivity.class, toLock).setup().get();
        pattern = lock.findViewById(R.id.lock_pattern);
        draw(pattern, 0, 3, 6, 7, 8);
        // A wrong pattern keeps the screen open and shows the remaining attempts.
        assertEquals("手势密码不正确，还可以输入4次", tip(lock, R.id.tv_gesture_tip));
        assertFalse(lock.isFinishing());
        draw(pattern, 0, 1, 2, 5, 8);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());
        shadowOf(next.get()).receiveResult(toLock, Activity.RESULT_OK, null);

        // back after more than 5 minutes in the background
        next.pause().stop();
        // Moves the background timestamp back 5 * 60 * 1000 + 1 = 300001 ms, one millisecond past
        // the limit.
        AppConfig.m_TimeRunInBackground = System.currentTimeMillis() - 5 * 60 * 1000 - 1;
        // Restart and resume make MainActivity check the time away and start the lock screen
        // again.
        next.restart().resume();
        started(next.get(), GestureLockActivity.class);
    }

    @Test
    public void gestureIsChangedAfterDrawingTheOldOne() {
        // Seeds the pattern directly: both keys end in the uid, the pattern is its cell digits
        // Base64-encoded, and the flag marks it as set.
        PreferenceManager.getDefaultSharedPreferences(TestEnv.context()).edit()
                .putString("gesture_lock" + user.getUid(), Base64.encode("01258"))
                .putBoolean("gesture_lock_FLAG" + user.getUid(), true).commit();
        ModifyUserGestureActivity modify = Robolectric.buildActivity(ModifyUserGestureActivity.class).setup().get();
        LockPatternView pattern = modify.findViewById(R.id.lock_pattern1);
        // A wrong old pattern leaves the tip asking to confirm the old one.
        draw(pattern, 6, 7, 8, 5);
        assertEquals("请确定旧手势密码的正确性", tip(modify, R.id.tv_gesture1));
        // The right old pattern moves on to the new one, which then needs a matching second
        // drawing.
        draw(pattern, 0, 1, 2, 5, 8);
        assertEquals("请输入新手势密码", tip(modify, R.id.tv_gesture1));
        draw(pattern, 2, 4, 6, 7);
        assertEquals("请确认新手势密码", tip(modify, R.id.tv_gesture1));
        draw(pattern, 2, 4, 6, 7);
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        // The new pattern is stored under the same key as its cell digits, Base64-encoded.
        assertEquals("2467", Base64.decode(PreferenceManager.getDefaultSharedPreferences(TestEnv.context())
                .getString("gesture_lock" + user.getUid(), null)));
    }
}
