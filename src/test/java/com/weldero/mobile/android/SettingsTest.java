/*
 * Walks the rows of the settings list after a native sign-in, checking what each screen shows or
 * saves: the server address, a six-digit offline PIN, the start page, the app info with its
 * privacy page, and the debug-logging switch. Rows are found by their visible text, and each
 * screen is left by its own back control so that the same settings activity and its list are
 * reused throughout. The test ends by emptying the activity stack and launching again, to show
 * that the chosen start page is what the app opens.
 */
package com.weldero.mobile.android;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.weldero.mobile.android.activities.AppInfoActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.ModalExternalWebviewActivity;
import com.weldero.mobile.android.activities.MoreSettingsActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.activities.PinSetupActivity;
import com.weldero.mobile.android.activities.ServerActivity;
import com.weldero.mobile.android.activities.SettingsActivity;
import com.weldero.mobile.android.activities.StartPageActivity;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings rows: server, offline PIN, start page, app info with the privacy page, debug logging. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        // Saved before each test, so the launch goes past the server screen to sign-in.
        AppHost.setServer(gateway.url());
    }

    /** Taps the list row showing the given text; returns the screen it opens. */
    private <T extends Activity> T open(ListView list, String text, Class<T> screen) {
        // Only rows laid out as children are searched, and the match is on a whole quoted text: a
        // row reading My Server yields "My Server" in quotes, which does not contain "Server" in
        // quotes. A row off screen is not found, and the error lists the texts that were.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains("\"" + text + "\"")) {
                list.performItemClick(list.getChildAt(i), i, i);
                return host.waitForScreen(screen, 10000);
            }
        }
        throw new AssertionError("no row " + text + " in" + AppHost.texts(list));
    }

    private void back(Activity a, int backButton) {
        // Waits for SettingsActivity on top again, so the next open() can tap the list captured
        // earlier.
        a.findViewById(backButton).performClick();
        host.waitForScreen(SettingsActivity.class, 10000);
    }

    private static boolean debugLogs() {
        // Clearing first means only the probe written just now decides the answer: true when
        // DebugLog let it through to the log under this tag.
        ShadowLog.clear();
        DebugLog.d("SettingsTest", "probe");
        return !ShadowLog.getLogsForTag("SettingsTest").isEmpty();
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        host.launch();
        host.waitForScreen(LoginActivity.class, 10000);
        host.signIn("alice", "secret1");
        // The PIN setup screen follows sign-in here; cancelling it reaches the library.
        host.waitForScreen(PinSetupActivity.class, 20000).findViewById(R.id.pin_setup_cancel_button).performClick();
        LibraryActivity library = host.waitForScreen(LibraryActivity.class, 10000);
        library.findViewById(R.id.side_nav_settings).performClick();
        SettingsActivity settings = host.waitForScreen(SettingsActivity.class, 10000);
        ListView rows = settings.findViewById(R.id.settings_list_view);
        assertTrue(AppHost.texts(rows).contains(gateway.url()));

        ServerActivity server = open(rows, settings.getString(R.string.settings_server), ServerActivity.class);
        assertEquals(gateway.url(), ((EditText) server.findViewById(R.id.server_edit_text)).getText().toString());
        back(server, R.id.server_cancel_button);

        PinSetupActivity pin = open(rows, settings.getString(R.string.settings_offline_pin), PinSetupActivity.class);
        int[] ids = {R.id.set_pin_1, R.id.set_pin_2, R.id.set_pin_3, R.id.set_pin_4, R.id.set_pin_5, R.id.set_pin_6};
        // Fills the six fields with 1 to 6 in order, giving the PIN 123456.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) pin.findViewById(ids[i])).setText(String.valueOf(i + 1));
        }
        pin.findViewById(R.id.pin_setup_save_button).performClick();
        host.waitForScreen(SettingsActivity.class, 10000);
        // Only the presence of the stored key is checked, not its value.
        assertTrue(AppHost.app().getSharedPreferences("ClientPreferences", 0).contains("encryptedPIN"));

        StartPageActivity start = open(rows, settings.getString(R.string.settings_start_page), StartPageActivity.class);
        ListView choices = start.findViewById(R.id.startpage_list_view);
        // Chooses the second entry; the end of the test checks that it makes NotificationsActivity
        // the first screen at the next start.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        back(start, R.id.startpage_back_button);

        AppInfoActivity info = open(rows, settings.getString(R.string.settings_app_info), AppInfoActivity.class);
        ListView infoRows = info.findViewById(R.id.settings_app_info_list_view);
        assertTrue(AppHost.texts(infoRows).contains("\"" + info.getString(R.string.android_config_app_version_name) + "\""));
        ModalExternalWebviewActivity privacy = open(infoRows, info.getString(R.string.settings_privacy_policy),
                ModalExternalWebviewActivity.class);
        // Compares the URL last loaded into the privacy screen's web view with the policy URL
        // resource.
        assertEquals(info.getString(R.string.general_build_properties_privacy_policy_url),
                shadowOf((WebView) privacy.findViewById(6)).getLastLoadedUrl());
        // Closing the modal goes back to app info, whose own back button then returns to settings.
        privacy.findViewById(R.id.modal_close_button).performClick();
        host.waitForScreen(AppInfoActivity.class, 10000);
        back(info, R.id.appinfo_back_button);

        MoreSettingsActivity more = open(rows, settings.getString(R.string.settings_more_settings), MoreSettingsActivity.class);
        Switch debug = more.findViewById(R.id.more_settings_debug_switch);
        // Each tap flips the switch, so logging is checked on, then off again.
        debug.performClick();
        assertTrue(debugLogs());
        debug.performClick();
        assertFalse(debugLogs());
        back(more, R.id.more_settings_back_button);

        // The chosen start page is the base screen at the next start.
        settings.findViewById(R.id.settings_back_button).performClick();
        host.waitForScreen(LibraryActivity.class, 10000);
        // Finishes the top activity and steps so the host removes it, until no screen is left; the
        // next launch then starts from an empty stack with the saved preferences.
        while (host.current() != null) {
            host.current().finish();
            host.step();
        }
        host.launch();
        host.waitForScreen(NotificationsActivity.class, 10000);
    }
}
