/*
 * Starts a bare host with no server saved and checks the manifest's Application class, that the
 * launcher opens the startup activity, and that this leads to the server screen.
 */
package com.weldero.mobile.android;

import com.weldero.mobile.android.activities.ServerActivity;
import com.weldero.mobile.android.activities.StartupActivity;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertTrue;

/** The Application from the manifest, the launcher's splash, then the next screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
    @Test
    public void launcherOpensServerScreenWhenNoServerIsSet() {
        // No gateway fixture here, so no server address is written before launch.
        AppHost host = new AppHost();
        assertTrue(AppHost.app() instanceof AWContainerApp);
        assertTrue(host.launch() instanceof StartupActivity);
        host.waitForScreen(ServerActivity.class, 10000);
    }
}
