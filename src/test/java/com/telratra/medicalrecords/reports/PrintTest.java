/*
 * Opens the printing screens with the report id of a member added on the server and waits until
 * their images are decoded and shown. AutoPrintActivity gets riid and hospitalcode as a single
 * query string in the params extra, and each hospital code leads to a different outcome: printable
 * codes, a notice that the hospital has no printers, or a network-error toast when the server
 * refuses that request. The last test fetches the QR address itself and checks that
 * PrintReportActivity shows the image from that same address.
 */
package com.telratra.medicalrecords.reports;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telratra.medicalrecords.R;
import com.telratra.medicalrecords.TestEnv;
import com.telratra.medicalrecords.common.constance.RequestUrls;
import com.telratra.medicalrecords.entities.UserEntity;
import com.telratra.medicalrecords.ui.activity.records.AutoPrintActivity;
import com.telratra.medicalrecords.ui.activity.records.PrintReportActivity;
import com.telratra.medicalrecords.ui.activity.user.InstructionsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

import standin.server.StandInServer;

import static com.telratra.medicalrecords.reports.Reports.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Self-service printing: the barcode and QR code of a member's reports at a hospital, a QR code from its address. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * Kept so a test can cut single request paths on it.
     */
    private StandInServer server;
    private UserEntity user;
    /**
     * The report id of the member that setUp adds; every params string is built from it.
     */
    private int riid;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        user = TestEnv.loginUser("13800000001", "123456", "小明");
        riid = Reports.addMember(user, "张伟", "本人", "110101198005120030");
    }

    @After
    public void tearDown() {
        Reports.closeAll();
    }

    /**
     * An image counts as shown only when it is visible and holds a decoded bitmap, not a
     * placeholder drawable or no drawable at all.
     */
    private static boolean shown(View screen, int id) {
        ImageView image = (ImageView) screen.findViewById(id);
        return image.isShown() && image.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void autoPrintShowsBarcodeAndQrCode() {
        AutoPrintActivity print = Reports.open(AutoPrintActivity.class,
                new Intent().putExtra("params", "riid=" + riid + "&hospitalcode=H1001"));
        View screen = print.getWindow().getDecorView();
        // Both the barcode image and the QR image must be loaded before the title text is checked.
        until(() -> shown(screen, R.id.image_barcode) && shown(screen, R.id.image_barcode2));
        assertEquals("扫描条形码或者二维码即可打印报告", ((TextView) print.findViewById(R.id.tv_titlebroad)).getText().toString());
        print.findViewById(R.id.tv_usedescripter).performClick();
        // The usage-description link opens the instructions screen.
        assertTrue(TestEnv.started(print, InstructionsActivity.class));
    }

    @Test
    public void aHospitalWithoutPrintersSaysSo() {
        AutoPrintActivity print = Reports.open(AutoPrintActivity.class,
                new Intent().putExtra("params", "riid=" + riid + "&hospitalcode=H1003"));
        // For this hospital code the screen shows its unsupported layout and hides the barcode
        // instead of loading it.
        until(() -> print.findViewById(R.id.layout_unsurpport).isShown());
        assertEquals(View.GONE, print.findViewById(R.id.image_barcode).getVisibility());
    }

    @Test
    public void withoutTheNetworkPrintingSaysSo() {
        // Only the barcode-image request is refused, so the failure comes from that single call.
        server.cut("report/getbarcodeimage");
        Reports.open(AutoPrintActivity.class, new Intent().putExtra("params", "riid=" + riid + "&hospitalcode=H1001"));
        until(() -> "请检查网络".equals(TestEnv.toastText()));
        // Once the request fails, the loading dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void printReportShowsTheQrCodeOfTheAddress() throws Exception {
        // Entry 1 of the data array is the QR code; its imagepath is the address
        // PrintReportActivity takes as qr_url.
        String url = Reports.post(RequestUrls.URL_BARCODE_IMAGE, user, "riid", "" + riid, "hospitalcode", "H1001")
                .getJSONArray("data").getJSONObject(1).getString("imagepath");
        int width;
        // Decodes the image straight from the address to get the width expected on screen.
        try (InputStream in = new URL(url).openStream()) {
            width = BitmapFactory.decodeStream(in).getWidth();
        }
        PrintReportActivity print = Reports.open(PrintReportActivity.class, new Intent().putExtra("qr_url", url));
        until(() -> shown(print.getWindow().getDecorView(), R.id.img_qr_url));
        // Equal widths show that the screen displays the bitmap from that address at its own size.
        assertEquals(width, ((BitmapDrawable) ((ImageView) print.findViewById(R.id.img_qr_url)).getDrawable()).getBitmap().getWidth());
    }
}
