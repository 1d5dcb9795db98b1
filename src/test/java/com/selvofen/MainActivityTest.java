/*
 * Robolectric tests that drive MainActivity through its lifecycle controller and its WebView's
 * shadow, checking the start URL, link handling, PDF printing from a local HTTP server, page
 * downloads, web permission and location prompts, runtime permission requests and the back button.
 * Most tests get the activity from the shared controller through start(), then read its webView
 * and downloadAsync fields and fire events straight into the shadowed WebViewClient,
 * WebChromeClient and download listener. Dialog clicks and task results are posted to the paused
 * main looper, so tests call idle() before checking what they caused. A server started by a test
 * is stopped after it by stopServer().
 */
package com.selvofen;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Permissions in the exact order the activity is expected to ask for them, since
     * assertArrayEquals also compares order.
     */
    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    private static final String HOME = "https://portal.example/mobile_app/Home.aspx";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per test instance; start() and the destroy step in the print test both act on
     * this same activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * Set only by the print test and left null elsewhere, which is why stopServer checks for null.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of zero closes the server without waiting for exchanges that are still open.
            server.stop(0);
        }
    }

    private MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so the first page is already
        // loaded when the activity is returned.
        return controller.setup().get();
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    private static void idle() {
        // Runs the work queued on the paused main looper, such as dialog click handlers and task
        // results posted back to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensThePortalWithTheDeviceId() {
        // Must be set before start(), because the start URL is built during setup and carries this
        // value as the android_id query parameter.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
        MainActivity activity = start();
        assertEquals("https://portal.example/mobile_app/?android_id=device42", web(activity).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void linksLoadInTheAppsWebView() {
        MainActivity activity = start();
        // A true return means the activity took the link itself, and the last loaded URL shows it
        // loaded it in the same WebView.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, HOME));
        assertEquals(HOME, web(activity).getLastLoadedUrl());
    }

    @Test
    public void printLinkDownloadsThePdfWhileTheDashboardShows() throws Exception {
        // A 5000-byte body whose first 8 bytes are the PDF header and the rest filler, so the
        // saved file can be compared byte for byte.
        byte[] pdf = new byte[5000];
        Arrays.fill(pdf, (byte) 'x');
        System.arraycopy("%PDF-1.4".getBytes(), 0, pdf, 0, 8);
        // Starts with no permits, so each /stall/ request blocks until the test releases one or 10
        // seconds pass, keeping a download running while the test acts.
        Semaphore stalled = new Semaphore(0);
        // Port 0 lets the system pick a free port, read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/stall/")) {
                try {
                    stalled.tryAcquire(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // Only paths under /mobile_app/ get the PDF; any other path gets a 404, where a length
            // of -1 means no response body.
            boolean found = path.startsWith("/mobile_app/");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? pdf.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(pdf);
                }
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        MainActivity activity = start();
        // Read through the same URLString helper the activity uses, so the test looks in the
        // folder where printed files are saved.
        File folder = new File(URLString.getPrintHidePath(app));

        AsyncTask<?, ?, ?> download = print(activity, base + "/mobile_app/PDFView.ashx?print.com&id=5");
        // Waits on the background task itself; idle() then runs the completion it posted to the
        // main thread.
        download.get(30, TimeUnit.SECONDS);
        idle();
        // After saving, the WebView moves to DashBoard.aspx on the same host, keeping id=5 from
        // the print link.
        assertEquals(base + "/mobile_app/DashBoard.aspx?1&id=5", web(activity).getLastLoadedUrl());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".pdf"));
        assertArrayEquals(pdf, Files.readAllBytes(saved[0].toPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The saved path must be passed to the media scanner, whose calls Robolectric's shadow
        // records.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));

        // a server's error closes the dialog and opens no file
        print(activity, base + "/missing/PDFView.ashx?print.com").get(30, TimeUnit.SECONDS);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No file for print", ShadowToast.getTextOfLatestToast());

        // a new print ends the running download and closes its dialog
        AsyncTask<?, ?, ?> first = print(activity, base + "/stall/PDFView.ashx?print.com");
        // Captured before the next print shows its own dialog, so this first dialog's state can
        // still be checked afterwards.
        Dialog firstDialog = ShadowDialog.getLatestDialog();
        download = print(activity, base + "/mobile_app/PDFView.ashx?print.com");
        // Released only after the second print has started, so the first request is still blocked
        // when it is cancelled; the permit then frees that server thread.
        stalled.release();
        download.get(30, TimeUnit.SECONDS);
        idle();
        assertTrue(first.isCancelled());
        assertFalse(firstDialog.isShowing());

        // a running download ends with the screen
        download = print(activity, base + "/stall/PDFView.ashx?print.com");
        // Destroying the activity while the request is stalled must cancel the task; the release
        // that follows frees the server thread.
        controller.pause().stop().destroy();
        assertTrue(download.isCancelled());
        stalled.release();
    }

    /**
     * Fires a print link through the WebViewClient, checks that it was taken and that a dialog is
     * showing, and returns the download task the activity stored for it.
     */
    private static AsyncTask<?, ?, ?> print(MainActivity activity, String link) {
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, link));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return activity.downloadAsync;
    }

    @Test
    public void pageDownloadIsHandedToAndroid() {
        MainActivity activity = start();
        String url = "https://portal.example/files/report.xlsx";
        // Empty content disposition and a generic MIME type; the test expects the URL to leave the
        // app as an ACTION_VIEW intent instead of loading in the WebView.
        web(activity).getDownloadListener().onDownloadStart(url, "agent", "", "application/octet-stream", 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    /**
     * Fake WebView permission request that records whether the chrome client grants or denies it,
     * so tests can read the answer from its fields.
     */
    private static class Request extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        Request(String origin) {
            // A null origin stays null, which lets a test send a request with no origin.
            this.origin = origin == null ? null : Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    @Test
    public void pagePermissionsAreGrantedToThePortalAlone() {
        WebChromeClient chrome = web(start()).getWebChromeClient();
        // An upper-case host still counts as the portal, and the whole resource list must be
        // granted.
        Request portal = new Request("https://PORTAL.example/mobile_app/");
        chrome.onPermissionRequest(portal);
        assertArrayEquals(portal.getResources(), portal.granted);
        // A different host, plain http on the portal host and a missing origin must each be denied
        // with nothing granted.
        for (String origin : new String[]{"https://other.example", "http://portal.example", null}) {
            Request other = new Request(origin);
            chrome.onPermissionRequest(other);
            assertTrue(origin, other.denied);
            assertNull(other.granted);
        }
    }

    @Test
    public void locationPromptFollowsTheAppsPermission() {
        WebChromeClient chrome = web(start()).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Records each answer as origin, allow and retain, so the order of the calls can be
        // checked.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback);
        // Granting fine location between the two prompts shows the answer follows the app's
        // runtime permission: not allowed and not kept first, then allowed and kept.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback);
        assertEquals(Arrays.asList("https://portal.example false false", "https://portal.example true true"), answers);
    }

    @Test
    public void startAsksForPermissionsThenEmptiesThePrintFolder() throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
        // Code 7 must match the code passed back in deniedPermissionLeadsToTheAppsSettings.
        assertEquals(7, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // A leftover file in the print folder, which a start with every permission already granted
        // must delete.
        File old = new File(URLString.getPrintHidePath(app), "1.pdf");
        assertTrue(old.createNewFile());
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Built from a fresh controller because the shared one was already set up; with every
        // permission granted this activity asks for none.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(old.exists());
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void deniedPermissionLeadsToTheAppsSettings() {
        MainActivity activity = start();
        // Only the second permission is denied, which is enough to bring up the settings prompt.
        activity.onRequestPermissionsResult(7, PERMISSIONS,
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Permission Required", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.selvofen"), settings.getData());
    }

    @Test
    public void backGoesBackInThePageThenAsksToClose() {
        MainActivity activity = start();
        // Two history entries give the first press a page to go back to; the second press then has
        // none and asks to close.
        web(activity).pushEntryToHistory(activity.strMainURL);
        web(activity).pushEntryToHistory(HOME);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure, Do you want to close app?", shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses the dialog and leaves the activity running, while the
        // positive button below finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
