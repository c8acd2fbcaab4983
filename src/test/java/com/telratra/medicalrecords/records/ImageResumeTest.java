/*
 * Checks that a photo whose first download is cut off is finished with an HTTP Range request
 * rather than fetched again. A local HttpServer serves a bundled PNG: an unranged request gets a
 * response that promises the full length but sends only half the bytes, and a ranged request gets
 * the rest as 206. The first display leaves those half bytes in the disk cache's temp file. The
 * second display must ask for "bytes=<half>-", decode the full bitmap and then remove the temp
 * file.
 */
package com.telratra.medicalrecords.records;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.downloader.imageloader.ImageloaderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A photo whose download was cut off part way goes on from the bytes kept and is shown whole. */
@RunWith(RobolectricTestRunner.class)
public class ImageResumeTest {

    @Test
    public void photoCutOffPartWayIsShownWholeAtTheNextDisplay() throws Exception {
        byte[] png;
        try (InputStream in = Records.class.getResourceAsStream("/standin/server/report.png")) {
            png = Records.readAll(in);
        }
        // Integer division, so a 1001-byte PNG gives half = 500, and the resumed range starts at
        // byte 500.
        int half = png.length / 2;
        // The server handler appends from its own thread while the test thread reads, so a
        // thread-safe list is used.
        List<String> ranges = new CopyOnWriteArrayList<>();
        HttpServer server = Records.serve(ex -> {
            // the whole photo is cut off after half its bytes; a ranged answer sends the rest
            String range = ex.getRequestHeaders().getFirst("Range");
            // A missing header is stored as the string "null", which is what the first-request
            // assertion compares against.
            ranges.add(String.valueOf(range));
            // Drops every non-digit, so "bytes=500-" becomes 500; this works only for an
            // open-ended range carrying a single number.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Unranged, the header promises all png.length bytes while only half are written, so
            // the client sees a body that ends early rather than a complete short file.
            ex.sendResponseHeaders(range == null ? 200 : 206, png.length - from);
            ex.getResponseBody().write(png, from, range == null ? half : png.length - from);
            ex.getResponseBody().flush();
            ex.close();
        });
        try {
            InetSocketAddress at = server.getAddress();
            String url = "http://" + at.getAddress().getHostAddress() + ":" + at.getPort() + "/photo.png";
            // The file the test expects to hold the partial bytes: the MD5 file name the loader
            // derives from the URL, inside the loader's disk cache directory.
            File kept = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), new Md5FileNameGenerator().generate(url) + ".0.tmp_1");
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
            ImageView image = new ImageView(TestEnv.context());
            ImageloaderHelper.display(url, image, options);
            // Waits until the first, cut-off download has stopped with exactly half the photo
            // kept.
            Records.until(() -> kept.length() == half);

            // The same URL again, which must resume from the kept bytes instead of starting over.
            ImageloaderHelper.display(url, image, options);
            Records.until(() -> image.getDrawable() instanceof BitmapDrawable);
            assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
            // The first request asked for the whole photo; the last one asked only for the bytes
            // after the kept half.
            assertEquals("null", ranges.get(0));
            assertEquals("bytes=" + half + "-", ranges.get(ranges.size() - 1));
            // Once the photo is complete, the partial file must be gone.
            assertFalse(kept.exists());
        } finally {
            server.stop(0);
        }
    }
}
