/*
 * Covers the two ways other apps start this one: deep links taken by the custom URI handler
 * activities, and files shared with SharedFileReceiverActivity. deliver resolves an intent through
 * the package manager as the system would and starts the expected activity only if it is among the
 * matches, so an intent filter that does not match fails the test. The deep link test fills the
 * sign-in form from a profile link, then opens an installed app with a target link and checks the
 * launch data and URL kept in the session. The file test sends one file with SEND while signed out
 * and another with VIEW, and checks where the copies land.
 */
package com.weldero.mobile.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.weldero.mobile.android.activities.CustomURIHandlerActivity2;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.SharedFileReceiverActivity;

import host.AppHost;
import host.OtherApps;
import host.WebAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deep links (CustomURIHandlerActivity) and files shared from other apps (SharedFileReceiverActivity). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EntriesTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        // The policy is set before any screen starts, for both tests.
        gateway.setPolicy(false, false, true, 86400);
    }

    /** Starts the app's activity that the system picks for an intent from another app. */
    private Activity deliver(Intent intent, Class<?> handler) {
        List<ResolveInfo> found = AppHost.app().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo r : found) {
            if (r.activityInfo.name.equals(handler.getName())) {
                // Setting the component makes the intent explicit, so exactly the matched activity
                // starts even when other activities match too.
                return host.start(intent.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name)), -1);
            }
        }
        throw new AssertionError(handler + " does not take " + intent);
    }

    @Test
    public void deepLinksSetTheProfileAndOpenTheTargetAppWithItsData() throws Exception {
        // Encoding the JSON keeps its quotes, braces and colons from breaking the link's query.
        String data = Uri.encode("{\"userName\":\"alice\",\"gatewayUrl\":\"" + gateway.url() + "\"}");
        Activity handler = deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("weldero-activeorders://?action=profile&data=" + data)),
                com.weldero.mobile.android.activities.CustomURIHandlerActivity.class);
        LoginActivity login = host.waitForScreen(LoginActivity.class, 10000);
        // The sign-in field is waited for apart from the screen itself.
        host.waitFor("the sign-in form", 10000, () -> login.findViewById(R.id.login_userid) != null);
        // The handler finishes itself once it has passed the link on.
        assertTrue(handler.isFinishing());
        // The profile's userName is filled into the sign-in field.
        assertEquals("alice", ((EditText) login.findViewById(R.id.login_userid)).getText().toString());
        host.signIn("alice", "secret1");
        WebAppHost.install(host, "orders");

        // The data holds a plus, a space and a percent sign, which must come through decoding
        // unchanged: "+" must stay a plus, not turn into a space.
        String link = "weldero-activeorders://open?target=orders&data=" + Uri.encode("{\"q\":\"a+b 100%\"}");
        handler = deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), CustomURIHandlerActivity2.class);
        // The target app starts (the host then brings the library up over it: see the report).
        host.waitFor("orders running", 20000, () -> AWContainerApp.mLauncher.isRunning("orders"));
        assertTrue(handler.isFinishing());
        // The session holds the decoded data parameter, byte for byte the JSON written above.
        assertEquals("{\"q\":\"a+b 100%\"}", AWContainerApp.mSessionController.getLaunchData());
        // The launch URL is kept decoded, so it equals Uri.decode of the link rather than the link
        // as sent.
        assertEquals(Uri.decode(link), AWContainerApp.mSessionController.getLaunchURL());
    }

    @Test
    public void sharedFilesAreCopiedIntoTheChosenAppsDataAndImports() throws Exception {
        AppHost.setServer(gateway.url());
        host.launch();
        host.waitForScreen(LoginActivity.class, 10000);
        host.signIn("alice", "secret1");
        WebAppHost.install(host, "orders");
        File dir = Files.createTempDirectory("shared").toFile();
        File a = new File(dir, "a.txt");
        File b = new File(dir, "b.pdf");
        Files.write(a.toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), "bravo".getBytes(StandardCharsets.UTF_8));
        // The app's data folder, where both shared files are expected to land.
        File data = AWContainerApp.mFileManager.getAppDataFolder("orders");

        // SEND from a mail app: the file's content URI travels as the stream and the clip.
        Uri uri = OtherApps.share(a);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri);
        // The URI is set both as the stream extra and as clip data.
        send.setClipData(ClipData.newRawUri("", uri));
        // Signed out, the receiver asks for sign-in first; with one app installed the file then
        // goes straight to it.
        host.current().findViewById(R.id.side_nav_logout).performClick();
        host.waitForScreen(LoginActivity.class, 10000);
        // With only orders installed, the file goes to it once the user signs in.
        Activity receiver = deliver(send, SharedFileReceiverActivity.class);
        host.signIn("alice", "secret1");
        host.waitFor("the result", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The result dialog names the received file.
        assertTrue(message, message.contains("a.txt"));
        assertEquals("alpha", new String(Files.readAllBytes(new File(data, "a.txt").toPath()), StandardCharsets.UTF_8));
        // A second copy lands in the imports subfolder of the same data folder.
        assertEquals("alpha", new String(Files.readAllBytes(new File(data, "imports/a.txt").toPath()), StandardCharsets.UTF_8));
        // Pressing OK on the dialog ends the receiver, which reports RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(receiver.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(receiver).getResultCode());

        // VIEW from a files app: the file comes as the intent's data.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(OtherApps.share(b), "application/pdf");
        Activity viewer = deliver(view, SharedFileReceiverActivity.class);
        // Waits for a dialog naming b.pdf, since until it appears the latest dialog is still the
        // one for a.txt.
        host.waitFor("the second result", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("b.pdf"));
        // For the VIEW share only the copy in the data folder is checked.
        assertEquals("bravo", new String(Files.readAllBytes(new File(data, "b.pdf").toPath()), StandardCharsets.UTF_8));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(viewer.isFinishing());
    }
}
