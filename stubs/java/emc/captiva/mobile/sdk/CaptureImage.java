// Stand-in for the capture SDK's core class (emc.captiva.mobile.sdk.CaptureImage), written for this
// project from the calls in this tree; no registry serves it. All image work is plain Java on
// android.graphics Bitmaps: the current image, its undo stack and the last error are static. It
// also keeps the images behind RawImage's handles, whose native library is not available. The
// licence call verifies no key, so it always refuses. TIFF is not supported.
package emc.captiva.mobile.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public final class CaptureImage
{
	/**
	 * Quality measures; TakePictureParameters stores them as ordinals.
	 */
	public enum MEASURE_QUALITY_KINDS
	{
		/** How well the bright page fills the quadrilateral found around it, 0 to 100. */
		MeasureQuadrilateral,
		/** How close the quadrilateral is to a rectangle seen straight on, 0 to 100. */
		MeasurePerspective
	}

	// takePicture parameters
	public static final String PICTURE_CONTEXT = "Context";
	public static final String PICTURE_CAPTUREWINDOW = "CaptureWindow";
	public static final String PICTURE_SENSOR_LIGHT = "SensorLight";
	public static final String PICTURE_SENSOR_MOTION = "SensorMotion";
	public static final String PICTURE_SENSOR_FOCUS = "SensorFocus";
	public static final String PICTURE_SENSOR_QUALITY = "SensorQuality";
	public static final String PICTURE_GUIDELINES = "Guidelines";
	public static final String PICTURE_CROP = "PictureCrop";
	public static final String PICTURE_OPTIMAL_CONDITIONS = "OptimalConditions";
	public static final String PICTURE_CAPTURE_IMMEDIATELY = "CaptureImmediately";
	public static final String PICTURE_CAPTURE_DELAY = "CaptureDelay";
	public static final String PICTURE_CAPTURE_TIMEOUT = "CaptureTimeout";
	public static final String PICTURE_QUALITY_MEASURES = "QualityMeasures";
	public static final String PICTURE_QUALITY_THRESHOLDS = "QualityThresholds";

	// Filters and their parameters
	public static final String FILTER_GRAYSCALE = "Grayscale";
	public static final String FILTER_ADAPTIVE_BINARY = "AdaptiveBinary";
	public static final String FILTER_BRIGHTNESS = "Brightness";
	public static final String FILTER_CONTRAST = "Contrast";
	public static final String FILTER_REMOVE_NOISE = "RemoveNoise";
	public static final String FILTER_PERSPECTIVE = "Perspective";
	public static final String FILTER_PARAM_BRIGHTNESS_SCALE = "BrightnessScale";
	public static final String FILTER_PARAM_CONTRAST_SCALE = "ContrastScale";
	public static final String FILTER_PARAM_NOISE_SIZE = "NoiseSize";
	public static final String FILTER_PARAM_ADAPTIVE_BINARY_FORCE = "AdaptiveBinaryForce";
	public static final String FILTER_PARAM_ADAPTIVE_BINARY_BLACKNESS = "AdaptiveBinaryBlackness";
	public static final String FILTER_PARAM_PERPSECTIVE_POINTS = "PerspectivePoints";

	// Quadrilateral crop screen parameters
	public static final String CROP_CONTEXT = "CropContext";
	public static final String CROP_COLOR = "CropColor";
	public static final String CROP_LINE_WIDTH = "CropLineWidth";
	public static final String CROP_CIRCLE_RADIUS = "CropCircleRadius";
	public static final String CROP_SHADE_BACKGROUND = "CropShadeBackground";

	// saveToFile formats and options
	public static final String SAVE_JPG = "jpg";
	public static final String SAVE_PNG = "png";
	public static final String SAVE_TIF = "tif";
	public static final String SAVE_JPG_QUALITY = "JpgQuality";
	public static final String SAVE_DPIX = "DpiX";
	public static final String SAVE_DPIY = "DpiY";

	public static final String IMAGE_PROPERTY_WIDTH = "Width";
	public static final String IMAGE_PROPERTY_HEIGHT = "Height";

	static DimensionMapper _pointMapper;
	static long captureTimeoutEndTime = -1L;
	static QuadrilateralCropCallback quadrilateralCropCallback;

	private static volatile TakePictureParameters _pictureParameters = new TakePictureParameters();
	private static volatile CaptureException _lastError;
	// Filters always make a new Bitmap, so a reader may keep the one it got.
	private static volatile Bitmap _image;
	private static final ArrayDeque<Bitmap> _undo = new ArrayDeque<Bitmap>();
	private static boolean _undoEnabled;
	private static final Map<Long, Bitmap> _rawImages = new HashMap<Long, Bitmap>();
	private static long _nextRawImage = 1;

	private CaptureImage()
	{
	}

	// region Errors and licence
	public static CaptureException getLastError()
	{
		return _lastError;
	}

	static void clearLastError()
	{
		_lastError = null;
	}

	static CaptureException setLastError(int code, Throwable error)
	{
		_lastError = new CaptureException(code, error);
		return _lastError;
	}

	private static CaptureException fail(int code, String message)
	{
		_lastError = new CaptureException(code, message);
		return _lastError;
	}

	/**
	 * This stand-in can verify no licence key, so every key is refused.
	 */
	public static boolean addLicenseKey(String applicationId, String key)
	{
		fail(6, "The licence key for '" + applicationId + "' cannot be verified");
		return false;
	}
	// endregion

	// region Capture
	static TakePictureParameters getPictureParameters()
	{
		return _pictureParameters;
	}

	/**
	 * Opens the camera screen. The picture comes back through callback, as bytes (return mode 1);
	 * without the CAMERA permission the capture is canceled with REASON_NO_CAMERA_PERMISSION.
	 */
	public static void takePicture(PictureCallbackBase callback, Map<String, Object> parameters)
	{
		CoreHelper.verifyNotCapturing();
		Context context = CoreHelper.getValue(parameters, PICTURE_CONTEXT, (Context) null);
		if (context == null || callback == null)
			throw new IllegalArgumentException("takePicture needs a callback and " + PICTURE_CONTEXT);
		if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			// No camera to open: the caller hears why and may ask for the permission.
			callback.onPictureCanceled(PictureCallbackBase.REASON_NO_CAMERA_PERMISSION);
			return;
		}

		TakePictureParameters p = new TakePictureParameters();
		p.setPictureCallback(callback);
		p.setReturnMode(1);
		p.setLightSensor(CoreHelper.getValue(parameters, PICTURE_SENSOR_LIGHT, false));
		p.setMotionSensor(CoreHelper.getValue(parameters, PICTURE_SENSOR_MOTION, false));
		p.setFocusSensor(CoreHelper.getValue(parameters, PICTURE_SENSOR_FOCUS, false));
		p.setQualitySensor(CoreHelper.getValue(parameters, PICTURE_SENSOR_QUALITY, false));
		p.setGuidelines(CoreHelper.getValue(parameters, PICTURE_GUIDELINES, false));
		p.setPictureCrop(CoreHelper.getValue(parameters, PICTURE_CROP, false));
		p.setOptimalConditions(CoreHelper.getValue(parameters, PICTURE_OPTIMAL_CONDITIONS, false));
		p.setCaptureImmediately(CoreHelper.getValue(parameters, PICTURE_CAPTURE_IMMEDIATELY, false));
		p.setCaptureDelay(CoreHelper.getValue(parameters, PICTURE_CAPTURE_DELAY, 0));
		p.setCaptureTimeout(CoreHelper.getValue(parameters, PICTURE_CAPTURE_TIMEOUT, 10000));
		p.setQualityMeasures(CoreHelper.getValue(parameters, PICTURE_QUALITY_MEASURES, (int[]) null));
		p.setQualityThresholds(CoreHelper.getValue(parameters, PICTURE_QUALITY_THRESHOLDS, (int[]) null));
		CaptureWindow window = CoreHelper.getValue(parameters, PICTURE_CAPTUREWINDOW, (CaptureWindow) null);
		p.setCaptureWindow(window != null ? window : new CaptureWindow());
		p.setCancelButton(true);
		p.setTorchButton(true);
		p.setLightSensitivity(40);
		p.setMotionSensitivity(0.5f);
		p.setPictureCropColor("#00FF00");
		p.setPictureCropWarningColor("#FF0000");
		p.setPictureCropProcessingColor("#FFFF00");
		_pictureParameters = p;

		Intent intent = new Intent(context, CameraActivity.class);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	// endregion

	// region Current image
	public static synchronized void load(String path)
	{
		clearLastError();
		Bitmap image = BitmapFactory.decodeFile(path);
		if (image == null)
			fail(0, "Could not read the image " + path);
		else
			setCurrent(image);
	}

	static synchronized void load(byte[] bytes)
	{
		clearLastError();
		Bitmap image = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (image == null)
			fail(0, "Could not decode the image");
		else
			setCurrent(image);
	}

	/**
	 * Takes over the raw image: its handle is freed here.
	 */
	static synchronized void setImage(RawImage image)
	{
		setCurrent(rawBitmap(image.getAddress()));
		image.free();
	}

	private static void setCurrent(Bitmap image)
	{
		_image = image;
		_undo.clear();
	}

	public static Map<String, Object> getImageProperties()
	{
		Bitmap image = _image;
		Map<String, Object> properties = new HashMap<String, Object>();
		if (image != null) {
			properties.put(IMAGE_PROPERTY_WIDTH, image.getWidth());
			properties.put(IMAGE_PROPERTY_HEIGHT, image.getHeight());
		}
		return properties;
	}

	/**
	 * The current image scaled to exactly width x height, or null when none is loaded.
	 */
	public static Bitmap getImageForDisplay(int width, int height, Map<String, Object> options)
	{
		Bitmap image = _image;
		return image == null ? null : Bitmap.createScaledBitmap(image, width, height, true);
	}

	public static synchronized void enableUndoImage(boolean enable)
	{
		_undoEnabled = enable;
		if (!enable)
			_undo.clear();
	}

	public static synchronized boolean undoImageChanges()
	{
		clearLastError();
		if (_undo.isEmpty()) {
			fail(5, _undoEnabled ? "There are no changes to undo" : "Undo is not enabled");
			return false;
		}
		_image = _undo.pop();
		return true;
	}

	/**
	 * Applies the filters in order. On a failure the image is left unchanged and the last error
	 * tells why.
	 */
	public static synchronized void applyFilters(String[] filters, Map<String, Object> parameters)
	{
		clearLastError();
		Bitmap image = _image;
		if (image == null) {
			fail(2, "No image is loaded");
			return;
		}
		try {
			for (String filter : filters)
				image = applyFilter(image, filter, parameters);
		} catch (RuntimeException e) {
			setLastError(3, e);
			return;
		}
		if (_undoEnabled)
			_undo.push(_image);
		_image = image;
	}

	public static synchronized void saveToFile(String path, String format, Map<String, Object> options) throws CaptureException
	{
		clearLastError();
		if (_image == null)
			throw fail(2, "No image is loaded");
		if (!SAVE_JPG.equalsIgnoreCase(format) && !SAVE_PNG.equalsIgnoreCase(format))
			throw fail(4, "Saving as '" + format + "' is not supported");
		byte[] bytes = encode(_image, format, CoreHelper.getValue(options, SAVE_JPG_QUALITY, 95),
				CoreHelper.getValue(options, SAVE_DPIX, 0), CoreHelper.getValue(options, SAVE_DPIY, 0));
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(bytes);
		} catch (IOException e) {
			throw setLastError(0, e);
		}
	}
	// endregion

	// region Quadrilateral crop
	public static void showQuadrilateralCrop(QuadrilateralCropCallback callback, Map<String, Object> parameters)
	{
		clearLastError();
		Context context = CoreHelper.getValue(parameters, CROP_CONTEXT, (Context) null);
		if (context == null || callback == null || _image == null) {
			fail(3, "The crop needs a loaded image, a callback and " + CROP_CONTEXT);
			return;
		}
		quadrilateralCropCallback = callback;
		String prefix = "emc.captiva.mobile.sdk.";
		Intent intent = new Intent(context, QuadrilateralCropActivity.class);
		intent.putExtra(prefix + CROP_COLOR, CoreHelper.getColorValue(parameters, CROP_COLOR, "blue"));
		intent.putExtra(prefix + CROP_LINE_WIDTH, CoreHelper.getValue(parameters, CROP_LINE_WIDTH, 4).intValue());
		intent.putExtra(prefix + CROP_CIRCLE_RADIUS, CoreHelper.getValue(parameters, CROP_CIRCLE_RADIUS, 24).intValue());
		intent.putExtra(prefix + CROP_SHADE_BACKGROUND, CoreHelper.getValue(parameters, CROP_SHADE_BACKGROUND, true).booleanValue());
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Corners (top left, top right, bottom right, bottom left) of the page found in the current
	 * image, or null when none is found.
	 */
	static Point[] getQuadrilateralCropPoints()
	{
		Bitmap image = _image;
		int[] q = image == null ? null : findQuadrilateral(image, new int[1]);
		if (q == null)
			return null;
		return new Point[] { new Point(q[0], q[1]), new Point(q[2], q[3]), new Point(q[4], q[5]), new Point(q[6], q[7]) };
	}

	static boolean boundsContainsNoNegativeDimensionValues(Point[] points)
	{
		for (Point point : points)
			if (point.x < 0 || point.y < 0)
				return false;
		return true;
	}
	// endregion

	// region Images behind RawImage handles
	static long newRawImage(Bitmap image)
	{
		synchronized (_rawImages) {
			long address = _nextRawImage++;
			_rawImages.put(address, image);
			return address;
		}
	}

	static Bitmap rawBitmap(long address)
	{
		synchronized (_rawImages) {
			Bitmap image = _rawImages.get(address);
			if (image == null)
				throw new IllegalStateException("No image at " + address);
			return image;
		}
	}

	static void setRawBitmap(long address, Bitmap image)
	{
		synchronized (_rawImages) {
			_rawImages.put(address, image);
		}
	}

	static void freeRawImage(long address)
	{
		synchronized (_rawImages) {
			_rawImages.remove(address);
		}
	}
	// endregion

	// region Codecs
	static Bitmap decode(byte[] bytes)
	{
		Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (image == null)
			throw new IllegalArgumentException("encodedBytes");
		return image;
	}

	/**
	 * JPEG or PNG bytes; a positive dpiX and dpiY go into the JFIF header or a pHYs chunk.
	 */
	static byte[] encode(Bitmap image, String format, int quality, int dpiX, int dpiY)
	{
		boolean png = SAVE_PNG.equalsIgnoreCase(format);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
		byte[] b = out.toByteArray();
		if (dpiX <= 0 || dpiY <= 0 || b.length < 33)
			return b;
		out.reset();
		if (png) {
			// After the signature (8 bytes) and the IHDR chunk (25 bytes).
			ByteBuffer chunk = ByteBuffer.allocate(21).putInt(9).put(new byte[] { 'p', 'H', 'Y', 's' })
					.putInt(Math.round(dpiX / 0.0254f)).putInt(Math.round(dpiY / 0.0254f)).put((byte) 1);
			CRC32 crc = new CRC32();
			crc.update(chunk.array(), 4, 13);
			chunk.putInt((int) crc.getValue());
			out.write(b, 0, 33);
			out.write(chunk.array(), 0, 21);
			out.write(b, 33, b.length - 33);
		} else {
			// A JFIF APP0 segment with density in dots per inch replaces any APP0 after SOI.
			int rest = (b[2] == (byte) 0xFF && b[3] == (byte) 0xE0) ? 4 + ((b[4] & 255) << 8 | (b[5] & 255)) : 2;
			out.write(b, 0, 2);
			out.write(new byte[] { (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 1,
					(byte) (dpiX >> 8), (byte) dpiX, (byte) (dpiY >> 8), (byte) dpiY, 0, 0 }, 0, 18);
			out.write(b, rest, b.length - rest);
		}
		return out.toByteArray();
	}
	// endregion

	// region Pixel work
	private static int[] pixels(Bitmap image)
	{
		int w = image.getWidth(), h = image.getHeight();
		int[] p = new int[w * h];
		image.getPixels(p, 0, w, 0, 0, w, h);
		return p;
	}

	private static Bitmap bitmap(int[] p, int w, int h)
	{
		return Bitmap.createBitmap(p, w, h, Bitmap.Config.ARGB_8888);
	}

	private static int luma(int c)
	{
		return (299 * ((c >> 16) & 255) + 587 * ((c >> 8) & 255) + 114 * (c & 255)) / 1000;
	}

	private static int gray(int v)
	{
		return 0xFF000000 | (v << 16) | (v << 8) | v;
	}

	private static int clamp(int v, int min, int max)
	{
		return v < min ? min : (v > max ? max : v);
	}

	/** Gray image from the luma plane of NV21 camera data. */
	static Bitmap fromNV21(int w, int h, byte[] data)
	{
		int[] p = new int[w * h];
		for (int i = 0; i < p.length; i++)
			p[i] = gray(data[i] & 255);
		return bitmap(p, w, h);
	}

	/** Clockwise rotation by a multiple of 90 degrees. */
	static Bitmap rotate(Bitmap image, int angle)
	{
		angle = ((angle % 360) + 360) % 360;
		if (angle % 90 != 0)
			throw new IllegalArgumentException("angle");
		if (angle == 0)
			return image;
		int w = image.getWidth(), h = image.getHeight();
		int[] p = pixels(image), q = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int c = p[y * w + x];
				if (angle == 90) q[x * h + (h - 1 - y)] = c;
				else if (angle == 180) q[(h - 1 - y) * w + (w - 1 - x)] = c;
				else q[(w - 1 - x) * h + y] = c;
			}
		return angle == 180 ? bitmap(q, w, h) : bitmap(q, h, w);
	}

	/** The part inside left, top, right, bottom (clipped to the image); an empty part keeps the image. */
	static Bitmap crop(Bitmap image, int left, int top, int right, int bottom)
	{
		int w = image.getWidth(), h = image.getHeight();
		left = clamp(left, 0, w); right = clamp(right, 0, w);
		top = clamp(top, 0, h); bottom = clamp(bottom, 0, h);
		if (right <= left || bottom <= top)
			return image;
		int[] p = new int[(right - left) * (bottom - top)];
		image.getPixels(p, 0, right - left, left, top, right - left, bottom - top);
		return bitmap(p, right - left, bottom - top);
	}

	/** Gray image keeping every factor-th pixel in each direction. */
	static Bitmap decimateToGray(Bitmap image, int factor)
	{
		int w = image.getWidth(), h = image.getHeight();
		int dw = Math.max(1, w / factor), dh = Math.max(1, h / factor);
		int[] row = new int[w], q = new int[dw * dh];
		for (int y = 0; y < dh; y++) {
			image.getPixels(row, 0, w, 0, y * factor, w, 1);
			for (int x = 0; x < dw; x++)
				q[y * dw + x] = gray(luma(row[x * factor]));
		}
		return bitmap(q, dw, dh);
	}

	/**
	 * Finds the page as the pixels brighter than the mean, on a grid of at most about 400 points
	 * a side. Its corners are the extremes along both diagonals, returned as tl, tr, br, bl x,y
	 * pairs in image pixels. fill[0] gets the share (0 to 100) of the quadrilateral that is
	 * bright. Null when the image has no brighter part.
	 */
	private static int[] findQuadrilateral(Bitmap image, int[] fill)
	{
		int w = image.getWidth(), h = image.getHeight();
		int step = Math.max(1, Math.max(w, h) / 400);
		int sw = (w + step - 1) / step, sh = (h + step - 1) / step;
		int[] row = new int[w], g = new int[sw * sh];
		long sum = 0;
		for (int y = 0; y < sh; y++) {
			image.getPixels(row, 0, w, 0, y * step, w, 1);
			for (int x = 0; x < sw; x++)
				sum += (g[y * sw + x] = luma(row[x * step]));
		}
		long mean = sum / g.length;
		int tl = -1, tr = -1, br = -1, bl = -1, count = 0;
		for (int i = 0; i < g.length; i++) {
			if (g[i] <= mean)
				continue;
			int x = i % sw, y = i / sw;
			if (count++ == 0) { tl = tr = br = bl = i; continue; }
			if (x + y < tl % sw + tl / sw) tl = i;
			if (x + y > br % sw + br / sw) br = i;
			if (x - y > tr % sw - tr / sw) tr = i;
			if (x - y < bl % sw - bl / sw) bl = i;
		}
		if (count == 0)
			return null;
		int[] q = { tl % sw, tl / sw, tr % sw, tr / sw, br % sw, br / sw, bl % sw, bl / sw };
		// Shoelace area of the quadrilateral in grid points.
		double area = 0;
		for (int i = 0; i < 4; i++)
			area += q[2 * i] * q[(2 * i + 3) % 8] - q[(2 * i + 2) % 8] * q[2 * i + 1];
		area = Math.abs(area) / 2;
		fill[0] = area < 1 ? 0 : (int) Math.min(100, 100 * count / area);
		for (int i = 0; i < 8; i++)
			q[i] = Math.min(q[i] * step, (i % 2 == 0 ? w : h) - 1);
		return q;
	}

	private static double distance(int[] q, int a, int b)
	{
		return Math.hypot(q[2 * a] - q[2 * b], q[2 * a + 1] - q[2 * b + 1]);
	}

	/**
	 * Returns -1 when every measure reaches its threshold (a missing threshold is 0), else the
	 * index of the first that does not. A measure always needs a page to be found. points gets the
	 * page corners (tl, tr, br, bl).
	 */
	static int testQuality(Bitmap image, int[] measures, int[] thresholds, int[] points)
	{
		if (measures == null || measures.length == 0)
			return -1;
		int[] fill = new int[1];
		int[] q = findQuadrilateral(image, fill);
		if (q != null)
			System.arraycopy(q, 0, points, 0, 8);
		for (int i = 0; i < measures.length; i++) {
			int score;
			if (q == null)
				score = -1;
			else if (measures[i] == MEASURE_QUALITY_KINDS.MeasureQuadrilateral.ordinal())
				score = fill[0];
			else if (measures[i] == MEASURE_QUALITY_KINDS.MeasurePerspective.ordinal()) {
				double top = distance(q, 0, 1), bottom = distance(q, 3, 2), left = distance(q, 0, 3), right = distance(q, 1, 2);
				score = (int) (100 * Math.min(top, bottom) / Math.max(1, Math.max(top, bottom))
						* Math.min(left, right) / Math.max(1, Math.max(left, right)));
			} else
				throw new IllegalArgumentException("Unknown quality measure " + measures[i]);
			if (score < 0 || score < (thresholds != null && i < thresholds.length ? thresholds[i] : 0))
				return i;
		}
		return -1;
	}

	private static Bitmap applyFilter(Bitmap image, String filter, Map<String, Object> parameters)
	{
		int w = image.getWidth(), h = image.getHeight();
		if (FILTER_PERSPECTIVE.equals(filter))
			return perspective(image, CoreHelper.getValue(parameters, FILTER_PARAM_PERPSECTIVE_POINTS, (Point[]) null));
		int[] p = pixels(image);
		if (FILTER_GRAYSCALE.equals(filter)) {
			for (int i = 0; i < p.length; i++)
				p[i] = gray(luma(p[i]));
		} else if (FILTER_BRIGHTNESS.equals(filter) || FILTER_CONTRAST.equals(filter)) {
			int[] lut = new int[256];
			int value = CoreHelper.getValue(parameters, FILTER_BRIGHTNESS.equals(filter) ? FILTER_PARAM_BRIGHTNESS_SCALE : FILTER_PARAM_CONTRAST_SCALE, 0);
			// Brightness adds value to each channel; contrast (-255 to 255) stretches around 128.
			float factor = 259f * (clamp(value, -255, 255) + 255) / (255f * (259 - clamp(value, -255, 255)));
			for (int v = 0; v < 256; v++)
				lut[v] = clamp(FILTER_BRIGHTNESS.equals(filter) ? v + value : Math.round(factor * (v - 128) + 128), 0, 255);
			for (int i = 0; i < p.length; i++) {
				int c = p[i];
				p[i] = (c & 0xFF000000) | lut[(c >> 16) & 255] << 16 | lut[(c >> 8) & 255] << 8 | lut[c & 255];
			}
		} else if (FILTER_ADAPTIVE_BINARY.equals(filter)) {
			adaptiveBinary(p, w, h, CoreHelper.getValue(parameters, FILTER_PARAM_ADAPTIVE_BINARY_FORCE, true),
					CoreHelper.getValue(parameters, FILTER_PARAM_ADAPTIVE_BINARY_BLACKNESS, 6));
		} else if (FILTER_REMOVE_NOISE.equals(filter)) {
			removeNoise(p, w, h, CoreHelper.getValue(parameters, FILTER_PARAM_NOISE_SIZE, 7));
		} else
			throw new IllegalArgumentException("Unknown filter " + filter);
		return bitmap(p, w, h);
	}

	/**
	 * Black where a pixel is darker than (90 + blackness)% of the mean of the square around it (a
	 * side of 1/8 of the smaller image side), else white. Gray is luminosity, or else the channel
	 * mean.
	 */
	private static void adaptiveBinary(int[] p, int w, int h, boolean luminosity, int blackness)
	{
		int r = Math.max(1, Math.min(w, h) / 16);
		int[] g = new int[w * h];
		for (int i = 0; i < p.length; i++)
			g[i] = luminosity ? luma(p[i]) : (((p[i] >> 16) & 255) + ((p[i] >> 8) & 255) + (p[i] & 255)) / 3;
		// Integral image; sums may wrap, but window differences stay exact.
		int[] s = new int[(w + 1) * (h + 1)];
		for (int y = 0; y < h; y++)
			for (int x = 0, rowSum = 0; x < w; x++) {
				rowSum += g[y * w + x];
				s[(y + 1) * (w + 1) + x + 1] = s[y * (w + 1) + x + 1] + rowSum;
			}
		for (int y = 0; y < h; y++) {
			int y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1);
			for (int x = 0; x < w; x++) {
				int x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1);
				long sum = s[y1 * (w + 1) + x1] - s[y0 * (w + 1) + x1] - s[y1 * (w + 1) + x0] + s[y0 * (w + 1) + x0];
				long n = (long) (x1 - x0) * (y1 - y0);
				p[y * w + x] = g[y * w + x] * n * 100 < sum * (90 + blackness) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
	}

	/** Turns white each group of touching dark pixels that fits in a size x size square. */
	private static void removeNoise(int[] p, int w, int h, int size)
	{
		boolean[] dark = new boolean[p.length];
		for (int i = 0; i < p.length; i++)
			dark[i] = luma(p[i]) < 128;
		int[] queue = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			if (!dark[i])
				continue;
			int head = 0, tail = 0, minX = w, maxX = -1, minY = h, maxY = -1;
			queue[tail++] = i;
			dark[i] = false;
			while (head < tail) {
				int j = queue[head++], x = j % w, y = j / w;
				minX = Math.min(minX, x); maxX = Math.max(maxX, x);
				minY = Math.min(minY, y); maxY = Math.max(maxY, y);
				for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++)
					for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++)
						if (dark[ny * w + nx]) {
							dark[ny * w + nx] = false;
							queue[tail++] = ny * w + nx;
						}
			}
			if (maxX - minX < size && maxY - minY < size)
				for (int t = 0; t < tail; t++)
					p[queue[t]] = 0xFFFFFFFF;
		}
	}

	/**
	 * Maps the quadrilateral (tl, tr, br, bl) onto an upright rectangle as wide and high as its
	 * longer opposite sides.
	 */
	private static Bitmap perspective(Bitmap image, Point[] points)
	{
		if (points == null || points.length != 4)
			throw new IllegalArgumentException(FILTER_PARAM_PERPSECTIVE_POINTS);
		int[] q = { points[0].x, points[0].y, points[1].x, points[1].y, points[2].x, points[2].y, points[3].x, points[3].y };
		int ow = (int) Math.round(Math.max(distance(q, 0, 1), distance(q, 3, 2)));
		int oh = (int) Math.round(Math.max(distance(q, 0, 3), distance(q, 1, 2)));
		// Unit square to quadrilateral: (0,0) tl, (1,0) tr, (1,1) br, (0,1) bl.
		double dx1 = q[2] - q[4], dx2 = q[6] - q[4], dx3 = q[0] - q[2] + q[4] - q[6];
		double dy1 = q[3] - q[5], dy2 = q[7] - q[5], dy3 = q[1] - q[3] + q[5] - q[7];
		double den = dx1 * dy2 - dx2 * dy1;
		if (ow < 1 || oh < 1 || den == 0)
			throw new IllegalArgumentException(FILTER_PARAM_PERPSECTIVE_POINTS);
		double g = (dx3 * dy2 - dx2 * dy3) / den, hh = (dx1 * dy3 - dx3 * dy1) / den;
		double a = q[2] - q[0] + g * q[2], b = q[6] - q[0] + hh * q[6], c = q[0];
		double d = q[3] - q[1] + g * q[3], e = q[7] - q[1] + hh * q[7], f = q[1];
		int w = image.getWidth(), h = image.getHeight();
		int[] src = pixels(image), dst = new int[ow * oh];
		for (int v = 0; v < oh; v++)
			for (int u = 0; u < ow; u++) {
				double U = (u + 0.5) / ow, V = (v + 0.5) / oh, z = g * U + hh * V + 1;
				int sx = clamp((int) ((a * U + b * V + c) / z), 0, w - 1);
				int sy = clamp((int) ((d * U + e * V + f) / z), 0, h - 1);
				dst[v * ow + u] = src[sy * w + sx];
			}
		return bitmap(dst, ow, oh);
	}
	// endregion
}
