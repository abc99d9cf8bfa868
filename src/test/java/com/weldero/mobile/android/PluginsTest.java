/*
 * Checks, end to end, the plugin services that a web app's script reaches through cordova.exec
 * inside a running app view. Each test signs in, opens the "orders" app, and sends calls through
 * WebAppHost, which returns a Call whose results are awaited by driving the host. Some calls get
 * their result only later, from a user action: a back-button tap, a menu tap, a component's close
 * or a deep link. Those Calls are started first and awaited after the action. Other checks cover
 * launch data, header buttons, modal and video screens, rows stored per app that outlive a
 * restart, and shake events.
 */
package com.weldero.mobile.android;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.CustomURIHandlerActivity;
import com.weldero.mobile.android.activities.Html5Video;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.ModalExternalWebviewActivity;

import host.AppHost;
import host.WebAppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.SensorEventBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plugins a web app's script calls with cordova.exec, in a running app view. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PluginsTest extends GatewayFixture {
    /**
     * The open app view that call() sends to; the restart test replaces it with the reopened view.
     */
    private AppViewActivity app;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a signed-in library with the "orders" app open.
        host.signInToLibrary(gateway, "alice", "secret1");
        app = WebAppHost.open(host, "orders");
    }

    private WebAppHost.Result call(String service, String action, String args) throws Exception {
        // The args string is parsed as a JSON array, and org.json accepts single quotes and
        // unquoted keys, so "['x']" works. The call waits up to 10 seconds for the first result.
        return WebAppHost.exec(app, service, action, new JSONArray(args)).await(host, 10000);
    }

    @Test
    public void cacheAppManagerLanguageAnonymousAndBackButton() throws Exception {
        assertTrue(call("AWCache", "setAllCacheData", "['{\"cart\":3}']").ok());
        assertEquals("{\"cart\":3}", call("AWCache", "getAllCacheData", "[]").value());
        assertTrue(call("AWCache", "clearAllCacheData", "[]").ok());
        assertEquals("{}", call("AWCache", "getAllCacheData", "[]").value());

        // isFirstRun reads true until setAppHasRun is called, then false.
        assertEquals(true, call("AWAppManager", "isFirstRun", "[]").value());
        assertTrue(call("AWAppManager", "setAppHasRun", "[]").ok());
        assertEquals(false, call("AWAppManager", "isFirstRun", "[]").value());
        assertEquals("orders", call("AWAppManager", "getAppName", "[]").value());
        assertEquals("1.0.0", call("AWAppManager", "getAppVersion", "[]").value());

        JSONObject lang = (JSONObject) call("AWGlobalization", "getPreferredLanguage", "[]").value();
        assertEquals("en", lang.getString("short"));
        assertEquals(false, call("AWAnonymous", "isAnonymousMode", "[]").value());

        // The header's back button handed to the script, then tapped from the script.
        WebAppHost.Call header = WebAppHost.exec(app, "AWHeaderBar", "setHeader",
                new JSONArray("[{title:'Order 7',backButtonVisible:true,callback:true}]"));
        // setHeader asked for a callback, so its result stays pending until the back button is
        // tapped; the pause lets the header apply before the tap is sent from the script.
        host.settle(200);
        assertTrue(call("AWBackButton", "backButtonTap", "[]").ok());
        JSONObject config = (JSONObject) header.await(host, 5000).value();
        assertEquals("Order 7", config.getString("title"));

        // Not awaited: closing ends the app view, so the test waits for the library screen and
        // then checks that the launcher no longer runs "orders".
        WebAppHost.exec(app, "AWAppManager", "closeActiveApp", new JSONArray());
        host.waitForScreen(LibraryActivity.class, 10000);
        assertFalse(AWContainerApp.mLauncher.isRunning("orders"));
    }

    @Test
    public void componentOpensFromTheAppAndHandsItsDataBackOnClose() throws Exception {
        // The library installs the component in the background; the list reads its unpacked files.
        host.waitFor("the component installed", 10000, () -> AWContainerApp.mComponentsListData.get("signpad") != null
                && "installed".equals(AWContainerApp.mComponentsListData.get("signpad").installStatus));
        // One installed component is expected, and its displayName comes from the unpacked files.
        JSONArray list = (JSONArray) call("AWComponent", "list", "['component']").value();
        assertEquals(1, list.length());
        assertEquals("signpad", list.getJSONObject(0).getString("name"));
        assertEquals("Signature Pad", list.getJSONObject(0).getJSONObject("properties").getString("displayName"));
        // check on an unknown name returns 0.
        assertEquals(0, ((Number) call("AWComponent", "check", "['nothing','component']").value()).intValue());

        WebAppHost.Call open = WebAppHost.exec(app, "AWComponent", "open", new JSONArray("['signpad','index.html?for=7','component']"));
        host.waitFor("the component's view", 10000,
                () -> host.current() != app && host.current() instanceof AppViewActivity);
        AppViewActivity signpad = (AppViewActivity) host.current();
        assertEquals("signpad", signpad.getAppName());
        // The open call has no result yet; its result arrives only when the component closes.
        assertTrue(open.results().isEmpty());

        // Close is sent from the component's own view, and its data becomes the opener's open
        // result.
        WebAppHost.Result closed = WebAppHost.exec(signpad, "AWComponent", "close", new JSONArray("[{signature:'A.B.'}]"))
                .await(host, 5000);
        assertTrue(closed.ok());
        host.waitFor("the opener again", 10000, () -> host.current() == app);
        assertEquals("A.B.", ((JSONObject) open.await(host, 5000).value()).getString("signature"));
    }

    @Test
    public void componentRefusalsAndACloseFromTheSideMenu() throws Exception {
        // Opening an unknown component and closing from the app itself are refused with plain
        // message strings.
        assertEquals("Component not available", call("AWComponent", "open", "['nothing']").value());
        assertEquals("Close component called on application.", call("AWComponent", "close", "[{}]").value());

        WebAppHost.Call open = WebAppHost.exec(app, "AWComponent", "open", new JSONArray("['signpad']"));
        host.waitFor("the component's view", 10000,
                () -> host.current() != app && host.current() instanceof AppViewActivity);
        AppViewActivity signpad = (AppViewActivity) host.current();
        // The left header button opens the side menu; the close item is clicked only once the
        // drawer reports it is open.
        signpad.findViewById(R.id.leftButtonOne).performClick();
        host.waitFor("side menu open", 5000, () -> WebAppHost.frame(signpad)
                && ((android.support.v4.widget.DrawerLayout) signpad.findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.START));
        signpad.findViewById(R.id.side_nav_app_close).performClick();
        host.waitFor("the opener again", 10000, () -> host.current() == app);
        // Closing from the side menu gives the opener an empty JSON object, not an error.
        assertEquals(0, ((JSONObject) open.await(host, 5000).value()).length());
    }

    @Test
    public void launcherMenuAndHeaderReachTheScript() throws Exception {
        // The listener call stays pending until a launch URL arrives from the deep link.
        WebAppHost.Call listener = WebAppHost.exec(app, "AWLauncher", "registerListener", new JSONArray());
        // The launchUrl value is URL-encoded; %3F and %3D decode to ? and =, giving
        // "detail.html?id=7".
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("weldero-activeorders://?launchUrl=detail.html%3Fid%3D7"))
                .setClass(AppHost.app(), CustomURIHandlerActivity.class);
        host.start(link, -1);
        host.waitFor("the app again", 10000, () -> host.current() == app);
        assertEquals("detail.html?id=7", listener.await(host, 5000).value());
        // keepCallback on the first result keeps the listener registered after it has delivered a
        // value.
        assertTrue(listener.results().get(0).keepCallback());
        assertEquals("detail.html?id=7", call("AWLauncher", "getLaunchURL", "[]").value());
        assertTrue(call("AWLauncher", "clearLaunchURL", "[]").ok());
        // After clearLaunchURL, getLaunchURL no longer succeeds.
        assertFalse(call("AWLauncher", "getLaunchURL", "[]").ok());
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("weldero-activeorders://?data=order%207"))
                .setClass(AppHost.app(), CustomURIHandlerActivity.class), -1);
        // No Call waits on this link, so a fixed pause lets the app take in the data before it is
        // read; "order%207" decodes to "order 7".
        host.settle(300);
        assertEquals("order 7", call("AWLauncher", "getLaunchData", "[]").value());
        assertTrue(call("AWLauncher", "clearLaunchData", "[]").ok());
        assertFalse(call("AWLauncher", "getLaunchData", "[]").ok());

        // Menu: the script's commands in the side menu; a tap hands the command to the script.
        assertTrue(WebAppHost.exec(app, "AWMenu", "push", new JSONArray("[[{title:'Print order',action:'print'}]]"))
                .await(host, 5000).ok());
        // receive stays pending until a menu command is tapped, so it is started before the menu
        // is shown.
        WebAppHost.Call menu = WebAppHost.exec(app, "AWMenu", "receive", new JSONArray());
        WebAppHost.exec(app, "AWMenu", "showMenu", new JSONArray());
        host.settle(300);
        // The command's view is found by its action tag, which is the action set in the push call.
        TextView command = app.findViewById(R.id.side_nav_app_commands).findViewWithTag("print");
        assertEquals("Print order", command.getText().toString());
        command.performClick();
        assertEquals("print", menu.await(host, 5000).value());

        // Header: title, a text button whose taps go to the script, the mask.
        WebAppHost.exec(app, "AWHeaderBar", "setHeader", new JSONArray("[{title:'Order 7',backButtonVisible:true}]"));
        host.settle(200);
        JSONObject header = (JSONObject) call("AWHeaderBar", "getHeader", "[]").value();
        assertEquals("Order 7", header.getString("title"));
        assertTrue(header.getBoolean("backButtonVisible"));
        WebAppHost.Call buttons = WebAppHost.exec(app, "AWHeaderBar", "setHeaderButtons",
                new JSONArray("[[{button:3,function:'text',text:'Save'}]]"));
        host.settle(200);
        // The button pushed as 3 is expected on rightButtonTwo; its tap returns 3 to the
        // setHeaderButtons call.
        app.findViewById(R.id.rightButtonTwo).performClick();
        assertEquals(3, ((Number) buttons.await(host, 5000).value()).intValue());
        assertTrue(call("AWHeaderBar", "maskHeader", "[true]").ok());
    }

    @Test
    public void pagesOpenModalViewsAndTheVideoPlayer() throws Exception {
        WebAppHost.Call show = WebAppHost.exec(app, "AWPage", "showModalAppWebView", new JSONArray("['index.html?modal=1','Detail','Done']"));
        ModalAppWebviewActivity modal = host.waitForScreen(ModalAppWebviewActivity.class, 10000);
        assertTrue(show.await(host, 5000).ok());
        // The action callback is set from the modal's own view and resolves when its action button
        // is tapped.
        WebAppHost.Call action = WebAppHost.exec(modal, "AWPage", "setModalAppWebViewActionCallback", new JSONArray("['Save']"));
        host.settle(200);
        TextView button = modal.getActionButton();
        assertEquals("Save", button.getText().toString());
        button.performClick();
        assertTrue(action.await(host, 5000).ok());
        // A file input on the modal page gets the file that the user picks in another app.
        android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) modal.findViewById(R.id.webview_container)).getChildAt(0);
        Uri[] picked = {null};
        // Cleared so that the chooser's outgoing intent is the first entry, the one the result is
        // sent back to.
        host.external.clear();
        ((org.apache.cordova.engine.SystemWebChromeClient) shadowOf(page).getWebChromeClient()).openFileChooser(uri -> picked[0] = uri);
        host.step();
        Uri doc = Uri.parse("content://com.example.files/plan.pdf");
        // RESULT_OK with the chosen Uri as data must reach the chooser's callback unchanged.
        shadowOf(modal).receiveResult(host.external.get(0), android.app.Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(doc, picked[0]);
        // A rotation makes a new modal screen, and the old screen's web view goes with the old screen.
        modal.recreate();
        host.step();
        // The old web view must be destroyed with the old screen; the new screen is then found
        // again before the page is closed.
        assertTrue(shadowOf(page).wasDestroyCalled());
        modal = host.waitForScreen(ModalAppWebviewActivity.class, 10000);
        assertTrue(WebAppHost.exec(modal, "AWPage", "closeModalAppWebView", new JSONArray()).await(host, 5000).ok());
        host.waitFor("the app again", 10000, () -> host.current() == app);

        WebAppHost.exec(app, "AWPage", "showModalExternalWebView",
                new JSONArray("['" + gateway.url() + "/files/terms.html','Terms','Close',{headers:{'X-Order':'7'}}]"));
        ModalExternalWebviewActivity external = host.waitForScreen(ModalExternalWebviewActivity.class, 10000);
        android.webkit.WebView web = external.findViewById(6); // the id the activity gives its web view
        // The header given in the options is expected on the external web view's last load.
        assertEquals("7", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Order"));
        external.findViewById(R.id.modal_close_button).performClick();
        host.waitFor("the app again", 10000, () -> host.current() == app);

        WebAppHost.Call video = WebAppHost.exec(app, "AWPage", "video", new JSONArray("['" + gateway.url() + "/files/intro.mp4']"));
        Html5Video player = host.waitForScreen(Html5Video.class, 10000);
        assertTrue(video.await(host, 5000).ok());
        // The video call yields exactly one result while the player is still open.
        assertEquals(1, video.results().size());
        player.findViewById(R.id.video_close_button).performClick();
        host.waitFor("the app again", 10000, () -> host.current() == app);
    }

    @Test
    public void realmRowsAreKeptForTheAppAcrossARestart() throws Exception {
        assertTrue(call("AWRealm", "create_object", "['Order']").ok());
        assertTrue(call("AWRealm", "add_fields", "['Order',[{name:'id',type:'INTEGER',key:true},"
                + "{name:'title',type:'STRING'},{name:'qty',type:'INTEGER'}]]").ok());
        assertEquals(true, call("AWRealm", "object_exists", "['Order']").value());
        String[] titles = {"bolts", "nuts", "washers"};
        for (int i = 0; i < titles.length; i++) {
            // Rows get ids 1 to 3 and qty i*5: bolts 0, nuts 5, washers 10.
            assertTrue(call("AWRealm", "insert", "['Order',{id:" + (i + 1) + ",title:'" + titles[i] + "',qty:" + i * 5 + "}]").ok());
        }
        // qty > 0 drops bolts, and the descending sort by title gives washers before nuts.
        assertEquals("[washers, nuts]", titles(call("AWRealm", "select",
                "['Order',[{type:'greaterThan',field:'qty',value:0}],{sort:'desc',field:'title'}]")));
        // A quantity beyond the int range is stored and found whole.
        assertTrue(call("AWRealm", "update", "['Order',{qty:5000000000},[{type:'equalTo',field:'title',value:'washers'}]]").ok());
        // 5000000000 is above the int maximum of 2147483647; the filter above 4000000000 finds
        // only washers, so the value was not cut to an int.
        assertEquals("[washers]", titles(call("AWRealm", "select",
                "['Order',[{type:'greaterThan',field:'qty',value:4000000000}],{sort:'asc',field:'title'}]")));
        assertTrue(call("AWRealm", "update", "['Order',{qty:0},[{type:'equalTo',field:'title',value:'nuts'}]]").ok());
        // Setting nuts to 0 and removing titles that start with "b" leaves nuts (0) and washers
        // (5000000000).
        assertTrue(call("AWRealm", "remove", "['Order',[{type:'beginsWith',field:'title',value:'b'}]]").ok());

        WebAppHost.exec(app, "AWAppManager", "closeActiveApp", new JSONArray());
        host.waitForScreen(LibraryActivity.class, 10000);
        app = WebAppHost.open(host, "orders");
        // After close and reopen, the same two rows come back, sorted ascending by title.
        assertEquals("[nuts, washers]", titles(call("AWRealm", "select", "['Order',[],{sort:'asc',field:'title'}]")));
    }

    /**
     * Joins the title of each row in the same form as List.toString: rows washers and nuts give
     * "[washers, nuts]", and no rows give "[]".
     */
    private static String titles(WebAppHost.Result rows) throws Exception {
        JSONArray a = (JSONArray) rows.value();
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < a.length(); i++) {
            b.append(i > 0 ? ", " : "").append(a.getJSONObject(i).getString("title"));
        }
        return b.append("]").toString();
    }

    @Test
    public void everyShakeReachesTheScript() throws Exception {
        SensorManager sensors = (SensorManager) AppHost.app().getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The shadow sensor service has no accelerometer until one is added; without it there is
        // nothing for the shake listener to use.
        shadowOf(sensors).addSensor(accelerometer);
        WebAppHost.Call shake = WebAppHost.exec(app, "AWShake", "enableShake", new JSONArray());
        for (int i = 1; i <= 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {40f, 0f, 9.8f}).build());
            // The i-th await waits for the i-th result, so each of the two events must add its own
            // result to the same call.
            assertTrue(shake.await(host, i, 5000).ok());
            // Lets time pass before the next event, so the two shakes are sent apart and not back
            // to back.
            host.settle(600);
        }
        // The first result keeps the callback, so one enableShake call keeps receiving shakes.
        assertTrue(shake.results().get(0).keepCallback());
        assertTrue(call("AWShake", "disableShake", "[]").ok());
    }
}
