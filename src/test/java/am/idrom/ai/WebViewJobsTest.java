/*
 * Calls the WebView's clients and listeners directly, as the WebView would, and checks what the
 * activity does: which URLs stay in the WebView, how a file chooser answers the page callback, how
 * downloads go to another app, how back uses history, and that recreation restores the page.
 * Turning on checkActivities makes starting an activity with no handler throw, which is how the
 * failure branches for links and downloads are reached.
 */
package am.idrom.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** What a user meets in the WebView: links, file upload, downloads, back and recreation. */
public class WebViewJobsTest extends MainActivityTestBase {

    @Test
    @SuppressWarnings("deprecation")
    public void webLinksStayAndOtherLinksGoToTheSystem() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // False means the WebView loads an https link to another site itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));

        // A mailto link is handed to the system as ACTION_VIEW and not loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:team@app.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:team@app.example"), mail.getData());

        shadowOf(activity.getApplication()).checkActivities(true);
        // With no activity for tel:, the start fails. The app still reports the URL as handled and
        // shows a toast, matched here against URLUtil.guessFileName of the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+37410000000"));
        assertEquals(URLUtil.guessFileName("tel:+37410000000", null, null), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedFileReachesThePage() {
        WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();
        List<Uri[]> firstAnswers = new ArrayList<>();
        List<Uri[]> secondAnswers = new ArrayList<>();
        // True means the app has taken the chooser and will answer the callback.
        assertTrue(chromeClient.onShowFileChooser(webView, firstAnswers::add, null));
        ShadowActivity.IntentForResult firstChooser = shadowOf(activity).getNextStartedActivityForResult();
        // 9011 is the file chooser's request code; the answer is matched back by this intent.
        assertEquals(9011, firstChooser.requestCode);
        assertEquals("Choose a file", firstChooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The started intent is a chooser that wraps a GET_CONTENT for any type.
        Intent pick = firstChooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());

        Uri picked = Uri.parse("content://media/external/file/7");
        shadowOf(activity).receiveResult(firstChooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A single picked URI reaches the page as a one-element array.
        assertArrayEquals(new Uri[]{picked}, firstAnswers.get(0));

        // A second chooser answers an older, unanswered one with null first; a cancel is null too.
        chromeClient.onShowFileChooser(webView, firstAnswers::add, null);
        chromeClient.onShowFileChooser(webView, secondAnswers::add, null);
        // The first callback now holds the earlier picked file and a null from being replaced.
        assertEquals(2, firstAnswers.size());
        assertNull(firstAnswers.get(1));
        // A cancel with no data answers the newest pending callback with null.
        shadowOf(activity).receiveResult(firstChooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, secondAnswers.size());
        assertNull(secondAnswers.get(0));
    }

    @Test
    public void downloadsGoToAnotherApp() {
        String url = "https://app.example/files/report.pdf";
        // The listener opens the URL with ACTION_VIEW rather than downloading it in the app.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1024);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());

        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1024);
        // When no app can view the file, a download_failed toast is shown instead.
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksTheHistoryBeforeLeaving() {
        shadowOf(webView).setCanGoBack(true);
        // With history, back steps back in the WebView and the activity stays open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        // Without history, goBack is not called again (the count stays 1) and the activity
        // finishes.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresThePageInsteadOfStartingOver() {
        // The history entry must survive recreate through saved state; the new WebView loads it
        // rather than the start URL.
        shadowOf(webView).pushEntryToHistory("https://app.example/chat");
        controller.recreate();

        WebView restored = controller.get().findViewById(R.id.webview);
        assertEquals("https://app.example/chat", shadowOf(restored).getLastLoadedUrl());
    }
}
