/*
 * Gives each subclass test a MainActivity taken through setup, created anew before every test,
 * along with its controller for lifecycle steps and its WebView. callBridge finds the object
 * registered on the WebView as IdromNativeAuth and calls the named one-String method by
 * reflection, as page JavaScript would. A missing method, or an exception thrown inside it, fails
 * the test.
 */
package am.idrom.ai;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity for each test and calls its page bridge as page JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainActivityTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;

    @Before
    public void startActivity() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    /** Calls a method of window.IdromNativeAuth. */
    protected void callBridge(String method, String argument) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("IdromNativeAuth");
        Method bridgeMethod = bridge.getClass().getMethod(method, String.class);
        // getMethod finds public methods even on a class that is not public, and setAccessible
        // lets the call go through in that case.
        bridgeMethod.setAccessible(true);
        bridgeMethod.invoke(bridge, argument);
    }
}
