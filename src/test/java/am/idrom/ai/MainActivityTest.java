/*
 * Checks the activity's state after setup: the app theme, JavaScript enabled, the web app's start
 * URL with platform and version query, and a user agent ending in the app token. It then
 * dispatches built insets to root_container and checks how they are split. The status bar height
 * goes to the top scrim's height and the navigation bar height to the WebView's bottom padding.
 */
package am.idrom.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;

public class MainActivityTest extends MainActivityTestBase {
    @Test
    public void startsOnTheWebAppWithSystemBarInsetsApplied() {
        assertEquals(R.style.Theme_IdromAI, activity.getApplicationInfo().theme);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://app.example/?platform=app&app_version=1.0.22", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" IdromAIApp/1.0.22"));

        // Distinct heights, 63 for the status bar and 42 for the navigation bar, let each be
        // traced to the view it ends up on.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
            .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 42))
            .build();
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root_container), insets);
        View scrim = activity.findViewById(R.id.top_inset_scrim);
        assertEquals(63, scrim.getLayoutParams().height);
        // Top padding stays 0 because the status bar inset goes to the scrim alone.
        assertEquals(0, webView.getPaddingTop());
        assertEquals(42, webView.getPaddingBottom());
    }
}
