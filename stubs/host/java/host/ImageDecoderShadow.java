package host;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host: Robolectric's image decoder for its default (legacy) graphics lacks the file-descriptor
 * decode that SDK 34+ calls with a length, which ImageView.setImageURI of a file uses; without it
 * the decode fails. This reads the file and hands it to the byte decode it has. Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, shadowPicker = ImageDecoderShadow.Picker.class)
public class ImageDecoderShadow extends ShadowImageDecoder {
    /** Native graphics (the start command's screenshot) keeps Robolectric's native decoder. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ImageDecoderShadow.class, ShadowNativeImageDecoder.class);
        }
    }

    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        byte[] data = new FileInputStream(fd).readAllBytes();
        return ShadowImageDecoder.nCreate(data, 0, data.length, preferAnimation, src);
    }
}
