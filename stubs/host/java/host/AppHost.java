package host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;

import host.gateway.GatewayServer;
import host.keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host side: plays Android's part for the app under Robolectric. Starts activities from intents
 * as the system would (a back stack of ActivityControllers), delivers activity results, pumps the
 * main looper while background work runs, and describes or draws the screen on top.
 */
public class AppHost {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Intents that no activity of the app handles (web pages, other apps). */
    public final List<Intent> external = new ArrayList<>();
    public boolean verbose = false;
    /** The user's answer to the app's permission requests. */
    public boolean grantPermissions = true;
    private final Set<Object> answered = new HashSet<>();
    private long clock = System.currentTimeMillis();

    /**
     * A fresh process on a device: its key store, the managed configuration (empty unless
     * given, as the system returns it), and no singleton left from an earlier run. Made before
     * the Application, so test classes load it lazily (@LazyApplication).
     */
    public AppHost(Bundle managedConfig) {
        AndroidKeyStoreProvider.install();
        ReflectionHelpers.setStaticField(ShadowRestrictionsManager.class, "applicationRestrictions", managedConfig);
        // FileProvider keeps each authority's roots (the last run's data folder) in a static cache.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        for (String pkg : new String[] {"appControllers", "models"}) {
            File dir = new File(AppHost.class.getResource("/com/weldero/mobile/android/" + pkg).getFile());
            for (String name : dir.list()) {
                try {
                    Class<?> c = Class.forName("com.weldero.mobile.android." + pkg + "." + name.replace(".class", ""),
                            false, AppHost.class.getClassLoader());
                    for (Field f : c.getDeclaredFields()) {
                        if (f.getName().equals("mInstance") && Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            f.set(null, null);
                        }
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public AppHost() {
        this(new Bundle());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the app at a gateway through its server setting, as a user or an admin would. */
    public static void setServer(String url) {
        app().getSharedPreferences("ClientPreferences", 0).edit().putString("ServerAddress", url).commit();
    }

    /** Opens the launcher activity of the manifest's MAIN/LAUNCHER intent. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        ResolveInfo info = found.get(0);
        main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        return start(main, -1);
    }

    /** Starts an activity of the app from an explicit intent, as the system would. */
    public Activity start(Intent intent, int requestCode) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            int flags = intent.getFlags();
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    pop();
                }
            }
            if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                // The running instance is brought to the front and handed the intent.
                for (int i = 0; i < stack.size(); i++) {
                    ActivityController<? extends Activity> running = stack.get(i);
                    if (running.get().getClass() == cls && !running.get().isFinishing()) {
                        if (i != stack.size() - 1) {
                            pause(top());
                            stack.add(stack.remove(i));
                            requestCodes.add(requestCodes.remove(i));
                        }
                        running.newIntent(intent);
                        if ("STOPPED".equals(stage(running))) {
                            running.restart();
                        }
                        if (!"RESUMED".equals(stage(running))) {
                            running.resume();
                        }
                        return running.get();
                    }
                }
            }
            if (!stack.isEmpty()) {
                // The window on top has the input focus.
                top().windowFocusChanged(false);
                pause(top());
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            requestCodes.add(requestCode);
            controller.setup().windowFocusChanged(true);
            if (verbose) {
                System.out.println(describe(controller.get()));
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private void pop() {
        ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
        requestCodes.remove(requestCodes.size() - 1);
        Activity a = c.get();
        if (!a.isDestroyed()) {
            close(c);
        }
    }

    /** The controller's lifecycle state: CREATED, STARTED, RESUMED, PAUSED, STOPPED, ... */
    private static String stage(ActivityController<? extends Activity> c) {
        return String.valueOf((Object) ReflectionHelpers.getField(c, "currentState"));
    }

    /** Pauses a resumed activity; one already paused is left as it is, as the system would. */
    private static void pause(ActivityController<? extends Activity> c) {
        if ("RESUMED".equals(stage(c))) {
            c.pause();
        }
    }

    /** Takes an activity down to destroyed, through only the steps it has not yet passed. */
    private static void close(ActivityController<? extends Activity> c) {
        pause(c);
        if (!"STOPPED".equals(stage(c))) {
            c.stop();
        }
        c.destroy();
    }

    /**
     * One step of the system: runs what the main looper holds, starts activities that were asked
     * for, and closes finished ones, handing their result to the activity below.
     */
    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            ShadowActivity.PermissionsRequest req = shadowOf(c.get()).getLastRequestedPermission();
            if (req != null && answered.add(req)) {
                // The system's permission dialog covers the activity while the user answers.
                boolean covered = c == top() && "RESUMED".equals(stage(c));
                if (covered) {
                    c.pause();
                }
                int[] results = new int[req.requestedPermissions.length];
                if (grantPermissions) {
                    shadowOf(app()).grantPermissions(req.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
                if (covered) {
                    c.resume();
                }
            }
        }
        // Robolectric hands back the latest start first: they are started in the order asked.
        List<Intent> starts = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app()).getNextStartedActivity()) != null) {
            // The same start is also recorded with its request code.
            ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null
                    : shadowOf(top().get()).getNextStartedActivityForResult();
            starts.add(0, started);
            codes.add(0, forResult == null ? -1 : forResult.requestCode);
        }
        for (int s = 0; s < starts.size(); s++) {
            started = starts.get(s);
            if (started.getComponent() == null
                    || !started.getComponent().getPackageName().equals(app().getPackageName())) {
                ResolveInfo r = app().getPackageManager().resolveActivity(started, 0);
                if (r == null || !r.activityInfo.packageName.equals(app().getPackageName())) {
                    external.add(started);
                    continue;
                }
                started.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
            }
            start(started, codes.get(s));
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                int code = requestCodes.get(i);
                ShadowActivity sa = shadowOf(a);
                ActivityController<? extends Activity> c = stack.remove(i);
                requestCodes.remove(i);
                if (!a.isDestroyed()) {
                    close(c);
                }
                if (code >= 0 && i > 0) {
                    shadowOf(stack.get(i - 1).get()).receiveResult(
                            a.getIntent(), sa.getResultCode(), sa.getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) {
                    if ("STOPPED".equals(stage(top()))) {
                        top().restart();
                    }
                    top().resume().windowFocusChanged(true);
                    if (verbose) {
                        System.out.println(describe(top().get()));
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user presses Home: the top screen pauses and every screen of the app stops. */
    public void home() {
        pause(top());
        for (ActivityController<? extends Activity> c : stack) {
            if (!"STOPPED".equals(stage(c))) {
                c.stop();
            }
        }
        step();
    }

    /** The user leaves the app (Home) and comes back to it: the top activity restarts. */
    public void leaveAndReturn() {
        home();
        top().restart().resume();
        step();
    }

    /** Steps until the condition holds; fails after timeoutMs. */
    public void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; on " + describe(current()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until an activity of the given class is on top. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForScreen(Class<T> cls, long timeoutMs) {
        waitFor(cls.getSimpleName(), timeoutMs, () -> cls.isInstance(current()));
        return (T) current();
    }

    /** Lets time pass for the app: steps until nothing new happens for quietMs. */
    public void settle(long quietMs) {
        long end = System.currentTimeMillis() + quietMs;
        Activity last = current();
        while (System.currentTimeMillis() < end) {
            step();
            if (current() != last) {
                last = current();
                end = System.currentTimeMillis() + quietMs;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * What most jobs start from: the app pointed at the gateway (whose policy asks for no offline
     * PIN), launched, the user signed in on the native screen, the library shown.
     */
    public LibraryActivity signInToLibrary(GatewayServer gateway, String user, String password) {
        setServer(gateway.url());
        gateway.setPolicy(false, false, true, 86400);
        launch();
        waitForScreen(LoginActivity.class, 10000);
        signIn(user, password);
        return waitForScreen(LibraryActivity.class, 20000);
    }

    /** Types a user name and password on the native sign-in screen and taps Sign in. */
    public void signIn(String user, String password) {
        waitFor("the sign-in form", 10000, () -> current().findViewById(R.id.login_button) != null);
        Activity a = current();
        ((EditText) a.findViewById(R.id.login_userid)).setText(user);
        ((EditText) a.findViewById(R.id.login_password)).setText(password);
        a.findViewById(R.id.login_button).performClick();
        step();
    }

    /** The activity's name and the texts a person would see on it. */
    public static String describe(Activity a) {
        if (a == null) {
            return "(no screen)";
        }
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append(":");
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** The visible texts under a view, each in quotes. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                sb.append(" \"").append(t).append("\"");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
