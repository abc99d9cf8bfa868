package host;

import android.view.View;

import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.appControllers.NotificationsController;

import java.util.concurrent.atomic.AtomicReference;

/** Host side: the steps a user (and the app's own timer) take on the way to a job. */
public final class Steps {
    private Steps() {
    }

    /** Signs in on the native form and installs an app from its library row, as a user would. */
    public static LibraryActivity signInAndInstall(AppHost host, String user, String password, String app) {
        host.launch();
        host.waitForScreen(LoginActivity.class, 10000);
        host.signIn(user, password);
        LibraryActivity library = host.waitForScreen(LibraryActivity.class, 20000);
        WebAppHost.install(host, app);
        return library;
    }

    /** Plays one tick of the app's notification poll timer; returns "complete" or "error". */
    public static String poll(AppHost host) {
        AtomicReference<String> done = new AtomicReference<>();
        NotificationsController.getInstance().loadListFromGateway(new NotificationsController.NotificationsLoadedCallback() {
            public void onComplete() {
                done.set("complete");
            }

            public void onError() {
                done.set("error");
            }
        });
        host.waitFor("the notification poll", 10000, () -> done.get() != null);
        return done.get();
    }

    /** The view on the activity's screen with this tag (a list row), or null. */
    public static View row(android.app.Activity a, Object tag) {
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }
}
