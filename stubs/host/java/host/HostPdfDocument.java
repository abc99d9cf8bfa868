/*
 * Each page is drawn into a white bitmap, and writeTo writes a minimal PDF with one JPEG image per
 * page, unlike Android, which keeps the page drawing as PDF content.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host side: Android's PdfDocument, whose native part Robolectric lacks. Each page is drawn on a
 * white bitmap of the page's size; writeTo writes a PDF with one JPEG image per page.
 */
@Implements(PdfDocument.class)
public class HostPdfDocument {
    private final Map<PdfDocument.Page, Bitmap> drawing = new IdentityHashMap<>();
    private final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // This stub starts a page in any state, unlike Android, which throws if the document is
        // closed or the previous page is unfinished.
        Bitmap b = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFFFFFF);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(b)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        drawing.put(page, b);
        return page;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(drawing.remove(page));
    }

    /**
     * This stub does nothing here, unlike Android, where close frees native resources and later
     * calls throw.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>", null);
        for (int i = 0; i < n; i++) {
            Bitmap b = pages.get(i);
            int w = b.getWidth(), h = b.getHeight(), id = 3 + 3 * i;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (id + 2) + " 0 R >> >> /Contents " + (id + 1) + " 0 R >>", null);
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            object(pdf, offsets, "<< /Length " + content.length + " >>", content);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>", jpeg.toByteArray());
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) {
            table.append(String.format("%010d 00000 n \n", o));
        }
        write(pdf, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        write(pdf, (offsets.size()) + " 0 obj\n" + dict + "\n");
        if (stream != null) {
            write(pdf, "stream\n");
            pdf.write(stream);
            write(pdf, "\nendstream\n");
        }
        write(pdf, "endobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String s) throws IOException {
        pdf.write(s.getBytes(StandardCharsets.US_ASCII));
    }
}
