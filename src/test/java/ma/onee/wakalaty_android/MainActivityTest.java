/*
 * Launches the activity under Robolectric and checks how it handles its WebView: first URL and
 * settings, offline cache mode, error page, scripts after each page, the JavaScript bridge, link
 * routing, back key, permissions and downloads. Each test launches through Start.launch and then
 * calls the client, chrome client, download listener or bridge directly, as the WebView or page
 * would. RecordingWebView keeps every URL sent so sentContaining can search it, and delayed work
 * runs only once the main looper is idled.
 */
package ma.onee.wakalaty_android;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /**
     * Exact URL the launch must load, online or offline; other URLs on its host are treated as
     * portal pages.
     */
    private static final String PORTAL = "https://portal.example/index?ismobile=true";
    /**
     * Passed to onPageFinished to make the activity run its sign-in page scripts.
     */
    private static final String SIGN_IN = "https://portal.b2clogin.com/signin";

    /** Keeps every URL the app sends to its WebView, scripts included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The parent call still runs, so getLastLoadedUrl keeps working for the tests that use
            // it.
            super.loadUrl(url);
            sent.add(url);
        }
    }

    /**
     * Returns the first sent URL, in send order, that holds the text, or null; tests use null to
     * prove a script was never sent.
     */
    private static String sentContaining(MainActivity activity, String part) {
        for (String url : ((RecordingWebView) Shadow.extract(activity.mainView)).sent) {
            if (url.contains(part)) {
                return url;
            }
        }
        return null;
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.mainView).getWebViewClient();
    }

    private static void saveEmail(String email) {
        // File and key are both named "email"; commit finishes the write before returning, so a
        // launch on the next line already sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("email", Context.MODE_PRIVATE)
                .edit().putString("email", email).commit();
    }

    /** Sign-in page finished, then the app's delays pass. */
    private static void finishSignIn(MainActivity activity) {
        client(activity).onPageFinished(activity.mainView, SIGN_IN);
        // Idling 500 ms runs the main-looper tasks posted with delays up to that long, which is
        // when the sign-in scripts are sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void startOnlineLoadsPortal() throws Exception {
        MainActivity activity = Start.launch();

        WebView webView = activity.findViewById(R.id.mainView);
        assertNotNull(webView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Its shadow is extracted as ShadowProgressDialog to read the message shown while loading.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chargement ...", ((ShadowProgressDialog) Shadow.extract(dialog)).getMessage());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startOfflineLoadsPortalFromCache() throws Exception {
        Start.goOffline();
        MainActivity activity = Start.launch();

        assertEquals(PORTAL, shadowOf(activity.mainView).getLastLoadedUrl());
        // Offline, the same URL is loaded, but the WebView is told to read from cache first.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.mainView.getSettings().getCacheMode());
    }

    @Test
    public void loadErrorShowsErrorPage() throws Exception {
        MainActivity activity = Start.launch();

        // Calls the four-argument error callback as the WebView would after a failed host lookup.
        client(activity).onReceivedError(activity.mainView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PORTAL);

        assertEquals("file:///android_asset/error.html", shadowOf(activity.mainView).getLastLoadedUrl());
        // Opens the bundled asset through the activity's AssetManager and decodes it as UTF-8 so
        // the accented letter matches.
        try (InputStream page = activity.getAssets().open("error.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("n'a pas pu être chargée"));
        }
    }

    @Test
    public void pageFinishedClosesDialogAndInjectsAssets() throws Exception {
        MainActivity activity = Start.launch();

        client(activity).onPageFinished(activity.mainView, PORTAL);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (String asset : new String[]{"style.css", "script.js"}) {
            // The path is relative to the working directory, so the test must run from the module
            // root.
            byte[] content = Files.readAllBytes(Paths.get("src/main/assets", asset));
            // The standard encoder gives padded Base64 with no line breaks (bytes "ab" become
            // YWI=), and this exact text must match what the app puts inside window.atob.
            assertNotNull(asset, sentContaining(activity, "window.atob('" + Base64.getEncoder().encodeToString(content) + "')"));
        }
    }

    @Test
    public void signInPagePrefillsSavedEmailAfterDelays() throws Exception {
        // The apostrophe tests escaping: inside the single-quoted JavaScript value it must arrive
        // as o\'neil.
        saveEmail("o'neil@example.ma");
        MainActivity activity = Start.launch();

        client(activity).onPageFinished(activity.mainView, SIGN_IN);
        // Checked before idling, this proves the prefill waits for a delayed task and is not sent
        // at once.
        assertNull(sentContaining(activity, "signInName"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        String prefill = sentContaining(activity, "signInName");
        assertTrue(prefill.contains("value='o\\'neil@example.ma'"));
        assertTrue(prefill.contains("getElementById('password').focus()"));
        // Each check finds a separate sign-in script by a fragment of it; the order in which they
        // were sent is not checked.
        assertNotNull(sentContaining(activity, "'cONTRAT').setAttribute('maxlength','10')"));
        assertNotNull(sentContaining(activity, "verifiedimg"));
        assertNotNull(sentContaining(activity, "passwordEntryMismatch"));
        assertNotNull(sentContaining(activity, "'+212'"));
        assertNotNull(sentContaining(activity, "var count = 30"));
    }

    @Test
    public void signInPageWithoutSavedEmailSendsNoPrefill() throws Exception {
        // A saved value without an @ must count as no e-mail: nothing fills signInName, while the
        // other sign-in scripts are still sent.
        saveEmail("client.example.ma");
        MainActivity activity = Start.launch();

        finishSignIn(activity);

        assertNull(sentContaining(activity, "signInName"));
        assertNotNull(sentContaining(activity, "verifiedimg"));
    }

    @Test
    public void dashboardEmailIsKeptForNextSignIn() throws Exception {
        MainActivity activity = Start.launch();

        client(activity).onPageFinished(activity.mainView, "https://portal.example/dashboard");
        // On the dashboard the page is asked for the e-mail through a javascript: URL that calls
        // back into the Android bridge.
        assertTrue(shadowOf(activity.mainView).getLastLoadedUrl().startsWith("javascript:Android.getEmail("));
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(activity.mainView).getJavascriptInterface("Android");
        // The test plays the page's part by calling the bridge with the address the script would
        // return.
        bridge.getEmail("client@example.ma");

        // A second launch in the same test shares the application, and so the stored preference.
        MainActivity next = Start.launch();
        finishSignIn(next);
        assertTrue(sentContaining(next, "signInName").contains("value='client@example.ma'"));
    }

    @Test
    public void bridgeOpenCameraShowsToast() throws Exception {
        MainActivity activity = Start.launch();

        ((MainActivity.WebAppInterface) shadowOf(activity.mainView).getJavascriptInterface("Android")).openCamera();

        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portalLinksOpenInWebViewOthersInBrowser() throws Exception {
        MainActivity activity = Start.launch();

        // Portal-host links return true and are loaded into the same WebView.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.mainView, "https://portal.example/factures"));
        assertEquals("https://portal.example/factures", shadowOf(activity.mainView).getLastLoadedUrl());

        // Other hosts also return true, but the WebView keeps its last URL, and an ACTION_VIEW
        // intent for the link is started instead.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.mainView, "https://other.example/page"));
        assertEquals("https://portal.example/factures", shadowOf(activity.mainView).getLastLoadedUrl());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://other.example/page"), opened.getData());
    }

    @Test
    public void backGoesBackInWebViewElseLeaves() throws Exception {
        MainActivity activity = Start.launch();
        ShadowWebView webView = shadowOf(activity.mainView);

        webView.setCanGoBack(true);
        pressBack(activity);
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(false);
        pressBack(activity);
        // Still 1: with no history the press must not call goBack, and the activity finishes
        // instead.
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(MainActivity activity) {
        // Both down and up are sent, so back handling that reacts on either phase is reached.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void storagePermissionIsAskedOnlyWhenNotGranted() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // First launch, not granted and no rationale wanted: it asks once with request code 1 and
        // shows no toast.
        ShadowActivity.PermissionsRequest request = shadowOf(Start.launch()).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        assertNull(ShadowToast.getLatestToast());

        // With a rationale wanted it still asks, and it also shows a toast about the permission.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertNotNull(shadowOf(Start.launch()).getLastRequestedPermission());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Write External Storage permission"));

        shadowOf(application).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, a third launch asks for nothing.
        assertNull(shadowOf(Start.launch()).getLastRequestedPermission());
    }

    @Test
    public void pagePermissionRequestsAreGrantedToPortalOnly() throws Exception {
        MainActivity activity = Start.launch();
        // Final arrays let the anonymous request read and change values; origin[0] is swapped
        // between calls to change the asking page.
        final String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        final List<String[]> granted = new ArrayList<>();
        final String[] origin = {"https://other.example/"};
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(origin[0]);
            }

            public String[] getResources() {
                return asked;
            }

            public void grant(String[] resources) {
                granted.add(resources);
            }

            // Denial is not recorded; a refused request shows up only as no entry in granted.
            public void deny() {
            }
        };

        shadowOf(activity.mainView).getWebChromeClient().onPermissionRequest(request);
        assertEquals(0, granted.size());
        origin[0] = "https://portal.example/";
        shadowOf(activity.mainView).getWebChromeClient().onPermissionRequest(request);
        assertEquals(1, granted.size());
        // The portal origin gets exactly the resources it asked for, in a single grant call.
        assertArrayEquals(asked, granted.get(0));

        shadowOf(activity.mainView).getWebChromeClient().onPermissionRequestCanceled(request);
        assertEquals("onPermissionRequestCanceled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSavesPdfInDownloads() throws Exception {
        MainActivity activity = Start.launch();

        shadowOf(activity.mainView).getDownloadListener().onDownloadStart(
                "https://portal.example/facture?id=42", "agent", "", "application/pdf", 1024);

        assertEquals("Téléchargement du fichier", ShadowToast.getTextOfLatestToast());
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDownloadManager = shadowOf(downloadManager);
        assertEquals(1, shadowDownloadManager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowDownloadManager.getRequest(0));
        assertEquals(Uri.parse("https://portal.example/facture?id=42"), request.getUri());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        String destination = request.getDestination().getPath();
        // The number comes from the id query parameter: id=42 gives a prefixed name ending in
        // -42.pdf inside the Downloads directory.
        assertTrue(destination, destination.endsWith(Environment.DIRECTORY_DOWNLOADS + "/ONEE-42.pdf"));

        shadowOf(activity.mainView).getDownloadListener().onDownloadStart(
                "https://portal.example/factures/43", "agent", "", "application/pdf", 1024);
        // Without an id parameter the number comes from the last path segment: /factures/43 gives
        // -43.pdf.
        destination = shadowOf(shadowDownloadManager.getRequest(1)).getDestination().getPath();
        assertTrue(destination, destination.endsWith(Environment.DIRECTORY_DOWNLOADS + "/ONEE-43.pdf"));
    }
}
