/*
 * Converts between encoded image bytes and RawImage handles. decode routes on the first byte alone
 * to a TIFF, JPEG or PNG decoder, each of which returns a handle that RawImage wraps. The encode
 * methods turn a RawImage back into TIFF, JPEG or PNG bytes.
 */
package emc.captiva.mobile.sdk;

class FileHelper {
	static RawImage decode(byte[] bytes) {
		if ((bytes == null) || (bytes.length <=0))
			throw new IllegalArgumentException("encodedBytes");

		long hRawImage = 0;
		// Only the first byte is checked, so any other leading byte is rejected as an
		// IllegalArgumentException.
		switch (bytes[0]) {
		case 'I':
		case 'M':
			hRawImage = decodeTif(bytes);
			break;
		case (byte) 0xFF:
			hRawImage = decodeJpg(bytes);
			break;
		case (byte) 0x89:
			hRawImage = decodePng(bytes);
			break;
		default:
			throw new IllegalArgumentException("encodedBytes");
		}

		return new RawImage(hRawImage);
	}

	private static native long decodeTif(byte[] imageInBytes);

	/**
	 * JPEG is decoded by CaptureImage, and newRawImage then turns that result into a handle.
	 */
	private static long decodeJpg(byte[] imageInBytes) { return CaptureImage.newRawImage(CaptureImage.decode(imageInBytes)); }

	private static native long decodePng(byte[] imageInBytes);

	static native byte[] encodeTif(RawImage rawImage, int dpiX, int dpiY, int compressionType);

	static byte[] encodeJpg(RawImage rawImage, int quality, int dpiX, int dpiY) { return CaptureImage.encode(CaptureImage.rawBitmap(rawImage.getAddress()), CaptureImage.SAVE_JPG, quality, dpiX, dpiY); }

	static native byte[] encodePng(RawImage rawImage, int dpiX, int dpiY);

}
