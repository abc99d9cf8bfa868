/*
 * Opens the file named in the extra read-only and keeps the descriptor and a PdfRenderer for the
 * life of the activity, and PageAdapter draws pages from that renderer on demand as the list
 * scrolls. onCreate sets both fields, or shows a toast and finishes when opening fails. onDestroy
 * closes the renderer, then the descriptor it reads from. Pages are rendered on the UI thread
 * inside getView.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldero.mobile.android.R;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of a local PDF file, one image per page in a scrolling list. The file path comes
 * in the "document_filename" extra.
 */
public class PdfViewerActivity extends Activity {

    private static final String TAG = PdfViewerActivity.class.getSimpleName();

    private static final String DOCUMENT_FILENAME = "document_filename";

    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mPdfRenderer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        ((ImageButton) findViewById(R.id.pdf_viewer_close_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PdfViewerActivity.this.finish();
            }
        });

        String filename = getIntent().getStringExtra(DOCUMENT_FILENAME);
        // A missing extra becomes an empty path, so the open below fails and takes the error path
        // instead of a NullPointerException.
        File file = new File(filename != null ? filename : "");
        ((TextView) findViewById(R.id.pdf_viewer_title)).setText(file.getName());

        try {
            mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // PdfRenderer also throws IOException when the file is not a readable PDF, which lands
            // in the same error path.
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
        } catch (IOException e) {
            Log.e(TAG, "Could not open " + filename, e);
            Toast.makeText(this, R.string.pdf_viewer_open_error, Toast.LENGTH_LONG).show();
            finish();
            // Returns before the adapter is set; the fields may still be null, which onDestroy
            // allows for.
            return;
        }

        ((ListView) findViewById(R.id.pdf_viewer_list)).setAdapter(new PageAdapter());
    }

    @Override
    protected void onDestroy() {
        try {
            // The null checks cover the failed open in onCreate.
            if (mPdfRenderer != null) {
                mPdfRenderer.close();
            }
            if (mFileDescriptor != null) {
                mFileDescriptor.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not close the PDF file", e);
        }
        super.onDestroy();
    }

    /**
     * Renders each page when its row is shown, scaled to the screen width.
     */
    private class PageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The adapter is created only after the renderer opened, so mPdfRenderer is set here.
            return mPdfRenderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are always ImageViews made below, so the cast holds.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(PdfViewerActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setAdjustViewBounds(true);
            }

            // PdfRenderer allows one open page at a time, so the page must be closed before the
            // next row is drawn.
            PdfRenderer.Page page = mPdfRenderer.openPage(position);
            int width = getResources().getDisplayMetrics().widthPixels;
            // Keeps the page's aspect ratio at screen width: a 612 x 792 page on a 1080-pixel
            // screen gives 1080 * 792 / 612 = 1397 (integer division). The two Math.max guards
            // keep the bitmap at least one pixel high and avoid dividing by a zero width.
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            // A new bitmap on every call: at 4 bytes per pixel the 1080 x 1397 example takes about
            // 6 MB.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Pages render onto a transparent bitmap; paper is white.
            bitmap.eraseColor(Color.WHITE);
            // With no clip and no transform the page is scaled to fill the whole bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();

            imageView.setImageBitmap(bitmap);
            return imageView;
        }
    }
}
