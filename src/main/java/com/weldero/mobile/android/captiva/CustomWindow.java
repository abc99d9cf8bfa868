/*
 * Reads two flags from the sensor properties filled by
 * CoreHelper.getTakePictureParametersFromPrefs and, only when quad view is on, lays a full-screen
 * OutlineView over the capture activity. On each quality sensor update it maps the reported
 * corners into view coordinates with toView and hands them to the outline with the pass or fail
 * colour. OutlineView only stores the points and redraws.
 */
package com.weldero.mobile.android.captiva;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import emc.captiva.mobile.sdk.CaptureImage;
import emc.captiva.mobile.sdk.CaptureWindow;
import emc.captiva.mobile.sdk.PictureCallback2;

import java.util.HashMap;
import java.util.Map;

/**
 * The standard capture screen, plus, when the sensor properties ask for quad view, an outline of
 * the page the quality check found (green when the check passes, red when not).
 */
public class CustomWindow extends CaptureWindow {
    private static final String TAG = "CustomWindow";

    private final boolean _quadView;
    private final boolean _pictureCrop;
    private OutlineView _outline;

    public CustomWindow(Context context, String choice, HashMap<String, Object> sensorProperties) {
        Log.d(TAG, "Capture option: " + choice);
        // Boolean.TRUE.equals treats a missing or non-Boolean entry as false; choice is only
        // logged.
        _quadView = Boolean.TRUE.equals(sensorProperties.get(CoreHelper.USE_QUADVIEW));
        _pictureCrop = Boolean.TRUE.equals(sensorProperties.get(CaptureImage.PICTURE_CROP));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (_quadView) {
            // Added after super.onCreate, so it is placed over the capture screen's existing
            // content, preview included.
            _outline = new OutlineView(getActivity());
            getActivity().addContentView(_outline, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onSensorChange(int sensorId, boolean isValid, SensorEvent event, Object sensorSpecificData) {
        super.onSensorChange(sensorId, isValid, event, sensorSpecificData);
        // The base class has already handled the update; _outline is null when quad view is off,
        // and other sensors or updates without a data map are ignored.
        if (_outline == null || sensorId != QUALITY || !(sensorSpecificData instanceof Map))
            return;
        Object corners = ((Map<?, ?>) sensorSpecificData).get(PictureCallback2.CAPTURE_QUALITY_CORNERS);
        // Missing or unmappable corners pass null, which clears the outline at the next draw.
        _outline.show(corners instanceof PointF[] ? toView((PointF[]) corners) : null, isValid);
    }

    /**
     * Corners come in picture pixels, relative to the picture crop when it is used; the preview
     * shows the whole picture scaled to its size.
     */
    private float[] toView(PointF[] corners) {
        Camera.Parameters parameters = getCameraParameters();
        // No camera parameters or fewer than four corners give null, hiding the outline.
        if (parameters == null || corners.length < 4)
            return null;
        Camera.Size picture = parameters.getPictureSize();
        // In portrait the picture is turned relative to the preview, so its height spans the
        // preview width. Picture 1920 x 1080 and portrait preview 540 x 960 give scaleX = 540 /
        // 1080 = 0.5 and scaleY = 960 / 1920 = 0.5, so corner (100, 200) with origin (0, 0) lands
        // at (50, 100).
        boolean portrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Rect preview = getCameraPreview();
        // With the crop on, corners are offset from the crop guideline's top-left, but the scale
        // still comes from the whole preview.
        Rect origin = _pictureCrop ? getCropGuidelineForPreview() : preview;
        float scaleX = preview.width() / (float) (portrait ? picture.height : picture.width);
        float scaleY = preview.height() / (float) (portrait ? picture.width : picture.height);
        // Four corners flattened as x, y pairs, the order onDraw reads them in.
        float[] points = new float[8];
        for (int i = 0; i < 4; i++) {
            points[2 * i] = origin.left + corners[i].x * scaleX;
            points[2 * i + 1] = origin.top + corners[i].y * scaleY;
        }
        return points;
    }

    private static class OutlineView extends View {
        private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path _path = new Path();
        private float[] _points;

        OutlineView(Context context) {
            super(context);
            _paint.setStyle(Paint.Style.STROKE);
            // A 4 dp stroke, converted to pixels by the screen density.
            _paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        /**
         * invalidate schedules onDraw with the latest points and colour.
         */
        void show(float[] points, boolean valid) {
            _points = points;
            _paint.setColor(valid ? Color.GREEN : Color.RED);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Null points draw nothing, which removes the previous outline.
            if (_points == null)
                return;
            _path.reset();
            _path.moveTo(_points[0], _points[1]);
            for (int i = 1; i < 4; i++)
                _path.lineTo(_points[2 * i], _points[2 * i + 1]);
            // Joins the fourth corner back to the first.
            _path.close();
            canvas.drawPath(_path, _paint);
        }
    }
}
