/*
 * Edits one page of the shared document page list. It shows the page image sized to page
 * proportions and lets the user rotate it, toggle its paper size, save, delete it or signal
 * completion. onCreate copies the stored model at the index given in the intent, so rotate and
 * resize change only the copy until save writes it back. setImageView recomputes the image size
 * and position from screen size, container margins, angle and paper size after each change. Every
 * action ends the activity with a result code.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PdfController;
import com.weldero.mobile.android.models.DocumentPageModel;
import com.weldero.mobile.android.views.StylableTextView;

public class DocumentPageActivity extends Activity {
    public static final String DOCUMENT_PAGE_INDEX = "index";

    private static final String TAG = "DocumentPageActivity";
    private Point mScreenSize;
    private ImageView mImageView;
    private DocumentPageModel mNewPageModel;

    /**
     * Stays -1 when the index extra is absent.
     */
    private int mDocumentPageIndex = -1; // Initialise so know if changed

    private RelativeLayout.LayoutParams mImageViewContainerLayoutParams;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null && getIntent().getExtras().get(DOCUMENT_PAGE_INDEX) != null) {
            mDocumentPageIndex = (int)getIntent().getExtras().get(DOCUMENT_PAGE_INDEX);
        }
        if (AWContainerApp.mDocumentPageModels.get(mDocumentPageIndex) != null) {
            // The page is copied into a new model so edits stay local until save. A failure
            // building the copy or the interface cancels the activity.
            DocumentPageModel raw = AWContainerApp.mDocumentPageModels.get(mDocumentPageIndex);
            try {
                mNewPageModel = new DocumentPageModel(raw.getImageLocation(), raw.getAngle(), raw.getSize());
                setupInterface();
            } catch (Exception exc) {
                Log.e(TAG, exc.getLocalizedMessage());
                this.setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else {
            this.setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupInterface() {
        setContentView(R.layout.document_page_edit);


        ImageButton save = (ImageButton)findViewById(R.id.document_edit_save);
        ImageButton rotate = (ImageButton)findViewById(R.id.document_edit_rotate);
        ImageButton resize = (ImageButton)findViewById(R.id.document_edit_resize);
        ImageButton bin = (ImageButton)findViewById(R.id.document_edit_bin);
        ImageButton complete = (ImageButton)findViewById(R.id.document_edit_complete);

        View v = (View) findViewById(R.id.document_edit_imageview_container);
        mImageViewContainerLayoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        mScreenSize = new Point();
        display.getSize(mScreenSize);

        mImageView = (ImageView)findViewById(R.id.document_edit_imageview);

        save.setOnClickListener((view) -> { save();});
        rotate.setOnClickListener((view) -> { rotate();});
        resize.setOnClickListener((view) -> { resize();});
        bin.setOnClickListener((view) -> {bin();});
        complete.setOnClickListener((view) -> {complete();});

        // The page label is one-based, so index 0 shows "1".
        setImageView();
        ((StylableTextView) findViewById(R.id.document_edit_page_number)).setText("" + (mDocumentPageIndex + 1));
    }

    private void setImageView() {
        // Nothing is drawn when the image file is missing. The bitmap is decoded again on every
        // call, including after each rotate or resize.
        if (mNewPageModel != null && mNewPageModel.getImageLocation().exists()) {
            Bitmap chosenImage = BitmapFactory.decodeFile(mNewPageModel.getImageLocation().getAbsolutePath());


            int rotation = mNewPageModel.getAngle();
            double scaleFactor;
            // A4 is drawn at the full computed size; any other size at half the width and height.
            if (mNewPageModel.getSize() == DocumentPageModel.PAPER_SIZE_A4) {
                scaleFactor = 1.0;
            } else  {
                scaleFactor = 2.0;
            }

            // At 90 or 270 degrees the view's unrotated height lies across the screen, so the page
            // height is fitted to the available width.
            if (rotation != 0 && rotation != 180) { // LANDSCAPE

                mImageView.setRotation(mNewPageModel.getAngle());
                double widthAvailable = mScreenSize.x - (mImageViewContainerLayoutParams.leftMargin + mImageViewContainerLayoutParams.rightMargin);
                // The factor maps page units to pixels so the page height spans widthAvailable.
                // The width keeps the page's aspect ratio, and both sizes are divided by
                // scaleFactor.
                double factor = widthAvailable / PdfController.PDF_PAGE_HEIGHT;
                int finalImageWidth = (int)((int)(PdfController.PDF_PAGE_WIDTH * factor) / scaleFactor);
                int finalImageHeight = (int)(widthAvailable / scaleFactor);

                mImageView.getLayoutParams().height = finalImageHeight;
                mImageView.getLayoutParams().width = finalImageWidth;

                // The unrotated box is centred within the margins and shifted up by half the top
                // margin. A view rotates about its centre by default, so the rotated image stays
                // centred.
                int x_origin = (mScreenSize.x - (mImageViewContainerLayoutParams.leftMargin + mImageViewContainerLayoutParams.rightMargin)) / 2 - finalImageWidth / 2;
                int y_origin = (((mScreenSize.y) - (mImageViewContainerLayoutParams.topMargin + mImageViewContainerLayoutParams.bottomMargin)) / 2) - finalImageHeight / 2 - mImageViewContainerLayoutParams.topMargin / 2;

                mImageView.setX(x_origin);
                mImageView.setY(y_origin);
            } else { // PORTRAIT

                mImageView.setRotation(mNewPageModel.getAngle());
                // Fits the page height to the height inside the margins and derives the width from
                // the page aspect ratio. If that width is wider than the margins allow, both
                // shrink by one ratio. Example: a 1080x1920 screen with 40 px margins gives 1000
                // by 1840. A preferred width of 2000 gives overFactor 0.5, so 1000 wide and 920
                // high.
                int heightAvailable = mScreenSize.y - (mImageViewContainerLayoutParams.topMargin + mImageViewContainerLayoutParams.bottomMargin);
                double factor = (double)heightAvailable / PdfController.PDF_PAGE_HEIGHT;
                int preferredImageWidth = (int)(PdfController.PDF_PAGE_WIDTH * factor);
                int screenWidth = (mScreenSize.x - (mImageViewContainerLayoutParams.leftMargin + mImageViewContainerLayoutParams.rightMargin));
                if (preferredImageWidth > screenWidth) {
                    double overFactor = (double)screenWidth / (double)preferredImageWidth;
                    heightAvailable = (int)(heightAvailable * overFactor);
                    preferredImageWidth = (int)(preferredImageWidth * overFactor);
                }
                // For A5 the example becomes 500 wide and 460 high, placed at x = 500 - 250 = 250
                // and y = 920 - 230 - 20 = 670.
                int finalImageHeight = (int)(heightAvailable / scaleFactor);
                int finalImageWidth = (int) (preferredImageWidth / scaleFactor);

                mImageView.getLayoutParams().height = finalImageHeight;
                mImageView.getLayoutParams().width = finalImageWidth;

                int x_origin = (mScreenSize.x - (mImageViewContainerLayoutParams.leftMargin + mImageViewContainerLayoutParams.rightMargin)) / 2 - finalImageWidth / 2;
                int y_origin = (((mScreenSize.y) - (mImageViewContainerLayoutParams.topMargin + mImageViewContainerLayoutParams.bottomMargin)) / 2) - finalImageHeight / 2 - mImageViewContainerLayoutParams.topMargin / 2;

                mImageView.setX(x_origin);
                mImageView.setY(y_origin);
            }
            // The layout params were changed in place, so a new layout pass is needed for the new
            // size to take effect.
            mImageView.requestLayout();

            mImageView.setImageBitmap(chosenImage);
        }
    }

    public void save() {
        // Writes the edited copy back over the original at the same index.
        AWContainerApp.mDocumentPageModels.set(mDocumentPageIndex, mNewPageModel);
        this.setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Steps in quarter turns through 0, 90, 180 and 270, then back to 0. Any other angle resets to
     * 0.
     */
    public void rotate() {
        if (mNewPageModel.getAngle() == 0) {
            mNewPageModel.setAngle(90);
        } else if (mNewPageModel.getAngle() == 90) {
            mNewPageModel.setAngle(180);
        } else if (mNewPageModel.getAngle() == 180) {
            mNewPageModel.setAngle(270);
        } else {
            mNewPageModel.setAngle(0);
        }
        setImageView();
    }

    /**
     * A4 becomes A5, and any other size becomes A4.
     */
    public void resize() {
        if (mNewPageModel.getSize() == DocumentPageModel.PAPER_SIZE_A4) {
            mNewPageModel.setSize(DocumentPageModel.PAPER_SIZE_A5);
        } else {
            mNewPageModel.setSize(DocumentPageModel.PAPER_SIZE_A4);
        }
        setImageView();
    }

   public void bin() {
       // Removes the page from the shared list and returns the same RESULT_OK as save.
       AWContainerApp.mDocumentPageModels.remove(mDocumentPageIndex);
       this.setResult(Activity.RESULT_OK);
       finish();
   }

    /**
     * Edits held in the copy are not written back before finishing.
     */
    private void complete() {
        // Result code signalling that page editing is finished
        this.setResult(DocumentProjectActivity.RESULT_DOCUMENT_COMPLETE);
        finish();
    }

    public ImageView getImageView() { return mImageView;}
}
