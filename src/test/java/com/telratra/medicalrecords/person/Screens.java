package com.telratra.medicalrecords.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telratra.medicalrecords.TestEnv;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Moving between screens as Android does: open the screen a screen started, hand its result back. */
final class Screens {

    private Screens() {
    }

    /** Builds the screen the caller started last, with the intent it was started with. */
    static <T extends Activity> T next(Activity caller, Class<T> screen) {
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Hands the finished screen's result to the caller that started it for a result. */
    static void back(Activity caller, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(new Intent(caller, screen.getClass()), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The last toast, once the posted ones are shown. */
    static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return TestEnv.toastText();
    }
}
