package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the capture classes. The capturing mode and the image counter are
 * static fields, so every capture in the process shares them.
 */
class CoreHelper {
	private static enum CapturingMode {
		None,
		Single,
		Continuous
	}

	/**
	 * run() reads its argument from _arg, which runWithArg sets just before calling it. Each call
	 * overwrites the previous argument.
	 */
	abstract static class RunnableWithArg implements Runnable {
		Object _arg;
		public void runWithArg(Object arg) {
			_arg = arg;
			this.run();
		}
	}

	private static final String TAG = "CoreHelper";

	private static CapturingMode _capturingMode = CapturingMode.None;

	// Remember the aspect ratio of the current screen in case no ratio is supplied through the api
	static float ScreenAspectRatio = 1.78f;

	/**
	 * Returns the metadata value only when Color.parseColor accepts it. A missing, non-string or
	 * unparsable value gives defaultValue.
	 */
	static String getColorValue(Map<String, Object> metadata, final String key, String defaultValue) {
		String value = getValue(metadata, key, defaultValue);

		try {
			Color.parseColor(value);
		} catch (Exception ignored) {
			// Not a color so we return the default value.
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Returns null, never defaultValue, when conversion fails or T is not one of the four numeric
	 * types, so getValue can detect the failure. Blank input with a numeric default returns that
	 * default.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T tryConvert(Object input, T defaultValue) {
		T result = null;

		try {
			String stringInput = input.toString();

			if ((stringInput.trim().length() == 0) && !(defaultValue instanceof String))
				return defaultValue;

			// The following ordering of the tests is important because a Float can be converted to a Double,
			// a Long can be converted to a Float, a Float can be converted to an Integer, and so on.
			if (defaultValue instanceof Float) {
				result = (T) Float.valueOf(stringInput);
			} else if (defaultValue instanceof Double) {
				result = (T) Double.valueOf(stringInput);
			} else if (defaultValue instanceof Long) {
				result = (T) Long.valueOf(stringInput);
			} else if (defaultValue instanceof Integer) {
				// Parsed through Float so decimal text is accepted and truncated toward zero:
				// "12.9" gives 12 and "-2.5" gives -2. Values above 2^24 lose precision, so
				// "16777217" gives 16777216.
				result = (T) Integer.valueOf((int) Float.valueOf(stringInput).floatValue());
			}
		} catch (Exception e) {
		    Log.d(TAG, String.format("tryConvert: Error converting input to a numeric value.  Exception message: %s", e.getMessage()));
		}

		return result;
	}

	/**
	 * Lookup order: a null map or missing key gives defaultValue. With a null default, the raw
	 * value is cast unchecked. An exact class match is returned as is. Otherwise conversion is
	 * tried, falling back to defaultValue with a warning.
	 */
	@SuppressWarnings("unchecked")
	static <T> T getValue(Map<String, Object> metadata, final String key, T defaultValue) {
		if (metadata == null)
			return defaultValue;

		Object value = metadata.get(key);
		if (value == null) {
			return defaultValue;
		}

		if (defaultValue == null) // No default and got a value so return it
			return (T) value;

		// Compares exact classes, not instanceof, so an Integer stored where a Long default is
		// given still goes through conversion.
		if (value.getClass().equals(defaultValue.getClass()))
			return (T) value;

		// Input was not the expected type so attempt conversion.
		T convertedValue = tryConvert(value, defaultValue);
		if (convertedValue != null)
			return convertedValue;

		// Overall failure because input is not a valid type for T.
		Log.w(TAG, String.format("Type mismatch: Key: %s, returning default value (%s). [Input value = %s (Type = %s), Expected Type = %s]",key,defaultValue,value,value.getClass(),defaultValue.getClass()));
		return defaultValue;
	}

	private static int _imageCounter = 0;
	private static final int MAX_IMAGE_COUNTER = 10000;

	/**
	 * Builds prefix + "_yyyyMMdd_HHmmss" + four-digit counter + suffix. Counter 7 gives a name
	 * ending "0007.JPG". The counter separates names made within the same second. A null prefix or
	 * suffix counts as empty.
	 */
	@SuppressLint("SimpleDateFormat")
	static String getUniqueFilename(String prefix, String suffix) {
		if (prefix == null) prefix = "";
		if (suffix == null) suffix = "";

		SimpleDateFormat format = new SimpleDateFormat("_yyyyMMdd_HHmmss");
		String date = format.format(new Date());
		if (++_imageCounter >= MAX_IMAGE_COUNTER) _imageCounter = 0;
		String counter = String.format(Locale.US, "%04d", _imageCounter);

		return prefix + date + counter + suffix;
	}

	/**
	 * Overwrites filePath, creating missing parent folders, and copies in 1000-byte chunks until
	 * read returns 0 or -1. Both streams are closed before an IOException is rethrown. Other
	 * exceptions are only logged and may leave a partial file.
	 */
	private static void saveFile(InputStream input, File filePath) throws IOException {
		byte[] buffer = new byte[1000];
		int count;
		OutputStream output = null;
		IOException error = null;

		filePath.getParentFile().mkdirs();
		try {
			output = new FileOutputStream(filePath, /*append=*/false);
			while ((count = input.read(buffer, 0, buffer.length)) > 0) {
				output.write(buffer, 0, count);
			}
		} catch (IOException e) {
			error = e;
		} catch (Exception e) {
			Log.d(TAG, String.format("saveFile: Error reading from the input stream or writing to the output stream.  Exception message: %s", e.getMessage()));
		}

		if (output != null) {
			try {
				output.flush();
			} catch (Exception e) {
				Log.d(TAG, String.format("saveFile: Error flushing the output stream.  Exception message: %s", e.getMessage()));
			}
			output.close();
		}
		if (input != null)
			input.close();

		if (error != null)
			throw error;
	}

	/**
	 * Method to find the best preview size closest (if possible) to the requested aspect ratio. The picture size
	 * with approximately the same ratio is then selected.
	 *
	 * @param parameters to update with the new requested size, if any.
	 * @param width of the current screen or preview (can be zero).
	 * @param height of the current screen or preview(can be zero).
	 * @return true if the preview and picture size was set, false otherwise.
	 */
	static boolean trySetPictureAndPreviewSizeFromAspectRatio(Camera.Parameters parameters, int width, int height) {
		// Neither size is written to parameters unless both a preview size and a matching picture
		// size are found.
		float parmRatio = getAspectRatioToMatch(width, height);

		// First get the best preview size that most closely matches the requested ratio.
		SizeFloat previewSize = getBestPreviewSize(parameters, parmRatio);
		if (previewSize == null)
			return false;

		List<Camera.Size> pictureSizes = getSupportedCameraSizesSortedInDescendingResolutionOrder(parameters, false);

		// Force pictures to match the picked preview ratio
		// so that we don't get a distorted image
		float previewRatio = previewSize.height != 0 ? previewSize.width / previewSize.height : parmRatio;
		Camera.Size pictureSize = matchPictureSize(pictureSizes, previewRatio);

		if (pictureSize == null)
			return false;

		parameters.setPreviewSize((int) previewSize.width, (int) previewSize.height);
		parameters.setPictureSize(pictureSize.width, pictureSize.height);
		Log.d(TAG, String.format("DebugAspect_F: SetPictureAndPreviewSize, preview width: %d, preview height: %d, preview ratio : %.2f, maxPicture width: %d, maxPicture height: %d, maxPicture ratio: %.2f",
				(int)previewSize.width,(int)previewSize.height,previewSize.width/previewSize.height,pictureSize.width,pictureSize.height,(float)pictureSize.width/(float)pictureSize.height));
		return true;
	}

	/**
	 * Method to find the best preview size closest (if possible) to the requested aspect ratio. The preview size
	 * is then selected.
	 *
	 * @param parameters to update with the new requested size, if any.
	 * @param ratio of the source/live image to capture.
	 */
	static void setBestPreviewSize(Camera.Parameters parameters, float ratio) {
		// First get the best preview size that most closely matches the requested ratio.
		SizeFloat previewSize = getBestPreviewSize(parameters, ratio);
		if (previewSize != null) {
			parameters.setPreviewSize((int) previewSize.width, (int) previewSize.height);
			Log.d(TAG, String.format("DebugAspect_F: setBestPreviewSize, width: %d, height: %d, ratio : %.2f", (int)previewSize.width,(int)previewSize.height,previewSize.width/previewSize.height));
		}
	}

	private static float getBestPreviewSizeRatio(Camera.Parameters parameters, float parmRatio){
		SizeFloat previewSize = getBestPreviewSize(parameters, parmRatio);
		return previewSize == null ? 0f : previewSize.width/previewSize.height;
	}

	/**
	 * Returns null for a non-positive ratio. Otherwise it needs at least one supported preview
	 * size, because the first entry seeds the result.
	 */
	private static SizeFloat getBestPreviewSize(Camera.Parameters parameters, float parmRatio) {
		List<Camera.Size> previewSizes = getSupportedCameraSizesSortedInDescendingResolutionOrder(parameters, true);
		float finalRatio = 0;

		if (parmRatio <= 0f) {
			return null;
		}

		Camera.Size finalSize = previewSizes.get(0);
		for (int i = 0; i < previewSizes.size(); i++) {
			Camera.Size size = previewSizes.get(i);
			if (size.height <= 0)
				continue;

			float ratio = ((float) size.width) / size.height;
			int resolution = size.width * size.height;
			Log.d(TAG, String.format("DebugAspect: supported preview size, width: %d, height: %d, ratio: %.2f, resolution: %d", size.width, size.height,ratio,resolution));
			// finalRatio starts at 0, so any size whose ratio lies between 0 and twice the target
			// beats the seed. Strict less-than keeps the earlier, larger size on ties: with target
			// 1.78, 1920x1080 wins over 1280x720.
			if (Math.abs(ratio - parmRatio) < Math.abs(finalRatio - parmRatio)) {
				finalSize = size;
				finalRatio = ratio;
			}
		}
		Log.d(TAG, String.format("DebugAspect_F: BestPreviewSize: height = %d, width = %d, ratio = %.2f, resolution: %d", finalSize.height, finalSize.width,finalSize.width/(float)finalSize.height,finalSize.width*finalSize.height));

		return new SizeFloat(finalSize.width, finalSize.height);
	}

	/**
	 * Precedence: the explicit preview aspect ratio from the picture parameters, then width/height
	 * (1080x1920 gives 0.5625), then ScreenAspectRatio.
	 */
	private static float getAspectRatioToMatch(int width, int height) {
		float aspectRatio = CaptureImage.getPictureParameters().getPreviewAspectRatio();
		if (aspectRatio != 0.00f)
			return aspectRatio;

		if ((width != 0) && (height != 0))
			return width / (float) height;

		return ScreenAspectRatio; // Last resort
	}

	/**
	 * Matches pictures to the best preview size's ratio rather than the raw ratio. When no picture
	 * is within 5% and above 4 megapixels, it falls back to the largest picture size.
	 */
	static Camera.Size getMaxPictureSizeByAspectRatio(Camera.Parameters parameters, int width, int height) {
		List<Camera.Size> pictureSizes = getSupportedCameraSizesSortedInDescendingResolutionOrder(parameters, false);

		float parmRatio = getAspectRatioToMatch(width, height);
		Log.d(TAG,"DebugAspect: Matching aspect ratio for preview: "+parmRatio);

		// find the preview size that best matches the requested ratio so that we can pick the best corresponding picture size
		parmRatio = getBestPreviewSizeRatio(parameters,parmRatio);
		Log.d(TAG,"DebugAspect: Matched aspect ratio:"+parmRatio);

		Camera.Size size = matchPictureSize(pictureSizes, parmRatio);
		if (size == null)
			size = matchPictureSize(pictureSizes, 0f);

		return size;
	}

	/**
	 * Sorts the list returned by the camera parameters in place, largest width*height first. Equal
	 * areas keep their order because Collections.sort is stable. Null parameters give an empty
	 * list.
	 */
	private static List<Camera.Size> getSupportedCameraSizesSortedInDescendingResolutionOrder(Camera.Parameters parameters, boolean preview){
		List<Camera.Size> sizes;
		if (parameters == null) {
			sizes = new ArrayList<>();
		} else {
			sizes = preview ? parameters.getSupportedPreviewSizes() : parameters.getSupportedPictureSizes();
			Collections.sort(sizes, new Comparator<Camera.Size>() {
				@Override
				public int compare(Camera.Size lhs, Camera.Size rhs) {
					int left = lhs.width * lhs.height;
					int right = rhs.width * rhs.height;
					return (left > right ? -1 : (right > left ? 1 : 0));
				}
			});
		}
		return sizes;
	}

	static Camera.Size getMaxPictureSize(Camera.Parameters parameters) {
		List<Camera.Size> pictureSizes = getSupportedCameraSizesSortedInDescendingResolutionOrder(parameters, false);
		return matchPictureSize(pictureSizes, 0f);
	}

	/**
	 * Finds the picture size that approximately matches the input ratio if it is
	 * greater than 0 or that width * height is largest if ratio is 0.
	 *
	 * @param pictureSizes are the input picture sizes to match with the ratio.
	 * @param parmRatio is the requested picture ratio to match as.
	 * @return the matched picture size.
	 */
	private static Camera.Size matchPictureSize(List<Camera.Size> pictureSizes, float parmRatio) {
		// With a positive ratio, returns the first (hence largest) size within 5% relative
		// difference and above 4,000,000 pixels, or null. Ratio 1.78 accepts 4000x2250 (1.778,
		// 9,000,000 pixels) and rejects 3264x2448 (1.333, 25% off). With ratio 0, returns the
		// largest size. An empty list gives null.
		Log.d(TAG,"DebugAspect: Matching aspect ratio for matchPictureSize: "+parmRatio);
		Camera.Size finalSize = null;
		long bestResolution = 0;

		// With a ratio, take the first size within 5% of it and above 4 megapixels
		for (int i = 0; i < pictureSizes.size(); i++) {
			Camera.Size size = pictureSizes.get(i);
			int pictureWidth = size.width;
			int pictureHeight = size.height;
			long resolution = pictureWidth * pictureHeight;
			float ratio = (float) size.width / (float) size.height;
			Log.d(TAG, String.format("DebugAspect: Supported picture size - height = %d, width = %d, ratio = %.2f", pictureHeight,pictureWidth, pictureWidth/(float)pictureHeight));
			if (parmRatio > 0) {
				float ratioDiff = parmRatio - ratio;
				if (Math.abs(ratioDiff) / parmRatio < 0.05f && resolution > 4000000) {
					finalSize = size;
					break;
				}
			} else {
				if (resolution > bestResolution) {
					bestResolution = resolution;
					finalSize = size;
				}
			}
		}
		if (finalSize != null) {
			Log.d(TAG, String.format("DebugAspect_F: MaxPictureSize: height = %d, width = %d, ratio = %.2f", finalSize.height, finalSize.width,finalSize.width/(float)finalSize.height));
		}
		return finalSize;
	}

	/**
	 * Clears the last error first, so a failed write is reported only through setLastError. On
	 * failure the media scanner is not notified. DeleteImagePermission becomes the broadcast's
	 * receiver permission.
	 */
	static void saveImageToGallery(Activity activity, byte[] bytes, String DeleteImagePermission) {
		// Save the resulting JPEG picture in the gallery
		File file = new File(getImageGalleryPath(), getUniqueFilename("Img", ".JPG"));
		InputStream stream = new ByteArrayInputStream(bytes);

		CaptureImage.clearLastError();
		try {
			saveFile(stream, file);
			Log.d(TAG, "Picture saved in gallery");

			// Tell the media scanner about the new file so it immediately is available to the user
			Uri uri = Uri.fromFile(file);
			// Lets the media scanner index the file so it appears in the gallery at once.
			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri), DeleteImagePermission);
		} catch (IOException e) {
			CaptureImage.setLastError(0, e);
		}
	}

	static void resetCapturingMode() {
		_capturingMode = CapturingMode.None;
		Log.d(TAG, "Capturing mode reset to None");
	}

	private static boolean isUIThread() {
		return (Looper.getMainLooper().getThread() == Thread.currentThread());
	}

	static void verifyNotCapturing() {
		verifyNotCapturing(false);
	}

	/**
	 * Always clears the last error. Unless ignoreModeCheck is set, it throws a RuntimeException
	 * wrapping error 15 while the mode is not None.
	 */
	static void verifyNotCapturing(boolean ignoreModeCheck) {
		Log.d(TAG, String.format("UI Thread: %s, Capturing mode: %s, Bypass mode check: %s.", isUIThread(), _capturingMode, ignoreModeCheck));
		CaptureImage.clearLastError();
		if (!ignoreModeCheck && (_capturingMode != CapturingMode.None)) {
			CaptureException error = CaptureImage.setLastError(15, new Throwable("Picture taking is already in progress"));
			throw new RuntimeException(error);
		}
	}

	/**
	 * A picture callback takes precedence over a continuous one, and with neither set the previous
	 * mode is kept. The mode stays set until resetCapturingMode runs, and verifyNotCapturing
	 * rejects new captures meanwhile.
	 */
	static void setCaptureMode() {
		if (CaptureImage.getPictureParameters().getPictureCallback() != null)
			_capturingMode = CapturingMode.Single;
		else if (CaptureImage.getPictureParameters().getContinuousCaptureCallback() != null)
			_capturingMode = CapturingMode.Continuous;

		Log.d(TAG, "Capturing mode: " + _capturingMode);
	}

	private static File getImageGalleryPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}
}
