package am.idrom.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import example.app.AppServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Both sign-in jobs from page JavaScript to the stand-in app.example server in stubs/. */
public class GoogleSignInTest extends MainActivityTestBase {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // The trust store property also serves as the server's PKCS12 key store, so the
        // certificate the server presents is the one the tests trust; the password must match that
        // store.
        server = new AppServer(System.getProperty("javax.net.ssl.trustStore"), "changeit".toCharArray());
    }

    @After
    public void stopServer() {
        // Stopping frees port 443 so the next test's server can bind it.
        server.close();
    }

    @Test
    public void nativeSignInExchangesTheIdTokenForASession() throws Exception {
        // signInWithGoogle starts the Google sign-in activity for a result; finishGoogleSignIn
        // answers it with a non-empty token, which AppServer accepts.
        callBridge("signInWithGoogle", "en");
        finishGoogleSignIn("google-id-token");

        // AppServer falls back to hy when preferred_locale is absent, so locale=en shows that the
        // bridge's argument reached the server and that the returned redirect was loaded.
        waitFor(() -> "https://app.example/dashboard?locale=en".equals(shadowOf(webView).getLastLoadedUrl()));
        // The Set-Cookie header from AppServer.signIn must end up in the WebView's cookie store
        // for app.example.
        assertTrue(CookieManager.getInstance().getCookie("https://app.example/").startsWith("session="));
    }

    @Test
    public void browserSignInConsumesTheDeepLinkTokenOnce() throws Exception {
        callBridge("openGoogleAuth", "ru");
        // openGoogleAuth starts a plain activity, not one for a result, on the server's
        // /auth/google page, with the locale and native_app=1 in the query.
        Uri authUri = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("https://app.example/auth/google?preferred_locale=ru&native_app=1", authUri.toString());
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse(followInBrowser(authUri)))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest hands the deep link to the running activity.
        ActivityInfo target = activity.getPackageManager().resolveActivity(deepLink, 0).activityInfo;
        // A singleTask MainActivity means the deep link reaches the existing instance through a
        // new intent rather than starting a second activity.
        assertEquals(MainActivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);

        // The sign-in under way outlasts a recreation while the browser is in front.
        controller.recreate();
        // recreate replaces the activity and its WebView, so the field must point at the new view
        // before loaded URLs are checked.
        webView = controller.get().findViewById(R.id.webview);
        controller.newIntent(deepLink);
        // Consuming the token removes it on the server, which redirects to the dashboard in the
        // locale stored at /auth/google, ru.
        waitFor(() -> "https://app.example/dashboard?locale=ru".equals(shadowOf(webView).getLastLoadedUrl()));
        assertTrue(CookieManager.getInstance().getCookie("https://app.example/").startsWith("session="));

        // With no browser sign-in under way, a deep link's token is left alone; a used token is refused.
        CookieManager.getInstance().removeAllCookies(null);
        // This link carries a second, unused token while no openGoogleAuth is pending. The empty
        // cookie store at the end shows the app never consumed it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(followInBrowser(authUri))));
        callBridge("openGoogleAuth", "ru");
        controller.newIntent(deepLink);
        // The first deep link's token was removed when it was consumed, so the server answers 401
        // invalid-login-token. The app reports that as google-consume-failed and shows a toast.
        waitFor(() -> authErrorEmitted("google-consume-failed") && ShadowToast.showedToast("Google login failed."));
        assertNull(CookieManager.getInstance().getCookie("https://app.example/"));
    }

    @Test
    public void failuresReachThePageAsAuthErrors() throws Exception {
        callBridge("signInWithGoogle", "hy");
        // A null ID token fails before any request is made, so the error is already evaluated when
        // receiveResult returns and no waitFor is needed.
        finishGoogleSignIn(null);
        assertTrue(authErrorEmitted("google-signin-failed"));
        assertEquals("Google login failed.", ShadowToast.getTextOfLatestToast());

        callBridge("signInWithGoogle", "hy");
        // An empty token is still sent; AppServer refuses it with 401 invalid-id-token, which
        // arrives after the background request as google-token-exchange-failed.
        finishGoogleSignIn("");
        waitFor(() -> authErrorEmitted("google-token-exchange-failed"));

        // A deep link with an error parameter passes that code to the page and returns the WebView
        // to the login page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("idromai://auth/google?error=access-denied")));
        assertTrue(authErrorEmitted("access-denied"));
        assertEquals("https://app.example/login", shadowOf(webView).getLastLoadedUrl());

        // Another site in the WebView gets no sign-in.
        webView.loadUrl("https://elsewhere.example/");
        // Once the WebView shows another host, the bridge call starts no sign-in activity.
        callBridge("signInWithGoogle", "hy");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Answers the sign-in request as Google's sign-in activity would, with an account holding this ID token. */
    private void finishGoogleSignIn(String idToken) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 9012 is the request code the activity must use for the Google sign-in request;
        // receiveResult matches the answer to the recorded intent.
        assertEquals(9012, request.requestCode);
        GoogleSignInAccount account = GoogleSignInAccount.zaa(
            "1", idToken, "user@app.example", "User", null, null, null, 4102444800L, "1", new HashSet<>());
        // The account and a success status go into the result extras that the activity reads the
        // sign-in outcome from.
        Intent result = new Intent()
            .putExtra("googleSignInAccount", account)
            .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /** Does what the Custom Tab does: opens the page and is sent on to the app's deep link. */
    private static String followInBrowser(Uri uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // Redirects are not followed, so the connection returns the 302 itself, and its Location
        // header holds the deep link.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private boolean authErrorEmitted(String code) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Only the last evaluated script is checked, so an earlier error no longer matches once
        // another script has run.
        return script != null && script.contains("'idrom-native-auth-error',{detail:{code:\"" + code + "\"}}");
    }

    /** Runs the main looper until the sign-in thread's work has reached the UI. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds with "timed out". Each pass sleeps 10 ms so the background
        // thread can progress, then idles the main looper to run what it posted.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
