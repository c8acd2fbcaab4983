/*
 * Shared test helpers with static state. There is one server per JVM, started lazily and reset on
 * every server() call, and each such call also empties the app's observer lists and prepares the
 * native bitmap buffers. loginUser writes the user both to the server and to the app's database,
 * and it must come after server(), which sets the field it uses. The lookup helpers read
 * Robolectric shadows and the shown view tree, and until drives the main looper while polling a
 * condition.
 */
package com.telratra.medicalrecords;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telratra.medicalrecords.common.AppConfig;
import com.telratra.medicalrecords.common.encrypt.MD5Manager;
import com.telratra.medicalrecords.common.manager.ObserversManager;
import com.telratra.medicalrecords.db.UserEntityDbHelper;
import com.telratra.medicalrecords.entities.UserEntity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the server stand-in on the app's address, a logged-in user, waiting. */
public class TestEnv {

    /**
     * Kept for the whole JVM, so all tests share one listening port; only its data is reset
     * between calls.
     */
    private static StandInServer server;

    /** The server stand-in, started once on the port of AppConfig.REQUESTURL, emptied per call. */
    public static synchronized StandInServer server() {
        if (server == null) {
            // URI.getPort gives -1 when the URL names no port, so AppConfig.REQUESTURL has to
            // carry one.
            server = StandInServer.start(URI.create(AppConfig.REQUESTURL).getPort());
        }
        server.reset();
        // Cleared before each test's screen starts, so callbacks from earlier screens do not fire.
        clearListeners();
        // Robolectric's native graphics looks up the java.nio buffer classes on its first buffer
        // call; made here on the test thread, not on an image thread whose download was cut off
        // and left an exception pending, where the lookup fails and aborts the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        return server;
    }

    /** Drops the listeners that earlier tests' screens left in the app's process-wide hub. */
    private static void clearListeners() {
        try {
            // Every List-typed field of ObserversManager is emptied whatever it holds, and other
            // fields are left alone. setAccessible reaches private fields, and a static field is
            // read the same way because the instance is then ignored.
            for (Field field : ObserversManager.class.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    ((List<?>) field.get(ObserversManager.getInstance())).clear();
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a user on the stand-in and stores it as the logged-in user, as the login does. */
    public static UserEntity loginUser(String mobile, String password, String nickname) {
        // The password is hashed the same way for the server and for the local record, so both
        // hold the same value. The server answers with the uid at index 0 and the token at index
        // 1.
        String[] uidAndToken = server.addUser(mobile, MD5Manager.md5Encrypt(password), nickname);
        UserEntity user = new UserEntity();
        user.setUid(uidAndToken[0]);
        user.setToken(uidAndToken[1]);
        user.setMobile(mobile);
        user.setNickname(nickname);
        user.setPassword(MD5Manager.md5Encrypt(password));
        UserEntityDbHelper.insert(context(), user);
        return user;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The text of the last toast, whether a plain one or the app's HeadToast (a text in a layout). */
    public static String toastText() {
        // Null when no toast has been shown.
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        // Follows first children down to a leaf, so a layout toast yields its first text; if that
        // leaf is not a TextView, ShadowToast's text is returned instead.
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return view instanceof TextView ? ((TextView) view).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Whether the activity started (among the activities it started, in order) one of this class. */
    public static boolean started(android.app.Activity activity, Class<?> screen) {
        android.content.Intent next;
        // getNextStartedActivity removes each intent it returns, so intents checked here are gone
        // for later calls. A match stops the scan and leaves any later intents queued.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (screen.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Whether a shown TextView of the activity's window has exactly this text. */
    public static boolean shows(android.app.Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // Hidden views and everything under them never match, and the comparison is exact and
        // case-sensitive.
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds; the app's answers arrive on other threads. */
    public static void until(BooleanSupplier condition) {
        // Gives up after 30 seconds with the AssertionError thrown by fail.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling first runs whatever other threads posted to the main looper, and only then is
            // the condition checked, so it is always tested at least once before the deadline
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The short sleep lets the other threads make progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
