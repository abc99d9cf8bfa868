/*
 * Turns a list of scanned page images into one PDF file in the app's files directory.
 * createPDFDocument opens one page per model, portrait for angles 0 and 180 and landscape
 * otherwise. writePageContents draws the scaled, rotated image centred on that page, and
 * writePdfToFile then saves the finished document.
 */
package com.weldero.mobile.android.appControllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.models.DocumentPageModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PdfController {
    public static final String TAG = "PdfController";
    /**
     * Page size in PDF points; pages at angles other than 0 and 180 swap the two values.
     */
    public static int PDF_PAGE_HEIGHT = 1584;
    public static int PDF_PAGE_WIDTH = 1224;

    public static File createPDFDocument(ArrayList<DocumentPageModel> pages) {
        PdfDocument document = new PdfDocument();

        int page_number = 0;
        for (DocumentPageModel page : pages) {
            page_number++;

            PdfDocument.Page pdfPage;
            if ((page.getAngle() == 0) || (page.getAngle() == 180)) {
                pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, page_number).create());
            } else {
                pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(PDF_PAGE_HEIGHT, PDF_PAGE_WIDTH, page_number).create());
            }

            // A failed draw is only logged; the page is still finished and kept in the document.
            boolean writeResult = writePageContents(page, pdfPage.getCanvas());

            if (!writeResult){
                Log.d(TAG, "PDF page failed to write");
            }
            // PdfDocument allows only one open page at a time, so each page is finished before the
            // next startPage.
            document.finishPage(pdfPage);
        }

        // The fixed name means each call overwrites the previous scanned.pdf. The document is
        // closed only after this, because writeTo needs it open.
        File result = writePdfToFile("scanned.pdf", document);
        document.close();
        if (result == null) {
            Log.d(TAG, "Failed to write pdf document");
            return null;
        }

        return result;
    }

    public static boolean writePageContents(DocumentPageModel page, Canvas canvas){
        // An A4 page fills the whole PDF page, while any other size is drawn at half width and
        // height. Example: a non-A4 page is scaled to 612 by 792 and, at angle 0, drawn at offset
        // (306, 396), which centres it on the 1224 by 1584 page.
        int scaleMultiplier = (page.getSize() == DocumentPageModel.PAPER_SIZE_A4) ? 1 : 2;
        int width = PDF_PAGE_WIDTH / scaleMultiplier;
        int height = PDF_PAGE_HEIGHT / scaleMultiplier;
        Matrix matrix = new Matrix();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap image = BitmapFactory.decodeFile(page.getImageLocation().getAbsolutePath(), options);
        image = Bitmap.createScaledBitmap(image, width, height, false);

        matrix.postRotate(page.getAngle());
        try {
            if ((page.getAngle() == 0) || (page.getAngle() == 180)) {
                image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
                canvas.drawBitmap(image, (PDF_PAGE_WIDTH / 2) - (width / 2), (PDF_PAGE_HEIGHT / 2) - (height / 2), null);
            } else {
                image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
                // On a landscape page the rotated image is height wide and width tall, so the
                // offsets use the swapped page size. At 90 degrees, a non-A4 image lands at (396,
                // 306).
                canvas.drawBitmap(image, (PDF_PAGE_HEIGHT / 2) - (height / 2), (PDF_PAGE_WIDTH / 2) - (width / 2), null);
            }

            return true;
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Returns null only when opening or writing the stream fails. A failed delete or create is
     * just logged, and writing is still attempted.
     */
    private static File writePdfToFile(String filename, PdfDocument doc) {
        boolean success = true;

        File path = new File(AWContainerApp.Application.getFilesDir(), filename);

        if (path.exists() && !path.delete()) {
            Log.d(TAG, "Path exists but could not be deleted: " + path.getAbsolutePath());
        }

        try {
            if (!path.createNewFile()) {
                Log.d(TAG, "Path could not be created: " + path.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(path.getPath());
            doc.writeTo(out);
        } catch (FileNotFoundException e) {
            success = false;
            Log.e(TAG, e.getLocalizedMessage());
        } catch (IOException e) {
            success = false;
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }

        if (success) {
            return path;
        }

        return null;
    }
}
