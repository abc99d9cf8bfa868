/*
 * Exercises the file services a running web app reaches through the script bridge. Each test signs
 * in, opens the "orders" app and sends plugin actions with JSON argument arrays through
 * WebAppHost.exec. It then checks the result values, the files on disk, the request headers the
 * fixture gateway recorded and the intents handed to other apps. A boolean argument chooses where
 * a path resolves: false means the app's own data folder and true means shared storage, as the
 * copy to the external storage directory shows. The header assertions index
 * gateway.fileRequestHeaders() in request order, so calls that reach the gateway must keep their
 * order.
 */
package com.weldero.mobile.android;

import android.content.Intent;
import android.os.Environment;

import android.widget.ListView;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.PdfViewerActivity;

import host.OtherApps;
import host.WebAppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A web app's files: AWMobileFileSystem, AWFinder, AWSecureStorage, AWFileChooser, AWSharedDocumentProvider. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileSystemTest extends GatewayFixture {
    /**
     * A minimal one-page PDF. It is the download payload, the upload body and the quick-look
     * input. ISO-8859-1 maps each character to exactly one byte, so byte-for-byte comparisons with
     * the gateway's files hold.
     */
    static final byte[] PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
            .getBytes(StandardCharsets.ISO_8859_1);
    /**
     * The app view opened in setUp; every call below runs its action against this view.
     */
    private AppViewActivity app;

    /**
     * Signing in comes before opening the app so the session holds the token that later header
     * assertions compare against.
     */
    @Before
    public void setUp() throws Exception {
        host.signInToLibrary(gateway, "alice", "secret1");
        app = WebAppHost.open(host, "orders");
    }

    /**
     * Runs one plugin action and waits up to 15 seconds for its result. The string is parsed by
     * org.json, which accepts the single-quoted strings and unquoted keys used throughout.
     */
    private WebAppHost.Result call(String service, String action, String args) throws Exception {
        return WebAppHost.exec(app, service, action, new JSONArray(args)).await(host, 15000);
    }

    @Test
    public void mobileFileSystemWorksOnTheAppFolderSharedStorageAndTheGateway() throws Exception {
        // The gateway serves its files folder under /files/, so this makes report.pdf
        // downloadable.
        Files.write(gateway.filesDir().resolve("report.pdf"), PDF);
        // The imports folder lives inside the app's data folder; listImports is expected to find
        // notes.txt here.
        File imports = new File(AWContainerApp.mFileManager.getAppDataFolder("orders"), "imports");
        imports.mkdirs();
        Files.write(new File(imports, "notes.txt").toPath(), "shared notes".getBytes(StandardCharsets.UTF_8));

        // The first call asks for storage permission, then runs.
        WebAppHost.Result r = call("AWMobileFileSystem", "download", "['" + gateway.url() + "/files/report.pdf', 'docs/report.pdf', {}, false]");
        // Passing r.toString() as the message puts the error result into the failure report.
        assertTrue(r.toString(), r.ok());
        // The download result nests the saved file's details under "data".
        assertEquals("report.pdf", ((JSONObject) r.value()).getJSONObject("data").getString("fileName"));
        // The session's token goes to the gateway only, not to another host.
        String otherHost = gateway.url().replace("127.0.0.1", "localhost");
        assertTrue(call("AWMobileFileSystem", "download", "['" + otherHost + "/files/report.pdf', 'docs/copy.pdf', {}, false]").ok());
        // Index 0 is the first download, to the gateway, and it must carry the session token;
        // index 1 is the localhost download, which must not.
        assertEquals(AWContainerApp.mSessionController.getOtagToken(), gateway.fileRequestHeaders().get(0).getFirst("otagtoken"));
        assertNull(gateway.fileRequestHeaders().get(1).getFirst("otagtoken"));
        // Arguments are the folder and the shared-storage flag; the only file in docs so far is
        // report.pdf.
        JSONArray list = (JSONArray) call("AWMobileFileSystem", "list", "['docs', false]").value();
        assertEquals("report.pdf", list.getJSONObject(0).getString("filename"));

        // Quick look shows a PDF's pages in the app's own viewer.
        assertTrue(call("AWMobileFileSystem", "quicklook", "['docs/report.pdf', false]").ok());
        // The viewer screen must appear. The list then holds one child, because the PDF declares
        // one page.
        ListView pages = host.waitForScreen(PdfViewerActivity.class, 10000).findViewById(R.id.pdf_viewer_list);
        host.waitFor("the page", 10000, () -> pages.getChildCount() == 1);
        // Closing the viewer must bring back the app view, since later calls execute against it.
        host.current().findViewById(R.id.pdf_viewer_close_button).performClick();
        host.waitForScreen(AppViewActivity.class, 10000);

        JSONArray importList = (JSONArray) call("AWMobileFileSystem", "listImports", "[]").value();
        assertEquals("notes.txt", importList.getJSONObject(0).getString("filename"));
        // Moving the import with the flag true puts it in shared storage, where the read with true
        // finds it.
        assertTrue(call("AWMobileFileSystem", "moveImport", "['notes.txt', 'notes.txt', true]").ok());
        assertEquals("shared notes", call("AWMobileFileSystem", "read", "['notes.txt', true]").value());
        // This moves from shared storage into docs. The check after it treats a missing file as a
        // failed exists result, not a false value.
        assertTrue(call("AWMobileFileSystem", "move", "['notes.txt', true, 'docs/notes.txt', false]").ok());
        assertFalse(call("AWMobileFileSystem", "exists", "['notes.txt', true]").ok());

        // A copy from the app folder to shared storage lands directly under the external storage
        // directory.
        assertTrue(call("AWMobileFileSystem", "copy", "['docs/report.pdf', false, 'report.pdf', true]").ok());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "report.pdf").exists());
        // Rename, isOpen and remove then operate on that shared copy under its new name.
        assertTrue(call("AWMobileFileSystem", "rename", "['report.pdf', 'old.pdf', true]").ok());
        assertTrue(call("AWMobileFileSystem", "isOpen", "['old.pdf', true]").ok());
        assertTrue(call("AWMobileFileSystem", "remove", "['old.pdf', true]").ok());
        assertFalse(call("AWMobileFileSystem", "exists", "['old.pdf', true]").ok());

        // Upload to the gateway.
        Files.delete(gateway.filesDir().resolve("report.pdf"));
        // Arguments are the local file, the upload URL, the form field name, two empty objects and
        // the shared flag. The gateway copy was deleted just before, so the bytes compared next
        // can only have come from this upload.
        r = call("AWMobileFileSystem", "upload", "['docs/report.pdf', '" + gateway.url() + "/upload', 'file', {}, {}, false]");
        assertTrue(r.toString(), ((JSONObject) r.value()).getBoolean("success"));
        assertArrayEquals(PDF, Files.readAllBytes(gateway.filesDir().resolve("report.pdf")));
        // An upload that gets no reply still answers the script.
        int closedPort;
        // Binding port 0 gets a free port from the system. Closing the socket at once leaves a
        // port nobody listens on.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The regex replaces only the trailing port, for example ":51234" at the end of the
        // gateway URL, keeping the scheme and host.
        String noServer = gateway.url().replaceFirst(":[0-9]+$", ":" + closedPort);
        r = call("AWMobileFileSystem", "upload", "['docs/report.pdf', '" + noServer + "/upload', 'file', {}, {}, false]");
        // Even with no server the call delivers a value, and its success field is false.
        assertFalse(r.toString(), ((JSONObject) r.value()).getBoolean("success"));

        // Open, edit and share go to another app through the FileProvider.
        OtherApps.handles(Intent.ACTION_VIEW, "application/pdf");
        OtherApps.handles(Intent.ACTION_EDIT, "application/pdf");
        OtherApps.handles(Intent.ACTION_SEND, "application/pdf");
        // Clearing the list first makes indexes 0 to 2 the intents from open, edit and share, in
        // that order.
        host.external.clear();
        for (String action : new String[] {"open", "edit", "share"}) {
            assertTrue(action, call("AWMobileFileSystem", action, "['docs/report.pdf', false]").ok());
            host.step();
        }
        // One intent per action. Open is a VIEW with a content: URI rather than a file path, and
        // share arrives wrapped in a chooser.
        assertEquals(3, host.external.size());
        Intent view = host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals(Intent.ACTION_CHOOSER, host.external.get(2).getAction());

        // The folder that holds the app's files is never removed itself.
        assertFalse(call("AWMobileFileSystem", "removeDirectory", "['.', false]").ok());
        // Removing docs also removes what it still holds, report.pdf and notes.txt, so exists then
        // fails.
        assertTrue(call("AWMobileFileSystem", "removeDirectory", "['docs', false]").ok());
        assertFalse(call("AWMobileFileSystem", "exists", "['docs', false]").ok());
    }

    @Test
    public void finderOpensSharesListsAndQuickLooksDownloadingFirst() throws Exception {
        // Kept to compare with the base64 payload filePathToData returns later.
        byte[] notes = "finder notes".getBytes(StandardCharsets.UTF_8);
        Files.write(gateway.filesDir().resolve("notes.txt"), notes);
        OtherApps.handles(Intent.ACTION_VIEW, "text/plain");
        OtherApps.handles(Intent.ACTION_SEND, "text/plain");
        // Counting starts here. Quick look on a text file yields a VIEW, open and openDirect yield
        // two more, and share yields a chooser: 4 in all.
        host.external.clear();
        // Quick look fetches an http(s) URL into the app's folder first; a non-PDF goes to a viewer app.
        assertTrue(call("AWFinder", "quickLook", "['" + gateway.url() + "/files/notes.txt', {headers: {'X-Ticket': 'abc'}}, false]").ok());
        // The first recorded request is the quick-look fetch; it must carry the caller's header
        // and the session token.
        com.sun.net.httpserver.Headers sent = gateway.fileRequestHeaders().get(0);
        assertEquals("abc", sent.getFirst("X-Ticket"));
        assertEquals(AWContainerApp.mSessionController.getOtagToken(), sent.getFirst("otagtoken"));

        // '/' lists the app's data folder root, where quick look saved notes.txt.
        JSONArray list = (JSONArray) call("AWFinder", "list", "['/']").value();
        assertEquals("notes.txt", list.getJSONObject(0).getString("filename"));
        File file = new File(AWContainerApp.mFileManager.getAppDataFolder("orders"), "notes.txt");
        // filePathToData takes an absolute path and returns the MIME type with base64 data; flag 0
        // is Base64.DEFAULT.
        JSONObject data = (JSONObject) call("AWFinder", "filePathToData", "['" + file.getPath() + "']").value();
        assertEquals("text/plain", data.getString("mimetype"));
        assertArrayEquals(notes, android.util.Base64.decode(data.getString("data"), 0));

        // open takes a folder and a file name, while openDirect takes only the name.
        assertTrue(call("AWFinder", "open", "['/', 'notes.txt']").ok());
        assertTrue(call("AWFinder", "openDirect", "['notes.txt']").ok());
        assertTrue(call("AWFinder", "share", "['notes.txt']").ok());
        host.step();
        // Indexes 0 to 2 are the VIEW intents from quick look, open and openDirect; index 3 is the
        // share chooser.
        assertEquals(4, host.external.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(Intent.ACTION_VIEW, host.external.get(i).getAction());
            assertEquals("content", host.external.get(i).getData().getScheme());
        }
        assertEquals(Intent.ACTION_CHOOSER, host.external.get(3).getAction());
        // Quick look sends the session's token to the gateway only, not to another host.
        String otherHost = gateway.url().replace("127.0.0.1", "localhost");
        assertTrue(call("AWFinder", "quickLook", "['" + otherHost + "/files/notes.txt', {headers: {'X-Ticket': 'abc'}}, false]").ok());
        // Index 1 is the second quick look, sent to localhost. It keeps the caller's header but
        // gets no token.
        assertEquals("abc", gateway.fileRequestHeaders().get(1).getFirst("X-Ticket"));
        assertNull(gateway.fileRequestHeaders().get(1).getFirst("otagtoken"));
    }

    /** Steps until the call's final (not kept) result; returns it. */
    private WebAppHost.Result last(WebAppHost.Call c) {
        // Results flagged keepCallback are intermediate. The wait ends only when the newest result
        // is one without that flag, and that result is returned.
        host.waitFor(c.callbackId + " final result", 15000,
                () -> !c.results().isEmpty() && !c.results().get(c.results().size() - 1).keepCallback());
        return c.results().get(c.results().size() - 1);
    }

    @Test
    public void secureStorageFileChooserAndSharedDocumentProviderKeepTheAppsFiles() throws Exception {
        // The gateway must serve plan.pdf before store can fetch it.
        Files.write(gateway.filesDir().resolve("plan.pdf"), PDF);
        // store may report progress before it finishes, so last waits for the final result. The
        // target path starts with a slash.
        WebAppHost.Result r = last(WebAppHost.exec(app, "AWSecureStorage", "store",
                new JSONArray("['" + gateway.url() + "/files/plan.pdf', '/plans/2024/plan.pdf', false, 'id1', {}]")));
        assertTrue(r.toString(), r.ok());
        // The file is stored under the app's data folder with the leading slash dropped.
        File stored = new File(AWContainerApp.mFileManager.getAppDataFolder("orders"), "plans/2024/plan.pdf");
        assertArrayEquals(PDF, Files.readAllBytes(stored.toPath()));
        // retrieve takes the relative path, but the entry reports it in the leading-slash form it
        // was stored with.
        JSONObject entry = (JSONObject) call("AWSecureStorage", "retrieve", "['plans/2024/plan.pdf']").value();
        assertEquals("/plans/2024/plan.pdf", entry.getString("path"));
        // fileExistsAtPath answers with a boolean value either way, unlike the file system
        // plugin's exists, which fails when the file is missing.
        assertEquals(true, call("AWSecureStorage", "fileExistsAtPath", "['plans/2024/plan.pdf']").value());
        assertTrue(call("AWSecureStorage", "removeFile", "['plans/2024/plan.pdf']").ok());
        assertEquals(false, call("AWSecureStorage", "fileExistsAtPath", "['plans/2024/plan.pdf']").value());

        // The container reported to the script is the app's data folder path.
        assertEquals(AWContainerApp.mFileManager.getAppDataFolderPath("orders"),
                call("AWSharedDocumentProvider", "containerForCurrentApp", "[]").value());

        // The picker is another app: it answers the chooser with a document of the shared storage.
        File picked = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        // The Download folder may not exist yet in the test's external storage, hence mkdirs.
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), "picked".getBytes(StandardCharsets.UTF_8));
        host.external.clear();
        // The chooser gets an upload URL; the picked document is expected to arrive at the gateway
        // as notes.txt.
        WebAppHost.Call chooser = WebAppHost.exec(app, "AWFileChooser", "open", new JSONArray("['" + gateway.url() + "/upload']"));
        // Nothing can be answered until the chooser intent has been sent out.
        host.waitFor("the chooser", 5000, () -> !host.external.isEmpty());
        assertEquals(Intent.ACTION_CHOOSER, host.external.get(0).getAction());
        android.net.Uri doc = android.net.Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fnotes.txt");
        // Robolectric delivers the activity result as if the picker app had returned this document
        // URI for the chooser request.
        org.robolectric.Shadows.shadowOf(app).receiveResult(host.external.get(0), android.app.Activity.RESULT_OK, new Intent().setData(doc));
        // The final result comes only after the upload, so the gateway file can be read right
        // after it.
        r = last(chooser);
        assertTrue(r.toString(), r.ok());
        assertEquals("picked", new String(Files.readAllBytes(gateway.filesDir().resolve("notes.txt")), StandardCharsets.UTF_8));
    }
}
