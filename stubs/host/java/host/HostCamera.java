package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host side: the device's back camera. It shows the scene the test puts in front of it: preview
 * frames (NV21) at the preview size when the host asks for one, and a JPEG of the scene at the
 * picture size for takePicture (Robolectric's own camera passes an empty picture). Used with
 * {@code @Config(shadows = HostCamera.class)} and native graphics.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    /** What is in front of the camera; black when null. */
    public static volatile Bitmap scene;
    private static final List<Camera> opened = new CopyOnWriteArrayList<>();
    private static final Set<SurfaceHolder.Callback> told = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Surface SURFACE = new Surface();

    /** How the sensor is turned in the phone (clockwise, as CameraInfo.orientation). */
    private static final int SENSOR = 90;

    @RealObject
    private Camera camera;

    /** Puts one back camera (sensor turned 90 degrees, as on phones) on the device. */
    public static void install(Bitmap inFront) {
        scene = inFront;
        opened.clear();
        told.clear();
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = SENSOR;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Implementation
    protected static Camera open(int id) {
        Camera c = ShadowCamera.open(id);
        opened.add(c);
        return c;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Override
    @Implementation
    protected void release() {
        super.release();
        opened.remove(camera);
    }

    /** The lens settles shortly after it is asked to focus. */
    @Override
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (hasRequestedAutoFocus()) {
                invokeAutoFocusCallback(true, camera);
            }
        }, 50);
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The picture comes upright as the rotation parameter asks, the preview as the sensor sees.
        Camera.Size size = camera.getParameters().getPictureSize();
        ShadowCamera.ShadowParameters p = Shadow.extract(camera.getParameters());
        boolean turned = p.getRotation() % 180 != 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        view(turned ? size.height : size.width, turned ? size.width : size.height, 0).compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] picture = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(picture, camera);
            }
        });
    }

    /**
     * The display's part, then the camera's: the surfaces of the activity's camera views are
     * created (once for each of their callbacks), and each previewing camera gives its preview
     * callback one frame of the scene.
     */
    public static void frame(Activity activity) {
        if (activity != null) {
            surfaces(activity.getWindow().getDecorView());
        }
        for (Camera c : opened) {
            HostCamera shadow = Shadow.extract(c);
            if (shadow.isPreviewing()) {
                Camera.Size size = c.getParameters().getPreviewSize();
                shadow.invokePreviewCallback(nv21(view(size.width, size.height, SENSOR)));
            }
        }
    }

    private static void surfaces(View v) {
        if (v instanceof SurfaceView && v.isShown()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
            SurfaceHolder shown = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[] {SurfaceHolder.class}, (proxy, m, args) ->
                            m.getName().equals("getSurface") ? SURFACE : m.invoke(holder, args));
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                if (told.add(cb)) {
                    cb.surfaceCreated(shown);
                    cb.surfaceChanged(shown, PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                surfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * The scene turned back by degrees (0 or SENSOR) and fitted, centred, into w x h. Worked out
     * pixel by pixel, so it needs no drawing from the graphics mode.
     */
    private static Bitmap view(int w, int h, int degrees) {
        int[] px = new int[w * h];
        Arrays.fill(px, Color.BLACK);
        Bitmap s = scene;
        if (s != null) {
            int sw = s.getWidth(), sh = s.getHeight();
            int[] sp = new int[sw * sh];
            s.getPixels(sp, 0, sw, 0, 0, sw, sh);
            int tw = degrees == 0 ? w : h, th = degrees == 0 ? h : w;
            double k = Math.min((double) tw / sw, (double) th / sh);
            double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    double dx = x + 0.5 - w / 2.0, dy = y + 0.5 - h / 2.0;
                    int sx = (int) Math.floor((dx * cos - dy * sin) / k + sw / 2.0);
                    int sy = (int) Math.floor((dx * sin + dy * cos) / k + sh / 2.0);
                    if (sx >= 0 && sy >= 0 && sx < sw && sy < sh) {
                        px[y * w + x] = sp[sy * sw + sx];
                    }
                }
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /** NV21: the luminance plane, then neutral chroma. */
    private static byte[] nv21(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] p = new int[w * h];
        b.getPixels(p, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 3 / 2];
        for (int i = 0; i < p.length; i++) {
            int c = p[i];
            data[i] = (byte) ((299 * ((c >> 16) & 255) + 587 * ((c >> 8) & 255) + 114 * (c & 255)) / 1000);
        }
        Arrays.fill(data, w * h, data.length, (byte) 128);
        return data;
    }
}
