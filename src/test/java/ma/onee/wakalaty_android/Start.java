/*
 * Launches the main activity under Robolectric as the device launcher would, and prints the loaded
 * URL, the cache mode, the dialog and any permission request; MainActivityTest also uses launch
 * and goOffline.
 */
package ma.onee.wakalaty_android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands in for the Android device. It launches MainActivity as Android's
 * launcher does and prints what the app shows. Run with: mvn -q test-compile exec:exec [-Dstart=offline]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Runs this class's test methods and sends each failure's stack trace to standard error.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 on success and 1 otherwise, so the calling build sees the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Takes the network away, as on a device with no connection. */
    static void goOffline() {
        Application application = RuntimeEnvironment.getApplication();
        // Clearing the active network makes getActiveNetworkInfo return null, which
        // DetectConnection reads as no connection.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Opens the activity that the manifest's launch intent names, through its lifecycle to resumed. */
    static MainActivity launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        // Finds the activity through the manifest's launcher entry, so the cast below needs that
        // entry to name MainActivity.
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible before
        // returning it.
        return (MainActivity) Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    @Test
    public void start() throws ClassNotFoundException {
        // Only the exact value "offline" for the start property runs the launch with no network.
        if ("offline".equals(System.getProperty("start"))) {
            goOffline();
        }
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.mainView);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println(url != null ? "WebView loaded: " + url : "No URL loaded");
        if (webView.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK) {
            System.out.println("Offline: cache mode LOAD_CACHE_ELSE_NETWORK");
        }
        // Needs the launch to have shown a ProgressDialog; its message is printed whether or not
        // it still shows.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        System.out.println("Dialog" + (dialog.isShowing() ? " showing: " : ": ") + shadowOf(dialog).getMessage());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println(request == null ? "No permission asked" : "Permission asked: " + String.join(", ", request.requestedPermissions));
    }
}
