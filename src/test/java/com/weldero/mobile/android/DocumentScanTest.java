/*
 * Drives AWScanner's scanDocument from an app view, with the camera and PDF writer replaced by the
 * HostCamera and HostPdfDocument shadows. page builds a synthetic document that the camera
 * returns. crop and capture walk from the camera through the crop and enhance screens, ending on
 * the page list. The first test covers the camera permission, the contrast filter and undo,
 * rotation, and the results for modes 0 and 1: a PDF file path, then the PDF in Base64. It also
 * checks that cancelling reports an error. The second test covers A5 resizing, deleting with the
 * bin, and mode 2 handing the PDF to another app through a chooser while the script gets no
 * answer.
 */
package com.weldero.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;

import com.weldero.mobile.android.activities.AppViewActivity1;
import com.weldero.mobile.android.activities.DocumentPageActivity;
import com.weldero.mobile.android.activities.DocumentProjectActivity;
import com.weldero.mobile.android.captiva.EnhanceImageActivity;

import emc.captiva.mobile.sdk.CameraActivity;
import emc.captiva.mobile.sdk.QuadrilateralCropActivity;

import host.AppHost;
import host.HostCamera;
import host.HostPdfDocument;
import host.OtherApps;
import host.PluginHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AWScanner: capture a page, enhance and crop it, edit the page list, return the PDF. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {HostCamera.class, HostPdfDocument.class})
public class DocumentScanTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        AppHost.setServer(gateway.url());
    }

    /** A white page with lines of dark text, lying on a dark desk. */
    static Bitmap page() {
        // 600×800 ARGB bitmap, filled first with the dark desk colour.
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF303030);
        // The paper covers x 100–499 and y 120–679, a 400×560 sheet with a 100-pixel margin at the
        // sides and 120 pixels above and below.
        for (int y = 120; y < 680; y++) {
            for (int x = 100; x < 500; x++) {
                // Dark text bands are 8 pixels tall every 40 rows, inside x 141–459 and y 161–639:
                // y = 200 gives 40 % 40 = 0, so text; y = 208 gives 48 % 40 = 8, so paper.
                boolean text = (y - 160) % 40 < 8 && y > 160 && y < 640 && x > 140 && x < 460;
                b.setPixel(x, y, text ? 0xFF202020 : 0xFFF0F0F0);
            }
        }
        return b;
    }

    private static int brightest(ImageView v) {
        // The test assumes the enhance screen's image is a BitmapDrawable.
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int max = 0;
        // Samples every 4th pixel each way and keeps the largest low byte, the blue channel; for
        // the grey pixels used here all channels match, so this tracks the brightest spot, e.g.
        // 240 for paper 0xF0F0F0.
        for (int y = 0; y < b.getHeight(); y += 4) {
            for (int x = 0; x < b.getWidth(); x += 4) {
                max = Math.max(max, b.getPixel(x, y) & 255);
            }
        }
        return max;
    }

    /** Takes the camera's next picture and accepts the crop; returns the enhance screen. */
    private EnhanceImageActivity crop() {
        // HostCamera.frame is called on each poll so that whichever camera screen is current gets
        // a picture, until the crop screen appears.
        host.waitFor("the picture", 15000, () -> {
            HostCamera.frame(host.current());
            return host.current() instanceof QuadrilateralCropActivity;
        });
        host.settle(500);
        // The crop is accepted as detected, with no corners moved.
        host.current().findViewById(R.id.CropSubmitButton).performClick();
        EnhanceImageActivity enhance = host.waitForScreen(EnhanceImageActivity.class, 5000);
        host.settle(300);
        return enhance;
    }

    /** Takes the camera's next picture and saves it unchanged; returns the page list screen. */
    private DocumentProjectActivity capture() {
        // Saves on the enhance screen without any filter, so the page is stored as cropped.
        crop().findViewById(R.id.enhance_save_button).performClick();
        DocumentProjectActivity project = host.waitForScreen(DocumentProjectActivity.class, 5000);
        host.settle(300);
        return project;
    }

    @Test
    public void capturedPageBecomesThePdfTheScriptGets() throws Exception {
        host.signInToLibrary(gateway, "alice", "secret1");
        Activity app = host.start(new Intent(AppHost.app(), AppViewActivity1.class).putExtra("launch_app_name", "orders"), -1);

        // A new install: the scan asks for the camera, the user allows it, and the capture goes on.
        HostCamera.install(page());
        PluginHost.Call call = PluginHost.exec(app, "AWScanner", "scanDocument", new JSONArray("[0]"));
        EnhanceImageActivity enhance = crop();
        assertEquals(PackageManager.PERMISSION_GRANTED, AppHost.app().checkSelfPermission(Manifest.permission.CAMERA));
        ImageView image = enhance.findViewById(R.id.ImageView);
        // Baseline brightness before any filter, measured on the image as taken.
        int before = brightest(image);
        enhance.findViewById(R.id.enhance_options_button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.ABDecreaseContrast, 0);
        // The filter must bring the brightest sample down by more than 20: with a baseline of 240
        // it must fall below 220.
        host.waitFor("less contrast", 5000, () -> brightest(image) < before - 20);
        // Undo all goes back to the picture as taken; the filter is then applied again.
        enhance.findViewById(R.id.UndoAllButton).performClick();
        // Undo all must bring it back to within 10 of the baseline, above 230 in the same example.
        assertTrue(brightest(image) > before - 10);
        enhance.findViewById(R.id.enhance_options_button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.ABDecreaseContrast, 0);
        // Applying the filter again checks that it still works after an undo.
        host.waitFor("less contrast again", 5000, () -> brightest(image) < before - 20);
        enhance.findViewById(R.id.enhance_save_button).performClick();

        DocumentProjectActivity project = host.waitForScreen(DocumentProjectActivity.class, 5000);
        ListView pages = project.findViewById(R.id.document_page_listView);
        // The page list fills after the screen appears, so its row count is polled.
        host.waitFor("one page", 5000, () -> pages.getChildCount() == 1);
        pages.getChildAt(0).findViewById(R.id.document_project_item_imageview).performClick();
        DocumentPageActivity edit = host.waitForScreen(DocumentPageActivity.class, 5000);
        edit.findViewById(R.id.document_edit_rotate).performClick();
        edit.findViewById(R.id.document_edit_save).performClick();
        host.waitForScreen(DocumentProjectActivity.class, 5000);
        host.settle(300);
        // The delta of 0 requires exactly 90 degrees after one rotate.
        assertEquals(90f, pages.getChildAt(0).findViewById(R.id.document_project_item_imageview).getRotation(), 0f);

        project.findViewById(R.id.document_toolbar_complete).performClick();
        host.waitFor("the script's result", 10000, () -> call.last() != null);
        // The recorded status is an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), call.last().getStatus());
        File pdf = new File(call.last().getStrMessage());
        // ISO-8859-1 maps each byte to one char, so the PDF header bytes compare exactly.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // A new scan starts with no pages of the last one; mode 1 hands the script the PDF in Base64.
        PluginHost.Call encoded = PluginHost.exec(app, "AWScanner", "scanDocument", new JSONArray("[1]"));
        DocumentProjectActivity second = capture();
        // One row, so the earlier scan's page was not carried into the new project.
        assertEquals(1, ((ListView) second.findViewById(R.id.document_page_listView)).getChildCount());
        second.findViewById(R.id.document_toolbar_complete).performClick();
        host.waitFor("the encoded PDF", 10000, () -> encoded.last() != null);
        byte[] decoded = Base64.decode(encoded.last().getStrMessage(), Base64.DEFAULT);
        assertTrue(new String(decoded, "ISO-8859-1").startsWith("%PDF"));

        // Backing out of the camera and cancelling tells the script.
        PluginHost.Call again = PluginHost.exec(app, "AWScanner", "scanDocument", new JSONArray("[2]"));
        // Backing out of the camera still lands on the page list, where cancel is pressed.
        host.waitForScreen(CameraActivity.class, 5000).onBackPressed();
        DocumentProjectActivity third = host.waitForScreen(DocumentProjectActivity.class, 5000);
        host.settle(300);
        third.findViewById(R.id.document_toolbar_cancel).performClick();
        host.waitFor("the script's error", 5000, () -> again.last() != null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), again.last().getStatus());
    }

    @Test
    public void resizedAndDeletedPagesShapeTheSharedPdf() throws Exception {
        host.signInToLibrary(gateway, "alice", "secret1");
        Activity app = host.start(new Intent(AppHost.app(), AppViewActivity1.class).putExtra("launch_app_name", "orders"), -1);
        // Granted up front, so capture proceeds straight to the camera.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        // Registers another app that takes a SEND of a PDF, so the chooser in mode 2 has a taker.
        OtherApps.handles(Intent.ACTION_SEND, "application/pdf");
        HostCamera.install(page());
        // Clears the recorded outgoing intents, so the last one read later is this scan's chooser.
        host.external.clear();
        PluginHost.Call call = PluginHost.exec(app, "AWScanner", "scanDocument", new JSONArray("[2]"));
        DocumentProjectActivity project = capture();
        // The second capture joins the same project, so the project screen captured above still
        // holds both pages.
        project.findViewById(R.id.document_toolbar_take_another).performClick();
        capture();
        ListView pages = project.findViewById(R.id.document_page_listView);
        host.waitFor("two pages", 5000, () -> pages.getChildCount() == 2);

        // A5 shows the first page at half the width of the A4 one.
        pages.getChildAt(0).findViewById(R.id.document_project_item_imageview).performClick();
        host.waitForScreen(DocumentPageActivity.class, 5000).findViewById(R.id.document_edit_resize).performClick();
        host.current().findViewById(R.id.document_edit_save).performClick();
        host.waitForScreen(DocumentProjectActivity.class, 5000);
        host.settle(300);
        int a5 = pages.getChildAt(0).findViewById(R.id.document_project_item_imageview).getLayoutParams().width;
        int a4 = pages.getChildAt(1).findViewById(R.id.document_project_item_imageview).getLayoutParams().width;
        // Delta 1 allows for integer halving: with an A4 width of 401, a4 / 2 is 200, and an A5
        // width of 200 or 201 passes.
        assertEquals(a4 / 2, a5, 1);

        // The bin drops the second page; complete on the page screen completes the project.
        pages.getChildAt(1).findViewById(R.id.document_project_item_imageview).performClick();
        // The bin returns to the page list without a save step.
        host.waitForScreen(DocumentPageActivity.class, 5000).findViewById(R.id.document_edit_bin).performClick();
        host.waitForScreen(DocumentProjectActivity.class, 5000);
        host.settle(300);
        assertEquals(1, pages.getChildCount());
        pages.getChildAt(0).findViewById(R.id.document_project_item_imageview).performClick();
        host.waitForScreen(DocumentPageActivity.class, 5000).findViewById(R.id.document_edit_complete).performClick();
        host.settle(500);

        // Mode 2 offers the PDF to the app that takes it and hands the script nothing.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/pdf", send.getType());
        try (InputStream in = project.getContentResolver().openInputStream(pdf)) {
            byte[] head = new byte[4];
            // Only the first 4 bytes are read, enough for the header check.
            in.read(head);
            assertEquals("%PDF", new String(head, "ISO-8859-1"));
        }
        // In mode 2 no result was ever sent back to the script.
        assertNull(call.last());
    }
}
