/*
 * Checks two standalone pages. The blood-type list returns the chosen label as the activity
 * result. The ad page loads a file URI passed as bsFileName, and further links load in the same
 * WebView. No server or login is set up; each test builds its activity directly.
 */
package com.telratra.medicalrecords.person;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.ui.activity.user.BloodTypeActivity;
import com.telratra.medicalrecords.ui.activity.user.BottomAdInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.telratra.medicalrecords.TestEnv.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void pickABloodTypeFromTheList() {
        BloodTypeActivity blood = Robolectric.buildActivity(BloodTypeActivity.class).setup().get();
        ListView list = blood.findViewById(R.id.list_departments);
        // Five entries; position 2 is "AB型" and position 3 is "O型". Clicking position 3 must
        // finish with RESULT_OK and that label under "result".
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("AB型", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        shadowOf(list).performItemClick(3);
        assertEquals(Activity.RESULT_OK, shadowOf(blood).getResultCode());
        assertEquals("O型", shadowOf(blood).getResultIntent().getStringExtra("result"));
        // the list is stored once
        assertEquals(5, Robolectric.buildActivity(BloodTypeActivity.class).setup().get()
                .<ListView>findViewById(R.id.list_departments).getAdapter().getCount());
    }

    @Test
    public void theAdPageShowsItsAddressAndKeepsLinksInside() throws IOException {
        // The page is written to the cache dir first, so the URI passed in points to a real file;
        // the loaded URL must equal that same URI string.
        File file = new File(context().getCacheDir(), "ad.html");
        Files.write(file.toPath(), "<html><body>体检套餐八折</body></html>".getBytes(StandardCharsets.UTF_8));
        String page = Uri.fromFile(file).toString();
        BottomAdInfoActivity ad = Robolectric.buildActivity(BottomAdInfoActivity.class,
                new Intent(context(), BottomAdInfoActivity.class).putExtra("bsFileName", page)).setup().get();
        WebView web = ad.findViewById(R.id.wv_agreement);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Calling the client's shouldOverrideUrlLoading directly must make the WebView itself load
        // the new address, as its last loaded URL shows.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/ad/more.html");
        assertEquals("http://127.0.0.1/ad/more.html", shadowOf(web).getLastLoadedUrl());
    }
}
