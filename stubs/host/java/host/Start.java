package host;

import android.app.Activity;

import host.gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * The start command (README): starts the gateway stand-in, points the app at it through the
 * server setting, and launches the app as Android would, under Robolectric. Prints each screen
 * it reaches and saves a screenshot of the last one as target/screen.png.
 * -Dgateway=none starts no gateway and sets no server; -Duser and -Dpassword sign in on the
 * native sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        GatewayServer gateway = null;
        if (!"none".equals(System.getProperty("gateway"))) {
            gateway = GatewayServer.start();
            System.out.println("gateway stand-in at " + gateway.url());
            AppHost.setServer(gateway.url());
        }
        host.verbose = true;
        host.launch();
        host.settle(3000);
        if (System.getProperty("user") != null) {
            host.signIn(System.getProperty("user"), System.getProperty("password", ""));
            host.settle(5000);
        }
        Activity last = host.current();
        File png = new File("target/screen.png");
        AppHost.screenshot(last, png);
        System.out.println("last screen: " + AppHost.describe(last) + "\nscreenshot: " + png.getAbsolutePath());
        if (gateway != null) {
            gateway.stop();
        }
    }
}
