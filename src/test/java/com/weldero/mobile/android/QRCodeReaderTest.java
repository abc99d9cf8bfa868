/*
 * Checks the script's scan and barcode calls, where the camera frames come from the HostCamera
 * shadow. A QR code or Code 128 barcode is drawn into a bitmap. HostCamera.install sets it as the
 * picture and HostCamera.frame feeds it to the current scanner screen. Frames are fed until the
 * plugin call returns a result. The tests cover a single scan, a multiple barcode scan ended by
 * the Done button, and one ended by its timeout.
 */
package com.weldero.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.weldero.mobile.android.activities.AppViewActivity1;
import com.weldero.mobile.android.activities.BarcodeScannerActivity;
import com.weldero.mobile.android.activities.QRCodeScannerActivity;

import host.AppHost;
import host.HostCamera;
import host.PluginHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;

/** AWQRCodeReader: the script's scan or barcode opens a scanner; the camera's code goes back. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = HostCamera.class)
public class QRCodeReaderTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        AppHost.setServer(gateway.url());
    }

    /** A code drawn on a white sheet with a margin of mx, my. */
    static Bitmap sheet(BarcodeFormat format, String text, int w, int h, int mx, int my) throws Exception {
        // The encoder gives a matrix of w by h modules, and each one that is set is drawn as one
        // black pixel.
        BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
        // The margin goes on both sides: a 200x200 code with margins 200, 200 makes a 600x600
        // sheet, and 300x100 with 90, 200 makes a 480x500 one.
        Bitmap b = Bitmap.createBitmap(w + 2 * mx, h + 2 * my, Bitmap.Config.ARGB_8888);
        // Starts all white, so the margin and any unset modules read as background.
        b.eraseColor(0xFFFFFFFF);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                b.setPixel(mx + x, my + y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return b;
    }

    /**
     * Feeds one frame to the current screen on each poll until the call gets a result, for up to 5
     * seconds.
     */
    private void scanUntil(PluginHost.Call call) {
        host.waitFor("the script's result", 5000, () -> {
            HostCamera.frame(host.current());
            return call.last() != null;
        });
    }

    @Test
    public void scanAndBarcodeReturnTheCodesToTheScript() throws Exception {
        host.signInToLibrary(gateway, "alice", "secret1");
        // The app view is started directly with the app name extra instead of through the library.
        Activity app = host.start(new Intent(AppHost.app(), AppViewActivity1.class).putExtra("launch_app_name", "orders"), -1);

        HostCamera.install(sheet(BarcodeFormat.QR_CODE, "WO-1042", 200, 200, 200, 200));
        PluginHost.Call scan = PluginHost.exec(app, "AWQRCodeReader", "scan", new JSONArray());
        host.waitForScreen(QRCodeScannerActivity.class, 5000);
        scanUntil(scan);
        // Status is compared by ordinal because the result's getStatus returns an int.
        assertEquals(PluginResult.Status.OK.ordinal(), scan.last().getStatus());
        assertEquals("WO-1042", scan.last().getStrMessage());

        HostCamera.install(sheet(BarcodeFormat.CODE_128, "PART-77", 300, 100, 90, 200));
        // The last two arguments set the labels on the scanner's complete and cancel buttons, as
        // the next asserts check.
        PluginHost.Call barcode = PluginHost.exec(app, "AWQRCodeReader", "barcode",
                new JSONArray("[true, 20, \"Done\", \"Stop\"]"));
        BarcodeScannerActivity scanner = host.waitForScreen(BarcodeScannerActivity.class, 5000);
        assertEquals("Done", ((TextView) scanner.findViewById(R.id.barcode_scanner_complete)).getText().toString());
        assertEquals("Stop", ((TextView) scanner.findViewById(R.id.barcode_scanner_cancel)).getText().toString());
        // Frames are fed until the scanner holds a barcode; the script gets nothing until Done is
        // pressed.
        host.waitFor("a barcode", 5000, () -> {
            HostCamera.frame(host.current());
            return !scanner.getBarcodes().isEmpty();
        });
        scanner.findViewById(R.id.barcode_scanner_complete).performClick();
        scanUntil(barcode);
        // The multiple scan returns the codes it read as a JSON array string.
        assertEquals("[\"PART-77\"]", barcode.last().getMessage());

        // Without Done, the timeout ends a multiple scan with the codes read so far.
        HostCamera.install(sheet(BarcodeFormat.CODE_128, "PART-78", 300, 100, 90, 200));
        PluginHost.Call timed = PluginHost.exec(app, "AWQRCodeReader", "barcode", new JSONArray("[true, 1]"));
        BarcodeScannerActivity second = host.waitForScreen(BarcodeScannerActivity.class, 5000);
        host.waitFor("a barcode", 5000, () -> {
            HostCamera.frame(host.current());
            return !second.getBarcodes().isEmpty();
        });
        // No more frames are fed; the result is expected from the timeout given as the second
        // argument.
        host.waitFor("the timeout", 5000, () -> timed.last() != null);
        assertEquals("[\"PART-78\"]", timed.last().getMessage());
    }
}
