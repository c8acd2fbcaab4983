/*
 * Runs the app's launcher screen once and records what it shows. It brings up the server through
 * TestEnv.server(), finds the launcher activity declared for the app's package, and builds it with
 * Robolectric. It then idles the main looper for about half a second, draws the window's decor
 * view into a bitmap saved as a PNG, and prints the visible texts.
 */
package com.telratra.medicalrecords;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as its host runs it (not a test; its name keeps it out of the test run):
 * the server stand-in on the app's server setting, then the manifest's launcher activity through
 * the real MyApplication. Writes the screen to target/start.png and prints the texts shown.
 *
 * mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Called first so the server is listening, and earlier listeners are cleared, before the
        // activity sends its first requests.
        TestEnv.server();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestEnv.context().getPackageName());
        List<ResolveInfo> found = TestEnv.context().getPackageManager().queryIntentActivities(launch, 0);
        // The first launcher match is taken; if there is none, get(0) throws
        // IndexOutOfBoundsException.
        String name = found.get(0).activityInfo.name;
        launch.setClassName(TestEnv.context(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view has been laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int i = 0; i < 10; i++) { // a moment for what the screen starts
            // Each idle runs the tasks posted to the main looper, such as results handed back from
            // background threads; ten rounds of 50 ms give them about half a second.
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(50);
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which under Maven is the
        // module directory.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + "; screen written to " + png.getPath());
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // Walks the tree depth first. isShown is false for any view under a hidden parent, so a
        // hidden subtree is skipped whole. An empty EditText prints its hint in brackets, and
        // other empty texts print nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0) {
                System.out.println("  " + tv.getText());
            } else if (tv instanceof EditText && tv.getHint() != null) {
                System.out.println("  [" + tv.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
