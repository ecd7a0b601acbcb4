package am.idrom.ai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the launcher would and prints what it shows. Its name
 * matches no test pattern, so it is no part of the test suite: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() {
        // The intent is taken from the manifest's launcher entry, as the home screen would start
        // the app. setup() then runs the lifecycle through resume before the first page load is
        // printed.
        Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println(activity.getTitle() + " shows " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    }
}
