/*
 * Tests how a record's PDF gets onto the phone. In one path, ReportURLMuPDFActivity downloads the
 * file into cacheDir/PDF and shows it. In the other, on Wi-Fi, PDFfileDownloader fetches it ahead
 * of time, stores it encrypted and marks it "1" in PdfAesHelper for the downloading account. The
 * active network is faked through the ConnectivityManager shadow. Local HttpServers cut, stall or
 * ignore Range requests to test resuming and cancelling. The downloader is a singleton, so every
 * test starts and ends by stopping it.
 */
package com.telratra.medicalrecords.records;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.artifex.mupdfdemo.CommonFileDownloader;
import com.artifex.mupdfdemo.OnDownloadProgressListener;
import com.artifex.mupdfdemo.ReportURLMuPDFActivity;
import com.sun.net.httpserver.HttpServer;
import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.common.downloader.filedownloader.PDFfileDownloader;
import com.telratra.medicalrecords.common.helper.PdfAesHelper;
import com.telratra.medicalrecords.common.helper.UploaderHelper;
import com.telratra.medicalrecords.entities.MedicalRecordAttach;
import com.telratra.medicalrecords.entities.PdfModel;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.records.MedicalDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A record's PDF: the viewer downloads and shows it; on Wi-Fi PDFfileDownloader fetches and encrypts it first. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    private UserEntity user;
    private int riid;
    /**
     * The process-wide downloader; its queue, cache data and running download outlive a single
     * test unless they are cleared.
     */
    private final PDFfileDownloader downloader = PDFfileDownloader.getInstance();

    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        UploaderHelper.getInstance().cancel();
        downloader.stopAllDownload();
        downloader.clearCacheData();
        // Mobile network by default, so opening a record does not start an automatic download
        // unless a test switches to Wi-Fi.
        network(ConnectivityManager.TYPE_MOBILE);
        user = TestEnv.loginUser("13800000001", "123456", "小明");
        // Gives the riid of a self member who already has visits, one of them with a PDF
        // attachment.
        riid = Records.selfWithVisits(user);
    }

    @After
    public void tearDown() {
        // Stops any download still running, so its thread does not write into the next test's
        // cache.
        downloader.stopAllDownload();
    }

    /**
     * Makes a connected network of the given ConnectivityManager type the active one; the
     * downloader's Wi-Fi checks read this.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) TestEnv.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Where both the viewer and the downloader are expected to keep a PDF:
     * cacheDir/PDF/<mraid>.pdf.
     */
    private static File cached(String mraid) {
        return new File(TestEnv.context().getCacheDir(), "PDF/" + mraid + ".pdf");
    }

    /**
     * True only if the file starts with the five bytes "%PDF-"; an encrypted file and a file
     * shorter than five bytes both give false.
     */
    private static boolean isPdf(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] head = new byte[5];
            return in.read(head) == 5 && new String(head, "US-ASCII").equals("%PDF-");
        }
    }

    private static String text(ReportURLMuPDFActivity viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    /** A PDF of the given size: "%PDF-1.4" and then spaces. */
    private static byte[] pdfOf(int size) {
        // The size must be at least 8, or the header copy throws; pdfOf(5000) gives the 8 header
        // bytes followed by 4992 spaces.
        byte[] pdf = new byte[size];
        Arrays.fill(pdf, (byte) ' ');
        System.arraycopy("%PDF-1.4".getBytes(), 0, pdf, 0, 8);
        return pdf;
    }

    /** The viewer as a record's attachment opens it when the PDF is not cached yet. */
    private static ReportURLMuPDFActivity viewer(String url, String mraid) {
        // The intent's data points at the cache path without ".pdf", and the url extra tells the
        // viewer where to download from.
        return Records.open(ReportURLMuPDFActivity.class, new Intent(Intent.ACTION_VIEW)
                .setData(android.net.Uri.parse(TestEnv.context().getCacheDir() + "/PDF/" + mraid))
                .putExtra("url", url).putExtra("filename", mraid));
    }

    /** The PDF record's detail screen and the mraid of its PDF. */
    private MedicalDetailActivity pdfRecord(String[] mraid) {
        // Opens the visit records and then the detail of the record that has the PDF.
        MedicalDetailActivity detail = Records.detail(Records.records(riid, 2), "2015-06-20");
        // The first attachment's mid is the mraid; it is returned through the one-element array,
        // because the method already returns the activity.
        mraid[0] = ((MedicalRecordAttach) ((GridView) detail.findViewById(R.id.grid)).getAdapter().getItem(0)).mid;
        return detail;
    }

    @Test
    public void viewerDownloadsThePdfAndShowsItsNameAndSize() throws Exception {
        String[] mraid = new String[1];
        MedicalDetailActivity detail = pdfRecord(mraid);
        Records.tapAttachment(detail, 0);
        ReportURLMuPDFActivity viewer = Records.next(detail, ReportURLMuPDFActivity.class);
        // The page indicator reads "PDF …" only once the document has opened.
        Records.until(() -> text(viewer, R.id.pageNumber).startsWith("PDF "));
        assertEquals(mraid[0] + ".pdf", text(viewer, R.id.docNameText));
        // Downloaded off Wi-Fi through the viewer, the cached file is a plain PDF.
        assertTrue(isPdf(cached(mraid[0])));
    }

    @Test
    public void pdfGoneFromTheServerCannotBeOpenedAndIsNotKept() throws Exception {
        String[] mraid = new String[1];
        MedicalDetailActivity detail = pdfRecord(mraid);
        // Deletes the attachment on the server while the detail screen still lists it.
        Records.post(RequestUrls.URL_DELETE_RECORD_DETAIL_INFO_ITEM, user, "riid", "" + riid, "mraid", mraid[0]);
        Records.tapAttachment(detail, 0);
        ReportURLMuPDFActivity viewer = Records.next(detail, ReportURLMuPDFActivity.class);
        // The viewer shows that the document cannot be opened, and no partial file is left behind
        // under the final name.
        Records.until(() -> text(viewer, R.id.pageNumber).equals("无法打开文档"));
        assertFalse(cached(mraid[0]).exists());
    }

    @Test
    public void onWifiTheRecordsPdfIsDownloadedEncryptedAndStillOpens() throws Exception {
        // Wi-Fi before opening the detail, so showing the record queues its PDF for automatic
        // download.
        network(ConnectivityManager.TYPE_WIFI);
        String[] mraid = new String[1];
        MedicalDetailActivity detail = pdfRecord(mraid);
        // "1" in the account's row means the downloaded file has been encrypted.
        Records.until(() -> "1".equals(PdfAesHelper.select(mraid[0] + ".pdf", user.getUid())));
        assertFalse(isPdf(cached(mraid[0])));

        Records.tapAttachment(detail, 0);
        ReportURLMuPDFActivity viewer = Records.next(detail, ReportURLMuPDFActivity.class);
        // With the PDF already cached, the viewer is opened without a url to download from.
        assertFalse(viewer.getIntent().hasExtra("url"));
        Records.until(() -> text(viewer, R.id.pageNumber).startsWith("PDF "));
        // Viewing the file does not leave it decrypted on disk.
        assertFalse(isPdf(cached(mraid[0])));
    }

    @Test
    public void downloaderGoesOnAfterAMissingPdfAndStopsWhenWifiIsLost() throws Exception {
        String[] mraid = new String[1];
        // Opening the record off Wi-Fi must not download anything.
        pdfRecord(mraid); // off Wi-Fi: nothing is downloaded by itself
        assertFalse(cached(mraid[0]).exists());
        network(ConnectivityManager.TYPE_WIFI);
        // Download URLs are built as the download base, then uid, then token, then the file name.
        String base = RequestUrls.URL_DOWNLOAD_FILE + "/" + user.getUid() + "/" + user.getToken() + "/";
        List<String> errors = new CopyOnWriteArrayList<>();
        downloader.registerDownloadProgressListener(new OnDownloadProgressListener() {
            @Override
            public void onDownloadError(String url, int index) {
                errors.add(url);
            }

            @Override
            public void onDownloadSize(String url, int downloadSize, int totalSize) {
            }
        });
        // The missing PDF is queued before the real one, so the queue must continue after a
        // failure.
        downloader.addNeedDownloadPDFfilePath(Arrays.asList(base + "99999.pdf", base + mraid[0] + ".pdf"));
        assertTrue(downloader.isAutoDownload());
        // Starting with the missing file means the real one is fetched only if the downloader
        // moves on after the error.
        downloader.startDownload(base + "99999.pdf"); // the missing one first, the other one after it
        Records.until(() -> "1".equals(PdfAesHelper.select(mraid[0] + ".pdf", user.getUid())));
        // The missing file is reported through onDownloadError with its full URL.
        Records.until(() -> errors.contains(base + "99999.pdf"));
        assertFalse(isPdf(cached(mraid[0])));

        // a server that does not answer keeps a download running until Wi-Fi is lost
        CountDownLatch release = new CountDownLatch(1);
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer slow = Records.serve(ex -> {
            asked.add(ex.getRequestURI().toString());
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        try {
            String slowBase = "http://127.0.0.1:" + slow.getAddress().getPort();
            // Clears the downloader's data before queuing the slow server's two files.
            downloader.clearCacheData();
            downloader.addNeedDownloadPDFfilePath(Arrays.asList(slowBase + "/1.pdf", slowBase + "/2.pdf"));
            downloader.autoStartDownload();
            // The handler holds the first request open, so exactly one request should arrive.
            Records.until(() -> asked.size() == 1);

            network(ConnectivityManager.TYPE_MOBILE);
            // Switching to mobile alone is not enough; the connectivity broadcast is what lets the
            // downloader notice that Wi-Fi is gone.
            TestEnv.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The server sees only the path, for example "/1.pdf", while errors carry the full
            // URL, so the two are joined here.
            Records.until(() -> errors.contains(slowBase + asked.get(0)));
            Records.idle(1000);
            // A second of idling brings no new request, so the second queued file was never
            // started.
            assertEquals(1, asked.size());
            assertFalse(downloader.isTaskDownloading());
        } finally {
            // Releases the blocked handler first; otherwise its thread would still be waiting
            // while the server stops.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void aCutDownloadShowsAnErrorAndAServerIgnoringTheResumeGivesTheWholePdfOnce() throws Exception {
        byte[] pdf = pdfOf(5000);
        List<String> ranges = new CopyOnWriteArrayList<>();
        HttpServer server = Records.serve(ex -> {
            ranges.add(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
            // Every answer is a 200 with the full length, so a client that asked for a range gets
            // the whole file from byte 0.
            ex.sendResponseHeaders(200, pdf.length); // the whole PDF, whatever range is asked
            try (OutputStream body = ex.getResponseBody()) {
                // The first request gets 1000 of the 5000 promised bytes; later requests get all
                // of them.
                body.write(pdf, 0, ranges.size() == 1 ? 1000 : pdf.length); // the first answer is cut off
            } catch (IOException cut) {
                ex.close();
            }
        });
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/77.pdf";
            ReportURLMuPDFActivity first = viewer(url, "77");
            // A cut-off download shows the cannot-open message rather than a truncated document.
            Records.until(() -> text(first, R.id.pageNumber).equals("无法打开文档"));
            Records.back(first);

            ReportURLMuPDFActivity again = viewer(url, "77");
            Records.until(() -> text(again, R.id.pageNumber).startsWith("PDF "));
            // The second attempt asked to resume at byte 1000.
            assertEquals(Arrays.asList("null", "bytes=1000-"), ranges);
            // 5000 bytes and not 6000: the 200 answer was written from the start, not appended
            // after the kept 1000 bytes.
            assertEquals(pdf.length, cached("77").length());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPdfWithoutALengthCancelledPartWayIsNotKeptAsWhole() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = Records.serve(ex -> {
            // A length of zero makes the JDK server use chunked encoding, so the client never
            // learns the total size.
            ex.sendResponseHeaders(200, 0); // chunked: no length
            // Sends 1000 bytes and then blocks until the test releases it, so the download can
            // only end by being cancelled.
            ex.getResponseBody().write(pdfOf(1000));
            ex.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        try {
            CommonFileDownloader download = new CommonFileDownloader();
            // One-element holder so the listener can hand the download thread back to the test.
            Thread[] worker = new Thread[1];
            CountDownLatch cancelled = new CountDownLatch(1);
            download.downloadFile(TestEnv.context(), "http://127.0.0.1:" + server.getAddress().getPort() + "/78.pdf",
                    "78.pdf", new OnDownloadProgressListener() {
                        @Override
                        public void onDownloadError(String url, int index) {
                        }

                        @Override
                        public void onDownloadSize(String url, int downloadSize, int totalSize) {
                            // Cancels on the first progress report, after some bytes have been
                            // written.
                            worker[0] = Thread.currentThread();
                            download.cancel(); // the viewer is closed part way
                            cancelled.countDown();
                        }
                    });
            // Shuts down only after the cancel, then waits up to ten seconds for the worker to
            // finish writing.
            cancelled.await();
            download.shutdown();
            worker[0].join(10000);
            // With no length known, cut-off bytes cannot be told apart from a whole file, so
            // nothing may appear under the final name.
            assertFalse(cached("78").exists());
            // The 1000 bytes received stay in the ".tmp" file next to the target.
            assertEquals(1000, new File(cached("78").getPath() + ".tmp").length());
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void theEncryptedMarkGoesToTheRowOfTheAccountThatDownloaded() {
        // Two rows share a file name but belong to different accounts.
        PdfAesHelper.insert(new PdfModel("5.pdf", "0", "other"));
        PdfAesHelper.insert(new PdfModel("5.pdf", "0", user.getUid()));
        // Marks only the given account's row as encrypted, so the other account's row stays "0".
        PdfAesHelper.update("5.pdf", user.getUid());
        assertEquals("1", PdfAesHelper.select("5.pdf", user.getUid()));
        assertEquals("0", PdfAesHelper.select("5.pdf", "other"));
    }
}
