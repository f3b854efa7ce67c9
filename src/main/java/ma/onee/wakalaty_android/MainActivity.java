/*
 * Wraps a web portal in a full-screen WebView and adapts its pages from the app side. onCreate
 * configures cookies, storage and cache, exposes WebAppInterface to page scripts as "Android", and
 * loads the portal's mobile start URL. After each page finishes loading, the WebViewClient injects
 * the bundled stylesheet and script. On sign-in pages it also runs delayed scripts that prefill
 * the saved e-mail and adjust the form fields. On dashboard pages it reads the displayed e-mail
 * back into SharedPreferences, so the two page types share that stored value across sessions.
 */
package ma.onee.wakalaty_android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Only the portal hosts matched by isPortal load inside the view; other links, camera or
 * microphone requests and downloads are handed to the system or refused.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before anything else uses it; every injection helper calls loadUrl on
     * it and would fail with a null pointer if called earlier.
     */
    WebView mainView;
    SharedPreferences sp;
    Context context;
    /**
     * Created when the activity is constructed, so it is tied to the main thread and the delayed
     * runnables posted from onPageFinished run on the UI thread, where WebView calls must happen.
     */
    Handler handler = new Handler();
    /**
     * Holds the last value read from preferences on a sign-in page; the delayed prefill runnable
     * reads this field when it runs, not when it was posted.
     */
    String email;

    /**
     * Copies the whole style.css asset into a new style element in the page head; any read or load
     * failure is only printed, so the page stays unstyled.
     */
    private void injectCSS() {
        try {
            InputStream inputStream = getAssets().open("style.css");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            // NO_WRAP keeps the Base64 text on one line, so it can sit inside a single-quoted
            // JavaScript literal; the page's atob turns it back into the stylesheet text.
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            // The IIFE runs in the current document; if the page has no head element, item(0) is
            // null and the append throws inside the page, leaving the Java side unaffected.
            mainView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(style)" +
                    "})()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read-and-encode path as injectCSS, but for script.js, which is appended to the body so
     * it runs after the existing markup is parsed.
     */
    private void injectJS() {
        try {
            InputStream inputStream = getAssets().open("script.js");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            mainView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('body').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    "script.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(script)" +
                    "})()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tunes the sign-in form fields and rewrites the e-mail success box; called from the delayed
     * runnable in onPageFinished only on sign-in pages.
     */
    private void injectJSC() {
        try {
            // Each lookup has its own try block, so a missing field, for example 'number' on a
            // page that only has 'cONTRAT', does not stop the later fields from being set. The
            // success box is emptied and refilled with an inline image, a confirmation heading, a
            // line break and a second heading; it is skipped if that element is absent.
            mainView.loadUrl("javascript:(function() {" +
                    "try {\n" +
                    "document.getElementById('cONTRAT').setAttribute('inputmode','numeric');\n" +
                    "}catch { };\n" +
                    "try {\n" +
                    "document.getElementById('cONTRAT').setAttribute('maxlength','10');\n" +
                    "}catch { };\n" +
                    "try {\n" +
                    "document.getElementById('email_ver_input').setAttribute('inputmode','numeric');\n" +
                    "}catch { };\n" +
                    "try {\n" +
                    "document.getElementById('number').setAttribute('inputmode','numeric');\n" +
                    "}catch { };\n" +
                    "try {\n" +
                    "document.getElementById('verificationCode').setAttribute('inputmode','numeric');\n" +
                    "}catch { };\n" +
                    "try{\n" +
                    "var src = document.getElementById(\"email_success\");\n" +
                    "src.innerHTML = '';\n" +
                    "var img = document.createElement(\"img\");\n" +
                    "var br = document.createElement(\"br\");\n" +
                    "img.src = \"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAIAAAACACAYAAADDPmHLAAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAAOxAAADsQBlSsOGwAAEqhJREFUeJztnX94VOWVx7/nvTOZQBKCDAglQdFFftmtbKWAIJLiPrtgqQvqJKGboo91W/axddkiP0R5VlYFAvoIUp9Sy24REZKJgLURg648QYRCTVdsAUEFIz8DhPyYzCQzmbn37B/5sQlJJvPjvffODPP5B2bue8974Jx573vfc97zEhKMgi1r03ypgdEEMZqYRzMhG4zhBAwBKJ0I2cHuZ8Y5gN0MVIFQSYxzTHSCoZ2weS0nts5b5DHq32IEZLYC0ZJbtOoOEsgBYxKIxhNohJ79MfgrMFeAcIg1lDvzn/pMz/70Ju4cYPbOlfaUgDKDWJsF0Awi6m+mPsxcB3AZkyhttqhlbz+w7KqZ+oRLXDhAwZa1af5UNR+MfAA5RGQxW6fuYOYAgHIQiqxepSgeHhcx7QD5JSsngsV8ZuQTUarZ+oQDM3uJUATSNhY5lh02W5+eiDkHcDidCuHrfAI/SaBxZusjAwYfYdCLjFuKSnJzVbP16UjMOMCM3ettme7G+cS0AETDzdZHF5grmXhdfXrfjWX3/ZvPbHWAGHAAh9OpKHy6QAOeFYlq+GvQmCsF8KxKt241e0Qw1QFyi9ZMIaH9KlGG+nBh8BHWxM+d+YsPmKWDKQ4we+dKuy0g1hGowIz+Yw0Gb/VZtAVmvEIa7gD5xasfZmCd2e/vsQYz1xGwoChv6etG9muYA7T+6jcRaLZRfcYjDH7bZ9EeM2o0MMQB8koK74WmbSYSQdfhk7TArJ2DEI8UO5Z8qHdfQu8O8ooLl0DjsqTxQ4dIZEPjsrziwiW696WX4JblW20zAQ/p1cf1ADOKrD7xmF7Lyro4QP62FwazopQS0Xg95F9vMHMFqeqsoh89fUm2bOkO4HAWjiLmsutlUccoNOZKJppRkrvkpEy5Uh3A4SwcJcDlBBoiU26SFhhcpYFyZDqBtElg7ltrpghwRdL4+kGgIQJckfvWminyZEqg9ZdfQaB0GfKSBIfBbg00XsZIEPUI0GHYTxrfIAiULsDlDmfhqOhlRUH+thcGa4pyKDnhMweNuVKo6qRo3g4iHgEKtqxNY0UpTRrfPATRcFaU0oIta9MilhHpjX6btin5nm8+RDTe30fbFOn9ETlAXnHhEiLkR9ppErkQIz/SZeOw5wAtgR0ui9XM3OsVZg4w80xn/lP/E859YTnA7J0r7TY/HUkGdmITZu2cz8rjwgklh/UIsAXEpqTxYxcikW0LiLDmAyE7QH7x6oeTyRyxD4Fm5zlXPRJ6+xBoGfrFV8k0rviAmet8Vm1EKI+CkEYAW0Akc/jiCCLqbwso60Jq21uD3KI1U4Tgj6NXK4nRqOCpJblLg9ou6AjgcDoVEtqv5KqVxCgEsMHhdCq9tOkZhU8XXK+bNhIBAo0TOPXj4G16YMbu9bZ+DU0nkmv98Y3GXOnK6DO6p72IPY4Ame7G+Unjxz+CaHim2zu/p+vdjgAOp1MR/HVlb/V0ksQLXKni1hHdbUTtdgQgfJ2fNH4iQcPBp+Z2d6UHB+An9VQnifEIooXdfd/lEdBSlkU5pL9K1wdWoSA7cyDsfTLgDfhR5a5FdaPLFF00je9y5i/tZNuuIV0WPU4YkoROekofPDDmLnz/lu8g1ZrS6Vpl7SWUfvEJDpw5bqhOQuBnADo5QKcRoGDL2jS/Ta2Ot4JMscZIexYWTpmDfra+QdsdPPM5Xj1cCg1siF7M7LX6lIEdt5l1mgP4U9W4q8YVa4y0Z+GpqY5ejQ8Ak28ag/l/94/QAsZUiSGi1OaUQKfJYOdJICfTvKJhaMYALJwyp8uQH4ypI76D8f1vhtrs11Gz/4cE5XX83O4As3eutAPIMUSLBGRoxgAsn5Yf0i//Wh747jTUn78Mf5MBhcMYOa22BtDBAVICyoxknl9kZNr64peT56B/n8j2xvzN4CwMTM9Ew8VqNLsbJWvXGSKyWP00s+1zuwO01N5NEi7pKX2wPGcusvrZe28chKE3DAIAuC/XoqmuQYZqPaJA/KDt7x3mADRD114TEJtixcIpc6I2/rU01bjgqa4Dsz5vBwxut7UAWkuuJzN+wkIQYek9DoweKGfFvKm58/Pf5/LAc6kGrMl3AiLq73A+Pw5odQASyclfOAgiPDHxfmnGd3ubcPrS+S7fNzd60XDxCjRV/muigHVay58AwJgkvYcEZv737sPEYVFvzG3ng6OHobLW7bWAzw/XhWqo/oC0/gCAWm3e4gDJPX4hM++O6Zh68+3S5NV4XNh28P2gbTR/AK4LVxDwNUvrlwnjAYAKtqxNC6RqbmmSE5gHx07GQ7ffLU1eU7MPTzs34tj506HdQED6YDtS+spZrLV4RbrwpQZGS5GW4My87U6pxlc1NTzjAwAD7qqr8LnkVIwLWLQxgiCSDtALU24ai3nj7pUmT9VUrHrn9fCM3wFPdR2aaqMPKauKNloQc9IBgjAhayT+9Xv3SZX54rvbsP9kdIeNNdU2wHOlNqq1AgEaZWFCtlmHBoyyZ2GEfSgG9MlAo9+LKx4XPqs6jXqfvsuhoTLSnoUnJt0PRcirqLvxw53Ye7xCiixfQyO0gIr0wQNAEehIhGwLGMONLho/ZtAwzBs3HcP7D+5yTdU07Kv8K978Szka/eadqtIW1pVp/Dc+fg+7KvZJkwcA/iYfXBerkTHYDmEJugekK0zDLS0nahrHzNvuDPo8VYTA9FvvwKiB2Vi9v8SU9KmhGQOw+O4Hwwrr9sauinJsPVAmTV5HVJ+/1QkGQEmxhnwfg4cIGFjebfzQESFPprL62bF0qgOZEYRXo6EtrJuWIi8vZu+xCmz8cJc0ed2h+QNwXawOM6RM6cKo9G+rUPCT7/5DWPdk9bNjec5c2JTQvToaMm19sWjKgxGHdbtj/8kjePHdN6XJCwarGhqqqtHsaQqpPRGydT8voI3xWbdF9B+b1c+Opfc4dHeCTFtfLM+ZiyEZN0iTeezcaaz6/es9LvPqAgPuSzXw1oe2tmeYA4wddFPE944emI3FUx+EIH1mqzbFigWTZ0sN6x47dxrLnL821vgdaLxaj8ar9b22M8wBhmYMiOr+sYNuwhMT75fuBFahSA3rAsDZq5fw7M5N8Prlrd1HgrfeDfflmqBrBYY5gAwmDhuFn46Xl7ciiPD4hFnSjb9o+wa4mmLj3OhmdxMaLlaDte5HIsMc4Gx9tRQ504b/LebdMV2KrMcnzJIa1q3xuLBi5ybUevRN6QqXgLcZ9eevdJt+bpgDHL1cKU3WzJHjMWfMXVHJmHfHdEy+aYwkjVqMv3jbBpytuSxNpkw0fwD15y93ST83zAH+9+IpVLlrpcnL/fZUzLztzsjuvf1uzBwpLwWiqdmH53f9LmaN3warGlwXrnRaKxDMOGdE5xozXqsog9rDsygS5o27F3cNCy+WNfO2OzFn7GRpOjQH/OGHdU2ENW5PP2fGOQGwYckgn185i9cq5C6HPj5hFiZkjQyp7T03f1t6WHdN6RtxY/yOuC/Xwlvn8ggGqozs+KNvjmLLEXkHYipC4PGJszDSnhW03YSskVLfIACgsPSNqMO6ZtJU21AjQKg0uuP3vvwzdh0/KE1eimLBU1MdPTrBmEHDdAnr7vv8U2nyzICB04IMmgNci/PYx3jvCzlxcQBItabg3yf/U5cFp5H2LCye8qBU42/+6F3pYV1TYFQKJjphVv9bPtuLg2c+lyavf2o6lufktzuBXmHd7X8MnsUbLxDhlGBopjkAALz6p1IcPivvMMz+qen45eQ5GDNomPSw7gd/Pax7WNdY+GRMpIVbhYJl0/KkLsnKZv/JI8ZH9nRGNHGm2DpvkYfBX5mpiF9TsfqjEpyoNmU60it/OfNlwhkfwDdlKza4WreGsbzZWIT4VD/WHXwb510hn3ZiCMfOncbyt15LNOODQRVA+9YwxERZuHpfI54r346qBnlLxtFw9uolLH/rNdPDuvqgHQRaHYA1lJuqSwfqfY1Ye2AH6rzm7lZrC+t6fKGlV8UbikL7gQ5l4vKKV9fGUo2AoRkD8J/TC6TO4kOlxuPCwq3rcaFOTgg71mDA9cHSVzKBTtFA1idnOUIuNNRgzcc7DB9+28K6iWr8FuiDtr+1OwCTKDVHmZ754up5rDmwQ2oEMRhNzT6s2Lkp5sO60SIE2m3d7gDNFrWMmeVWIZDA51fO4pVD7+juBG1btU9c+EbXfsyGmVWNLLvbPrc7QOsRY+VmKNUbfzr/BX79ye7eG0aIqql4afebcRnWDRcSdOCDRS+1D3GdIySEIsM1CpEDZ45LDSN3ZNU7r8d1WDcciGhbx8+dHMDqVYqY2WusSqHz3pd/xlvH5J5gt/HDndeN8ZnhI4+2veN3nRxg67xFHorhUQAAdhw/KC2M/N/7/pAYYd0QIaKSshUbOu27bRokJ22jYRpFyJbP9mL/N8eikrGrohzFh8I6aT3uIaLXrv2uiwMUOZYdZvARY1SKnI2f7Mbhs5FFsss++2OChXVDgY/uWbJu/7Xfdpsmw6AX9VcoOjRmvHL4D2FHEPefPIJX9jh10ip2IcEvdfd9Dw5wSxGYK3XVSAIaM1Z/VILjl8+E1D4RY/ohQTjn9di3dnep25oix0tK+Pbce0FxUEBaZQ0fnzmG5kAAN/e/ETZL123k1Q112FT+Dv6r/B2wQcezxBb83N7la7p9fUqoo2MFEUb2/xbsSEVmahpqPQ2orL6IE+crr79ffRvElS6LZeyhhS93G9YMutc6v3j1wyDarItiOqL6A3BfqjHsGJZYhkj8y54l6zb1dD1orrRKt26NhzeCa1GsFvQbOgi2DGPrC8UefNTbmLk5WIugDlCSm6uyJn4uVSeDIEFIG3QD+g6MmRQHwyFF/GLfihVBA3y97pZw5i8+wOBuZ5DxQGq/NPTLGhR+Db04hwSK9yxaX95bu5C2y/gs2gJmrotaK5Ow2FLQL2sQLKnyNojEMgy4NLI+EUrbkBzg7QeWXSVgQXRqmYtQFGR8ayBS+xtWFtE0SNCTHUO+QduGIzjPuXoXgWZHplbs0OxpgvtyDRJxSYDApXuWbvhhqO3D2jHps2iPMWuxuXsjDFLS+iAz+0YIa2Idk8jgi5qS8pNw7gnLAd5+YNlVCPFILKaOhYtitSIzaxBS0vuYrYoUmFklgUdDHfrbCHvPdLFjyYcAPRPufbEICYH0Gweg74B+ZqsSNUKhFe8v3hB2ZnfEVRfzigu3EyXOYdP+Jl9LUUU1/paMiXjHniUbHork3oirJlh94jGOgT2FsrD2sSEz60ZYbHH2qkj4lBrxaOS3R0H+thcGa4pyKJ4CRr3BzGi8Wi/tYCY9YeCsGlDu2vvMy11PnQyRqAvvOpyFowS4nECGHjyhN74GDzzVdTH7qsjAFQHx/T1L10WVGyel8nKrE1SQgYdPGEGg2Q931dVuS6yaCQMuATE5WuMDkiqFluQuOclCzGADaw4agSXFiszsG2HtYzNblXYY3KgQ3y/D+ICkEaCNRH0cAEBTrQtNteYWgZY17HdE+gkMDmfhKGIuS6SJYRv+Rm/Lq6IOR7r3BgNnBcRMmcYHdHAAoOXtgBWllBLwUGpTso0Inwb8yg+jme33hC7Vwot+9PQlq0/J4RjfZRQJRmcbEfEO0cg5ehgf0GkE6EheceESgJ8nosSKvADwujxorNYnTYKZVaHQij2LX3lOlw5aMeTM0NyiVX9PhN8RidgtBBghAV8z3JdqpL4qMvgiCTwaydp+uBh2aOzsnSvttoDYlAj5BNeiqSrcl2oQ8EopZ/N7Vqw/DTeqFymGnxud51z1CJhejqWCVDJgZjTVuuCti2wphAEXCXry/cXrfytZtaCYcnB4y2igrCOgwIz+9SSSbCMSKNbI+oRRv/pOfRvdYUccztV3C2ADgcaZqYdsVL8fDVU10Py95c3wUVLEL0LJ3tULUx0AABxOpyJw6sfM9B+JtHjEmgZPdR2a3d3syCKuJCgveBszN/eWt683pjtAGzN2r7dlur3zW7OPh5utjyy8dQ1orGktykFcCcarLqvl1Z726hlNzDhAGw6nUwGfmiuIFibKo6G50XvEc/nKeq/HvtXsX/y1xJwDdCS3aPUkIfAzZuQTkfE1Y6OAmb1EKNI0/MaZvzQminF3R0w7QBsFW9amNacE5pKgPDByYnVVkRkBEJezxsUsvEUluStiPjweFw7Qkdk7V9qtfpqpQPyAwTPMXk9g5joClanQ3rUEvGXb/3lFXBUZjjsHuBaH8/lxAtZpxJjEhPEEjNCzPwa+IkYFEw5p8O8ryX0m7rbPdyTuHeBaCrasTQtYtDGqoo0WoFFEyAbTcAYPASidCEHjES1H6bKbQFUgrmTGOQ18UlHFCdXSeCIehvVw+D9LWlFBXH23BQAAAABJRU5ErkJggg==\";\n" +
                    "img.setAttribute('class','verifiedimg');\n" +
                    "src.appendChild(img);\n" +
                    "var text = document.createElement(\"h4\");text.innerText = 'Adresse e-mail vérifiée.';\n" +
                    "src.appendChild(text);\n" +
                    "src.appendChild(br);\n" +
                    "var text0 = document.createElement(\"h4\");text0.innerText = 'Vous pouvez continuer.';\n" +
                    "src.appendChild(text0);\n" +
                    "}catch{}\n" +
                    "})()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes how the password-reset form shows its errors: focusing either password field hides
     * the mismatch notice, focusing the first field also hides the first item-level error, and
     * leaving it shows that error again.
     */
    private void inject() {
        try {
            // All of this is in one try block, so if any of the five elements is missing, the
            // listeners after the failing line are not attached.
            mainView.loadUrl("javascript:(function() {" +
                    "try{\n" +
                    "var pass = document.getElementById('newPassword');\n" +
                    "var repass = document.getElementById('reenterPassword');\n" +
                    "var mismatch = document.getElementById('passwordEntryMismatch');\n" +
                    "var error = document.getElementsByClassName('error itemLevel')[0];\n" +
                    "var error0 = document.getElementsByClassName('error itemLevel')[1];\n" +
                    "pass.addEventListener('focus',function(){\n" +
                    "    error.style.setProperty('display', 'none', 'important');\n" +
                    "    mismatch.style.setProperty('display', 'none', 'important');\n" +
                    "});\n" +
                    "repass.addEventListener('focus',function(){\n" +
                    "    mismatch.style.setProperty('display', 'none', 'important');\n" +
                    "});\n" +
                    "pass.addEventListener('focusout',function(){\n" +
                    "    error.style.setProperty('display', '', '');\n" +
                    "});\n" +
                    "error0.innerHTML = '';\n" +
                    "}catch{}\n" +
                    "})()");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposed to page JavaScript as window.Android in onCreate; only methods marked with the
     * annotation can be reached from the page.
     */
    class WebAppInterface {
        /**
         * Set by onCreate right after construction; openCamera would pass null to Toast if it were
         * called before that.
         */
        public Context context;
        @JavascriptInterface
        public void openCamera() {
            Toast.makeText(context, "Hello", Toast.LENGTH_SHORT).show();
        }

        /**
         * Despite its name, this stores the string the page passes in; the dashboard script calls
         * it with the side-menu heading text.
         */
        @JavascriptInterface
        public void getEmail(String result) {
            // apply writes asynchronously; the value is read back with key "email" when a later
            // sign-in page finishes loading.
            sp.edit().putString("email", result).apply();
        }

        /**
         * The sign-in prefill script passes an immediately invoked function here; the field focus
         * and value assignment happen while that argument is evaluated, before this method is
         * reached.
         */
        @JavascriptInterface
        public void setEmail(String value) {
        }
    }

    /**
     * Shared by requestPermission and onRequestPermissionsResult so the result callback can
     * recognise its own storage request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array means the request was interrupted, so there is no grant
                // status to read.
                if (grantResults.length > 0) {
                    int STORAGEPermission = grantResults[0];
                }
                break;
        }
    }

    /**
     * Back first steps through the WebView's own history; the activity closes only when there is
     * no earlier page.
     */
    @Override
    public void onBackPressed() {
            if (mainView.canGoBack()) {
                mainView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is currently granted; onCreate runs this check only on
     * Android M and later, where runtime grants exist.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Compares the whole host exactly, so subdomains do not match. A URI without a host, such as
     * mailto:, yields null, which makes every equals call false.
     */
    private boolean isPortal(Uri uri) {
        String host = uri.getHost();
        return "portal.example".equals(host) || "portal.b2clogin.com".equals(host) || "tenantb2c.b2clogin.com".equals(host);
    }

    /**
     * Both branches send the same request; when the system says a rationale should be shown, a
     * long toast explaining the storage use is shown as well.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            Toast.makeText(this, "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Builds the whole screen in one pass: a progress dialog, preferences, the JavaScript bridge,
     * WebView settings, the first page load, then the page, chrome and download callbacks, and
     * finally the storage permission check.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ObsoleteSdkInt"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Locks the screen to portrait, which avoids an orientation change recreating the activity
        // and reloading the page.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The dialog is final so the anonymous WebViewClient can show it on every page start and
        // dismiss it on every page finish.
        final ProgressDialog progressDialog = ProgressDialog.show(MainActivity.this, "", "Chargement ...", true);
        context = MainActivity.this;

        // Preferences file "email" holds the single "email" key, shared by the bridge's getEmail
        // and the sign-in prefill.
        sp = getSharedPreferences("email", Context.MODE_PRIVATE);

        WebAppInterface webAppInterface = new WebAppInterface();
        webAppInterface.context = MainActivity.this;
        mainView = findViewById(R.id.mainView);
        WebSettings webSettings = mainView.getSettings();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        cookieManager.flush();
        // Third-party cookies can only be enabled per WebView from Lollipop on; earlier versions
        // skip this call.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mainView, true);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // 1024*1024*5 = 5,242,880 bytes, a 5 MB application cache limit.
        webSettings.setAppCacheMaxSize(1024*1024*5);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Registered before the first loadUrl, so the "Android" object exists for scripts on the
        // first page.
        mainView.addJavascriptInterface(webAppInterface,"Android");

        // When the connection check reports no network, cache mode switches to cache first, so
        // previously cached pages can still be shown offline.
        if (!DetectConnection.checkInternetConnection(this)) {
            mainView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // The ismobile=true query parameter is sent on this first request.
        mainView.loadUrl("https://portal.example/index?ismobile=true");

        // All page-level adaptation happens in this client: the error page on load failure, the
        // progress dialog, the injections after each finished page, and the routing of links.
        mainView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported load error replaces the page with the bundled error.html; that page
                // then triggers onPageFinished too, so the CSS and JS are injected into it as
                // well.
                mainView.loadUrl("file:///android_asset/error.html");
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.show();
            }
            // Runs after every finished page, including redirects inside the sign-in flow. The
            // common style and script are injected first, then the extra steps chosen by which URL
            // substring matches.
            @SuppressLint("ObsoleteSdkInt")
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
                injectCSS();
                injectJS();
                // Sign-in pages: prefill the saved e-mail and adjust the form fields
                if (url.contains("portal.b2clogin") || url.contains("tenantb2c.b2clogin")) {
                    // "Null" is the default when nothing has been stored yet; it has no '@', so
                    // the prefill below is skipped.
                    email = sp.getString("email","Null");
                    // Only a value containing '@' is treated as an address. For example, a stored
                    // "user@site" is prefilled, while a heading text without '@' is ignored.
                    if (email.contains("@")) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // Escape the stored value so it stays inside the JS string literal
                                String safeEmail = email.replace("\\", "\\\\").replace("'", "\\'");
                                // The escaped value is spliced into a single-quoted literal, so
                                // 'a\b' becomes a\\b and an apostrophe becomes \', which keeps the
                                // string closed. The function focuses the password field and fills
                                // signInName.
                                mainView.loadUrl("javascript:Android.setEmail(function(){\n" +
                                        "        document.getElementById('password').focus();\n" +
                                        "        document.getElementById('signInName').value='" + safeEmail + "';\n" +
                                        "    }())()");
                            }
                        }, 500);
                    }
                    // Same 500 ms delay as the prefill; a Handler runs messages due at the same
                    // time in the order they were posted, so the prefill runs before these field
                    // adjustments.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            injectJSC();
                            inject();
                        }
                    }, 500);
                    // Runs at 300 ms, before the two 500 ms tasks. It sets the phone country code
                    // and adds a resend countdown.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mainView.loadUrl("javascript:(function(){\n" +
                                    "        document.getElementById('countryCode').value ='+212';\n" +
                                    "}())()");
                            // On a click, the retry link is disabled with pointer-events: none and
                            // relabelled once per second, starting at 30. The tick that takes
                            // count from 1 to 0 restores the style and the original text and stops
                            // the timer, about 30 seconds after the click.
                            mainView.loadUrl("javascript:(function(){\n" +
                                    "try{\n" +
                                    "let code = document.getElementById('retryCode');\n" +
                                    "code.addEventListener('click',function(){\n" +
                                    "    code.setAttribute('style','pointer-events: none');\n" +
                                    "    let text = code.innerText;\n" +
                                    "    var count = 30, timer = setInterval(function() {\n" +
                                    "            code.innerText = 'S\\'il vous plaît, attendez :'+ count-- +'s';\n" +
                                    "            if(count <= 0) {" +
                                    "               code.removeAttribute('style');\n" +
                                    "               code.innerText = text;\n" +
                                    "               clearInterval(timer);}\n" +
                                    "            }, 1000);\n" +
                                    "    });\n" +
                                    "}catch{}\n" +
                                    "}())()");
                        }
                    }, 300);
                }
                else if (url.contains("/dashboard")) {
                    // Store the e-mail shown in the side menu for the next sign-in
                    mainView.loadUrl("javascript:Android.getEmail(function(){\n" +
                            "        return document.querySelector('#sideMenu > h2').innerText;\n" +
                            "    }())()");
                }
            }
            // Every navigation is consumed here by returning true: portal hosts are loaded in this
            // WebView, and any other URL is opened by whichever app handles ACTION_VIEW.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isPortal(Uri.parse(url))) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });


        // Decides page requests for device resources such as camera or microphone, based on the
        // requesting origin.
        mainView.setWebChromeClient(new WebChromeClient() {
            @SuppressLint({"NewApi", "LocalSuppress"})
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The grant or deny decision is run on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // When the origin's host matches isPortal, every requested resource is
                        // granted at once; any other origin is refused entirely.
                        if (isPortal(request.getOrigin())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }

            // Only shows a short toast when the page withdraws a pending permission request.
            @SuppressLint("NewApi")
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                Toast.makeText(getApplicationContext(), "onPermissionRequestCanceled",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Hands every download started in the page to the system DownloadManager, which saves it
        // in the public Downloads folder and shows a notification when done.
        mainView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The file id is whatever follows the first '='. For example, "...?id=42" splits
                // into ["...?id", "42"], giving "42". With "?a=1&b=2" it becomes "1&b", because
                // later parts are dropped.
                String[] parts = url.split("=");
                // A URL with no '=' falls back to its last path segment, which may be null for a
                // bare host.
                String fileId = parts.length > 1 ? parts[1] : Uri.parse(url).getLastPathSegment();
                Toast.makeText(getApplicationContext(),"Téléchargement du fichier",Toast.LENGTH_LONG).show();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The saved name is always the fixed prefix, the id and ".pdf", whatever the
                // server's mime type or content disposition says.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ONEE-" + fileId + ".pdf");
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }});
        // Runtime permission prompts exist only from Android M on; older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission()) {
                requestPermission();
            }
        }
    }

    /**
     * super.onPause is reached only on Jelly Bean and later.
     */
    @Override
    protected void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.onPause();
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}
