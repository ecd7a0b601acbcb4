/*
 * Hosts the web app in a WebView and lets its pages reach native features: file picking, downloads
 * and non-web links, Google sign-in, and speech recognition. Page scripts call the IdromNativeAuth
 * bridge, which hops to the UI thread and acts only when the current page is served over https
 * from one fixed host. Results go back to the page as window CustomEvents run through
 * evaluateJavascript. Sign-in can take either of two paths. In one, the ID token from the Google
 * Sign-In activity is posted to the server. In the other, a Custom Tab opens and a later deep link
 * supplies a login token to consume. Either way, Set-Cookie headers are copied into the WebView
 * store and the returned redirect is loaded. Voice input walks a list of locale candidates,
 * relaunching the recognizer with the next one when a result is empty or in the wrong script, and
 * activity results are routed by request code.
 */
package am.idrom.ai;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Distinct request codes let onActivityResult and onRequestPermissionsResult tell which flow a
     * result belongs to, so they must stay unique within this activity.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 9011;
    private static final int GOOGLE_SIGN_IN_REQUEST_CODE = 9012;
    private static final int SPEECH_RECOGNITION_REQUEST_CODE = 9013;
    private static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 9014;

    private WebView webView;
    private GoogleSignInClient googleSignInClient;
    /**
     * Holds the WebView's file chooser callback between onShowFileChooser and onActivityResult.
     * Each callback gets one value, null meaning cancelled, and is then cleared.
     */
    private ValueCallback<Uri[]> pendingFileCallback;
    /**
     * Sized to the status bar height by the insets listener. When the layout has no such view this
     * is null, and bindWindowInsets then installs nothing.
     */
    private View topInsetScrim;
    /**
     * Locale from the last sign-in request, defaulting to "hy" when blank. It is read after the
     * sign-in activity returns and sent to the server with the ID token.
     */
    private String pendingPreferredLocale = "hy";
    /**
     * Normalized locale of the recognition attempt in progress. launchVoiceRecognizer overwrites
     * it with the current candidate, and selectBestTranscript scores against it.
     */
    private String pendingVoiceLocale = "hy";
    /**
     * Tags passed to language detection and switching on newer API levels. They are rebuilt by
     * every startVoiceInput that begins a session.
     */
    private ArrayList<String> pendingVoiceLanguageHints = new ArrayList<>();
    /**
     * Locales to try in order. The index marks the one in use: it is reset to 0 per session, then
     * only grows, by advanceVoiceLocaleCandidate or by a stop that sets it to the list size.
     */
    private ArrayList<String> pendingVoiceLocaleCandidates = new ArrayList<>();
    private int pendingVoiceLocaleIndex = 0;
    /**
     * Set when browser-based auth starts and cleared once the deep-link result is handled or
     * consumed. A deep link's login token is consumed only while it is set, and it is kept across
     * recreation.
     */
    private boolean pendingGoogleAuthViaBrowser = false;
    /**
     * Created lazily by ensureSpeechRecognizer, reused for every attempt and retry, and released
     * in onDestroy.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * True from a successful launch until onResults, onError or a failed start or stop. While it
     * is true, a new start request acts as a stop.
     */
    private boolean nativeVoiceListening = false;
    /**
     * Best partial transcript of the current attempt. It serves as the starting best for final
     * results and as the text kept when an error arrives mid-utterance.
     */
    private String latestVoiceTranscript = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        configureImmersiveMode();

        topInsetScrim = findViewById(R.id.top_inset_scrim);
        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.app_background));
        // Runs after both views are looked up: it returns early when the scrim is null, and its
        // listener pads webView.
        bindWindowInsets();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The suffix lets the web app detect that it runs inside this app. It carries the same
        // version as the app_version sent in the initial URL.
        settings.setUserAgentString(settings.getUserAgentString() + " IdromAIApp/" + BuildConfig.VERSION_NAME);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // requestIdToken makes the account carry an ID token, which finishGoogleSignIn requires
        // and exchangeGoogleToken posts. Without it getIdToken is null and sign-in reports
        // failure.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(BuildConfig.GOOGLE_WEB_CLIENT_ID)
            .build();
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);

        // Cookies that applyCookies sets natively go into this same shared store, so the WebView
        // sends them on later page loads.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // Exposed to page JavaScript as window.IdromNativeAuth. WebView calls these methods on its
        // own background thread, which is why each bridge method posts to the UI thread.
        webView.addJavascriptInterface(new NativeAuthBridge(), "IdromNativeAuth");

        // Both overloads delegate to handleUri: WebView calls the request form on newer API levels
        // and the String form on older ones.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url));
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams
            ) {
                // Only one chooser can be pending. An older callback is answered with null before
                // it is replaced, because WebView expects every callback to receive a value.
                if (pendingFileCallback != null) {
                    pendingFileCallback.onReceiveValue(null);
                }

                pendingFileCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type is offered and the accept types in fileChooserParams are not
                // applied. onActivityResult passes back a single URI.
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.pick_file)), FILE_CHOOSER_REQUEST_CODE);
                // Returning true tells WebView that the app now owns the callback and will answer
                // it.
                return true;
            }
        });

        // Downloads go to whatever app handles a VIEW intent for the URL; user agent, disposition,
        // type and size are not used. When no app can open it, a toast appears.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(viewIntent);
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
            }
        });

        // On recreation the WebView restores its own history instead of reloading the start URL.
        // The browser-auth flag is read back so that a deep link arriving afterwards can still be
        // consumed.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            pendingGoogleAuthViaBrowser = savedInstanceState.getBoolean("pendingGoogleAuthViaBrowser");
        } else {
            // The query tells the web app it runs inside the app and which version. Uri.encode
            // escapes the version name.
            webView.loadUrl(BuildConfig.BASE_URL + "?platform=app&app_version=" + Uri.encode(BuildConfig.VERSION_NAME));
            // Handles a deep link that launched the activity, once: a recreated activity has
            // handled it already. Later deep links arrive through onNewIntent.
            handleIncomingIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on resume and on focus gain, so the status bar is hidden again when the
        // activity returns to the foreground.
        configureImmersiveMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            configureImmersiveMode();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        // The key must match the one read in onCreate, or a pending browser sign-in is forgotten
        // after recreation.
        outState.putBoolean("pendingGoogleAuthViaBrowser", pendingGoogleAuthViaBrowser);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent, and the deep link is then
        // handled in this running instance.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. Only on its first page does the activity handle
        // Back itself.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The recognizer is shared by all voice sessions, so it is released once here, before the
        // activity goes away.
        destroySpeechRecognizer();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in and speech results are routed before the file check. Sign-in gets the data
        // whatever the resultCode, and GoogleSignIn decides failure from the intent.
        if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            finishGoogleSignIn(data);
            return;
        }
        if (requestCode == SPEECH_RECOGNITION_REQUEST_CODE) {
            finishVoiceInput(resultCode, data);
            return;
        }
        // A stray result, or one arriving after the callback was already answered, is ignored.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || pendingFileCallback == null) {
            return;
        }

        // Null tells WebView the pick was cancelled. Only getData is read, so a result carrying
        // several items passes at most that one URI.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                results = new Uri[]{uri};
            }
        }

        pendingFileCallback.onReceiveValue(results);
        // Cleared so that a later chooser or result does not answer this callback a second time.
        pendingFileCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RECORD_AUDIO_PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty grant array means the request was interrupted, and it is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchVoiceRecognizer();
            return;
        }
        emitVoiceError("permission-denied");
    }

    /**
     * Returns false for http and https, so the WebView loads those itself whatever the host. Any
     * other scheme is sent to the system as a VIEW intent and kept out of the WebView. For
     * example, tel:123 goes to a dialer if one exists; otherwise a toast shows the file name
     * URLUtil guesses from the URI. A null URI also returns false.
     */
    private boolean handleUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, URLUtil.guessFileName(uri.toString(), null, null), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private void configureImmersiveMode() {
        // Lays content out edge to edge, so bindWindowInsets must supply the status and navigation
        // bar spacing.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        int appBackground = ContextCompat.getColor(this, R.color.app_background);
        getWindow().setStatusBarColor(appBackground);
        getWindow().setNavigationBarColor(appBackground);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            // Asks for dark system bar icons over the app background colour.
            controller.setAppearanceLightStatusBars(true);
            controller.setAppearanceLightNavigationBars(true);
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            // Only the status bar is hidden. A swipe shows it briefly, and the navigation bar
            // stays visible.
            controller.hide(WindowInsetsCompat.Type.statusBars());
        }

        // Before API 30 the legacy visibility flags are set as well, so the status bar also hides
        // on those releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    private void bindWindowInsets() {
        View rootContainer = findViewById(R.id.root_container);
        if (rootContainer == null || topInsetScrim == null) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, (view, insets) -> {
            // getInsetsIgnoringVisibility reports each bar's size even while the status bar is
            // hidden, so the scrim keeps its height as bars show and hide.
            int statusBarHeight = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars()).top;
            int navigationBarHeight = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars()).bottom;

            ViewGroup.LayoutParams params = topInsetScrim.getLayoutParams();
            // Layout params are set again only when the height changes, because setLayoutParams
            // requests a new layout each time.
            if (params.height != statusBarHeight) {
                params.height = statusBarHeight;
                topInsetScrim.setLayoutParams(params);
            }

            // Top padding is zero and bottom padding equals the navigation bar height, which keeps
            // content above that bar. Left and right padding are kept.
            webView.setPadding(webView.getPaddingLeft(), 0, webView.getPaddingRight(), navigationBarHeight);
            // Insets are returned unconsumed so that child views still receive them.
            return insets;
        });
        // Requests a dispatch now, so the listener runs without waiting for the next inset change.
        ViewCompat.requestApplyInsets(rootContainer);
    }

    /**
     * In-app sign-in. The result comes back to onActivityResult under GOOGLE_SIGN_IN_REQUEST_CODE,
     * and finishGoogleSignIn then sends the locale stored here.
     */
    private void startGoogleSignIn(String preferredLocale) {
        pendingPreferredLocale = preferredLocale == null || preferredLocale.isBlank() ? "hy" : preferredLocale;
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE);
    }

    /**
     * Browser sign-in. It sets the flag that lets handleIncomingIntent consume the login token
     * from the returning deep link. For example, locale "ru" builds BASE_URL +
     * "auth/google?preferred_locale=ru&native_app=1".
     */
    private void openGoogleAuth(String preferredLocale) {
        pendingPreferredLocale = preferredLocale == null || preferredLocale.isBlank() ? "hy" : preferredLocale;
        pendingGoogleAuthViaBrowser = true;
        Uri googleAuthUri = Uri.parse(BuildConfig.BASE_URL + "auth/google")
            .buildUpon()
            .appendQueryParameter("preferred_locale", pendingPreferredLocale)
            .appendQueryParameter("native_app", "1")
            .build();

        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setShowTitle(false)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .build();
            // NO_HISTORY keeps the Custom Tab activity out of the history once the user leaves it.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            customTabsIntent.launchUrl(this, googleAuthUri);
        } catch (Exception ignored) {
            startActivity(new Intent(Intent.ACTION_VIEW, googleAuthUri));
        }
    }

    /**
     * Resets the locale fallback chain on every call, except the call that stops the current
     * session, which ends that session's chain.
     */
    private void startVoiceInput(String locale) {
        // A second request while listening acts as a stop toggle.
        if (nativeVoiceListening) {
            stopVoiceInput();
            return;
        }
        // Normalization maps "ru_RU" to "ru-RU" and "hy-AM" to "hy", so the hint and candidate
        // lists built from it contain no duplicates.
        pendingVoiceLocale = normalizeVoiceLocale(locale);
        pendingVoiceLanguageHints = buildVoiceLanguageHints(pendingVoiceLocale);
        pendingVoiceLocaleCandidates = buildVoiceLocaleCandidates(pendingVoiceLocale);
        // Each session starts at the requested locale.
        pendingVoiceLocaleIndex = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            launchVoiceRecognizer();
            return;
        }

        // Without the permission, the launch resumes in onRequestPermissionsResult, which relies
        // on the candidate state set above.
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.RECORD_AUDIO},
            RECORD_AUDIO_PERMISSION_REQUEST_CODE
        );
    }

    /**
     * Runs one recognition attempt with the locale at the current candidate index. onError and
     * onResults call it again after advancing the index, so every retry reuses this setup.
     */
    private void launchVoiceRecognizer() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            emitVoiceError("unavailable");
            return;
        }

        ensureSpeechRecognizer();
        latestVoiceTranscript = "";
        nativeVoiceListening = true;
        // The attempt's locale comes from the candidate list rather than from the request, and
        // transcripts are scored against it.
        pendingVoiceLocale = currentVoiceLocaleCandidate();

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, pendingVoiceLocale);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, pendingVoiceLocale);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        // Up to five alternatives are asked for, and partial results feed latestVoiceTranscript
        // during the attempt.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
        // Durations in milliseconds, which a recognizer may ignore: input of at least 3.5 s, 2.5 s
        // of silence to end it, and 1.8 s to possibly end it.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 3500L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1800L);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_prompt));

        // These detection and switching extras exist from API 34 and take the hint list. The list
        // is empty only until a startVoiceInput has run, and the check keeps an empty list out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !pendingVoiceLanguageHints.isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true);
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, RecognizerIntent.LANGUAGE_SWITCH_BALANCED);
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES, pendingVoiceLanguageHints);
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES, pendingVoiceLanguageHints);
        }

        try {
            // cancel clears any session left on the shared recognizer before the new one starts. A
            // throw resets the listening flag and reports "unavailable".
            speechRecognizer.cancel();
            speechRecognizer.startListening(intent);
        } catch (Exception ignored) {
            nativeVoiceListening = false;
            emitVoiceError("unavailable");
        }
    }

    /**
     * No effect unless a session is active. Results still arrive through onResults or onError
     * after the stop, and no further locale is tried.
     */
    private void stopVoiceInput() {
        if (speechRecognizer == null || !nativeVoiceListening) {
            return;
        }

        // Moving the index past the last candidate ends the fallback chain.
        pendingVoiceLocaleIndex = pendingVoiceLocaleCandidates.size();
        try {
            speechRecognizer.stopListening();
        } catch (Exception ignored) {
            // If stopListening throws, the session ends here: the flag is cleared and "failed" is
            // reported.
            nativeVoiceListening = false;
            emitVoiceError("failed");
        }
    }

    /**
     * Handles a RecognizerIntent activity result: RESULT_CANCELED maps to "cancelled" and any
     * other failure to "failed". Unlike selectBestTranscript, it keeps the longest trimmed match,
     * and on a tie the earlier one. For example, ["hi", " hello "] yields "hello".
     */
    private void finishVoiceInput(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            emitVoiceError(resultCode == Activity.RESULT_CANCELED ? "cancelled" : "failed");
            return;
        }

        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches == null || matches.isEmpty()) {
            emitVoiceError("no-speech");
            return;
        }

        String bestTranscript = "";
        for (String match : matches) {
            String candidate = match == null ? "" : match.trim();
            if (candidate.length() > bestTranscript.length()) {
                bestTranscript = candidate;
            }
        }
        if (bestTranscript.isEmpty()) {
            emitVoiceError("no-speech");
            return;
        }
        emitVoiceResult(bestTranscript);
    }

    /**
     * Creates the recognizer once and attaches the listener that drives the locale fallback. Later
     * calls reuse it until destroySpeechRecognizer sets it to null.
     */
    private void ensureSpeechRecognizer() {
        if (speechRecognizer != null) {
            return;
        }

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                // Each attempt starts with an empty partial transcript, so text from a previous
                // locale is not carried over.
                latestVoiceTranscript = "";
            }

            @Override
            public void onBeginningOfSpeech() {}

            @Override
            public void onRmsChanged(float rmsdB) {}

            @Override
            public void onBufferReceived(byte[] buffer) {}

            @Override
            public void onEndOfSpeech() {}

            @Override
            public void onError(int error) {
                nativeVoiceListening = false;
                String partialTranscript = latestVoiceTranscript == null ? "" : latestVoiceTranscript.trim();
                latestVoiceTranscript = "";

                // With partial text in hand, no-match, timeout and client errors count as an ended
                // utterance. The text is retried in the next locale only when its script looks
                // wrong; otherwise it is sent as the result.
                if (!partialTranscript.isEmpty() &&
                    (error == SpeechRecognizer.ERROR_NO_MATCH
                        || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                        || error == SpeechRecognizer.ERROR_CLIENT)) {
                    if (shouldRetryVoiceRecognition(partialTranscript) && advanceVoiceLocaleCandidate()) {
                        launchVoiceRecognizer();
                        return;
                    }
                    emitVoiceResult(partialTranscript);
                    return;
                }

                // Without usable text, only no-match and timeout move on to the next locale, and
                // other errors are reported at once. For example, with candidates [hy, ru-RU,
                // en-US], NO_MATCH at index 0 relaunches with ru-RU. After a stop the index sits
                // at the end, so nothing relaunches.
                if ((error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                    && advanceVoiceLocaleCandidate()) {
                    launchVoiceRecognizer();
                    return;
                }

                emitVoiceError(mapSpeechRecognizerError(error));
            }

            @Override
            public void onResults(Bundle results) {
                nativeVoiceListening = false;
                // The last partial transcript is the starting best, so a partial that scores
                // higher than every final result wins.
                String bestTranscript = selectBestTranscript(results, latestVoiceTranscript);
                latestVoiceTranscript = "";

                // Empty results try the next locale before "no-speech" is reported.
                if (bestTranscript.isEmpty()) {
                    if (advanceVoiceLocaleCandidate()) {
                        launchVoiceRecognizer();
                        return;
                    }
                    emitVoiceError("no-speech");
                    return;
                }

                // Text in the wrong script for the current locale triggers another attempt in the
                // next locale. That attempt's outcome is what gets reported, and this transcript
                // is dropped.
                if (shouldRetryVoiceRecognition(bestTranscript) && advanceVoiceLocaleCandidate()) {
                    launchVoiceRecognizer();
                    return;
                }

                emitVoiceResult(bestTranscript);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Keeps the best-scoring partial seen so far. A later partial replaces it only
                // with a strictly higher score.
                latestVoiceTranscript = selectBestTranscript(partialResults, latestVoiceTranscript);
            }

            @Override
            public void onEvent(int eventType, Bundle params) {}
        });
    }

    /**
     * Starts from the trimmed fallback and its score, and replaces it with any match scoring
     * strictly higher, so ties keep the earlier winner. For locale "hy", a fallback "barev" scores
     * 5 - 40 = -35, while a five-letter match in Armenian letters scores 5 + 500 = 505 and wins.
     */
    private String selectBestTranscript(Bundle results, String fallback) {
        ArrayList<String> matches = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String bestTranscript = fallback == null ? "" : fallback.trim();
        int bestScore = scoreTranscript(bestTranscript, pendingVoiceLocale);

        if (matches == null || matches.isEmpty()) {
            return bestTranscript;
        }

        for (String match : matches) {
            String candidate = match == null ? "" : match.trim();
            int candidateScore = scoreTranscript(candidate, pendingVoiceLocale);
            if (candidateScore > bestScore) {
                bestScore = candidateScore;
                bestTranscript = candidate;
            }
        }

        return bestTranscript;
    }

    /**
     * Empty text always asks for a retry, and the caller still checks that candidates remain. For
     * Armenian, Armenian letters or known transliterated words count as success. For Russian and
     * English, a score below 120 means no matching script bonus was earned: the bonus is at least
     * 350 minus penalties, while the length alone rarely reaches 120. Other locales have no script
     * rule, so their text counts as success.
     */
    private boolean shouldRetryVoiceRecognition(String transcript) {
        String normalizedTranscript = transcript == null ? "" : transcript.trim();
        if (normalizedTranscript.isEmpty()) {
            return true;
        }

        // Uses the candidate of the current attempt, not the locale originally requested.
        String locale = currentVoiceLocaleCandidate();
        if (locale.startsWith("hy")) {
            if (containsPattern(normalizedTranscript, "\\p{InArmenian}")) {
                return false;
            }
            if (looksLikeArmenianTranslit(normalizedTranscript)) {
                return false;
            }
            // Armenian-locale text that passes neither check asks for a retry only while another
            // locale remains.
            return hasMoreVoiceLocaleCandidates();
        }

        if (!locale.startsWith("ru") && !locale.startsWith("en")) {
            return false;
        }

        // For example, under "ru-RU" a Latin-only "privet" scores 6, so a retry happens if
        // candidates remain.
        int score = scoreTranscript(normalizedTranscript, locale);
        return score < 120 && hasMoreVoiceLocaleCandidates();
    }

    // Favours transcripts written in the script of the requested locale.
    private int scoreTranscript(String transcript, String locale) {
        String normalizedTranscript = transcript == null ? "" : transcript.trim();
        if (normalizedTranscript.isEmpty()) {
            return 0;
        }

        // Length is the base score, so among texts in the same script the longer one wins. For
        // example, under en-US "call 911" scores 8 + 350 + 12 = 370.
        int score = normalizedTranscript.length();
        // The locale is normalized again, so raw tags such as "ru_RU" still pick the right branch.
        String normalizedLocale = normalizeVoiceLocale(locale);
        if (normalizedLocale.startsWith("hy")) {
            if (containsPattern(normalizedTranscript, "\\p{InArmenian}")) {
                score += 500;
            }
            if (containsPattern(normalizedTranscript, "\\p{IsLatin}")) {
                score -= 40;
            }
            if (containsPattern(normalizedTranscript, "\\p{InCyrillic}")) {
                score -= 60;
            }
        } else if (normalizedLocale.startsWith("ru")) {
            if (containsPattern(normalizedTranscript, "\\p{InCyrillic}")) {
                score += 500;
            }
            if (containsPattern(normalizedTranscript, "\\p{InArmenian}")) {
                score -= 50;
            }
        } else if (normalizedLocale.startsWith("en")) {
            if (containsPattern(normalizedTranscript, "\\p{IsLatin}")) {
                score += 350;
            }
            if (containsPattern(normalizedTranscript, "\\p{InArmenian}|\\p{InCyrillic}")) {
                score -= 40;
            }
        }

        // Digits add a small bonus in every locale. Locales outside hy, ru and en score only
        // length plus this.
        if (containsPattern(normalizedTranscript, "\\d")) {
            score += 12;
        }
        return score;
    }

    /**
     * Null text never matches.
     */
    private boolean containsPattern(String value, String regex) {
        // find looks for the pattern anywhere in the text, across line breaks too.
        return value != null && Pattern.compile(regex).matcher(value).find();
    }

    private boolean looksLikeArmenianTranslit(String value) {
        // Lower-cases, turns every character other than ASCII letters, digits and whitespace into
        // a space, then looks for a whole word from a fixed list. For example, "Tun-vacharvum!"
        // becomes "tun vacharvum" and matches on "tun".
        String normalizedValue = value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9\\s]", " ").trim();
        if (normalizedValue.isEmpty()) {
            return false;
        }

        return normalizedValue.matches(
            ".*\\b(vachar|vajar|gnel|gnum|tun|bnakaran|meqena|mekena|anvadox|aniv|shina|grete|nor|aparan|erevan|komitas|kentron|vardsov|vacharvum)\\b.*"
        );
    }

    /**
     * Maps any tag beginning with hy, ru or en to one fixed tag per language, and passes others
     * through Locale. For example, null with device locale "en-GB" gives "en-US", "hy_AM" gives
     * "hy", and "de_AT" gives "de-AT".
     */
    private String normalizeVoiceLocale(String locale) {
        String normalizedLocale = locale == null ? "" : locale.trim().replace('_', '-');
        if (normalizedLocale.isEmpty()) {
            normalizedLocale = Locale.getDefault().toLanguageTag();
        }

        String lowerLocale = normalizedLocale.toLowerCase(Locale.ROOT);
        if (lowerLocale.startsWith("hy")) {
            return "hy";
        }
        if (lowerLocale.startsWith("ru")) {
            return "ru-RU";
        }
        if (lowerLocale.startsWith("en")) {
            return "en-US";
        }

        Locale resolvedLocale = Locale.forLanguageTag(normalizedLocale);
        String languageTag = resolvedLocale.toLanguageTag();
        return languageTag == null || languageTag.isBlank() ? "hy" : languageTag;
    }

    /**
     * Puts the primary locale first, then the fixed tags, dropping duplicates after normalization.
     * Because "hy-AM" normalizes to "hy", a primary of "ru-RU" gives [ru-RU, hy, en-US].
     */
    private ArrayList<String> buildVoiceLanguageHints(String primaryLocale) {
        ArrayList<String> hints = new ArrayList<>();
        addVoiceLanguageHint(hints, primaryLocale);
        addVoiceLanguageHint(hints, "hy-AM");
        addVoiceLanguageHint(hints, "hy");
        addVoiceLanguageHint(hints, "ru-RU");
        addVoiceLanguageHint(hints, "en-US");
        return hints;
    }

    /**
     * The requested locale comes first, then "hy", "ru-RU" and "en-US" as fallbacks.
     */
    private ArrayList<String> buildVoiceLocaleCandidates(String primaryLocale) {
        // For a primary of "de-DE" the list is [de-DE, hy, ru-RU, en-US], so a session makes at
        // most four attempts.
        ArrayList<String> candidates = new ArrayList<>();
        addVoiceLanguageHint(candidates, primaryLocale);
        addVoiceLanguageHint(candidates, "hy");
        addVoiceLanguageHint(candidates, "ru-RU");
        addVoiceLanguageHint(candidates, "en-US");
        return candidates;
    }

    /**
     * An empty list falls back to the normalized pendingVoiceLocale.
     */
    private String currentVoiceLocaleCandidate() {
        if (pendingVoiceLocaleCandidates.isEmpty()) {
            return normalizeVoiceLocale(pendingVoiceLocale);
        }
        // The index is clamped so a stale index after the list is rebuilt, or one moved past the end
        // by a stop, cannot go out of range.
        int safeIndex = Math.max(0, Math.min(pendingVoiceLocaleIndex, pendingVoiceLocaleCandidates.size() - 1));
        return normalizeVoiceLocale(pendingVoiceLocaleCandidates.get(safeIndex));
    }

    /**
     * Moves to the next candidate only if one exists. With size 3, index 1 becomes 2 and returns
     * true, while index 2, or an index set to the size by a stop, returns false.
     */
    private boolean advanceVoiceLocaleCandidate() {
        if (pendingVoiceLocaleCandidates.isEmpty() || pendingVoiceLocaleIndex >= pendingVoiceLocaleCandidates.size() - 1) {
            return false;
        }
        pendingVoiceLocaleIndex += 1;
        return true;
    }

    /**
     * Uses the same bound as advanceVoiceLocaleCandidate without moving the index, so the retry
     * check and the advance agree.
     */
    private boolean hasMoreVoiceLocaleCandidates() {
        return !pendingVoiceLocaleCandidates.isEmpty() && pendingVoiceLocaleIndex < pendingVoiceLocaleCandidates.size() - 1;
    }

    private void addVoiceLanguageHint(ArrayList<String> hints, String locale) {
        // Appends the normalized tag only if it is not already present, so the lists keep
        // first-seen order.
        String normalizedLocale = normalizeVoiceLocale(locale);
        if (!hints.contains(normalizedLocale)) {
            hints.add(normalizedLocale);
        }
        if (normalizedLocale.startsWith("hy") && !hints.contains("hy")) {
            hints.add("hy");
        }
    }

    /**
     * Turns recognizer error codes into the short codes sent in idrom-voice-error. Codes not
     * listed, such as ERROR_RECOGNIZER_BUSY, become "failed".
     */
    private String mapSpeechRecognizerError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_AUDIO:
            case SpeechRecognizer.ERROR_SERVER:
                return "unavailable";
            case SpeechRecognizer.ERROR_CLIENT:
                return "cancelled";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "no-speech";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "permission-denied";
            default:
                return "failed";
        }
    }

    private void destroySpeechRecognizer() {
        if (speechRecognizer == null) {
            return;
        }

        // Exceptions from cancel or destroy are swallowed, so the fields below are reset in every
        // case and onDestroy continues.
        try {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        } catch (Exception ignored) {}

        speechRecognizer = null;
        nativeVoiceListening = false;
        latestVoiceTranscript = "";
    }

    /**
     * Reads the account from the sign-in result intent. A missing account or ID token, or an
     * ApiException such as a cancelled sign-in, fires "google-signin-failed" and shows a toast.
     */
    private void finishGoogleSignIn(Intent data) {
        try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account == null || account.getIdToken() == null) {
                emitNativeAuthError("google-signin-failed");
                Toast.makeText(this, "Google login failed.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The network request runs on a worker thread inside exchangeGoogleToken, so this
            // returns at once.
            exchangeGoogleToken(account.getIdToken(), pendingPreferredLocale);
        } catch (ApiException ignored) {
            emitNativeAuthError("google-signin-failed");
            Toast.makeText(this, "Google login failed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the ID token and locale as a form on a new thread. On a 2xx response it stores the
     * cookies and loads the JSON "redirect", or BASE_URL + "dashboard". A non-2xx status, an I/O
     * error or a bad URL all end in "google-token-exchange-failed".
     */
    private void exchangeGoogleToken(String idToken, String preferredLocale) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(BuildConfig.BASE_URL + "auth/google/native");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                // Both values are URL-encoded. preferredLocale is not null here, because it comes
                // from pendingPreferredLocale, which always holds a value.
                String body = "id_token=" + URLEncoder.encode(idToken, StandardCharsets.UTF_8)
                    + "&preferred_locale=" + URLEncoder.encode(preferredLocale, StandardCharsets.UTF_8);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(body.getBytes(StandardCharsets.UTF_8));
                }

                int status = connection.getResponseCode();
                // On failure the error stream is read so its body becomes the exception message.
                // getErrorStream may return null, and readStream turns that into "".
                InputStream responseStream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                String responseBody = readStream(responseStream);

                if (status < 200 || status >= 300) {
                    throw new IllegalStateException(responseBody);
                }

                // Cookies are stored before the redirect loads, so the new page request carries
                // the session.
                applyCookies(connection);
                String redirectUrl = BuildConfig.BASE_URL + "dashboard";
                try {
                    JSONObject payload = new JSONObject(responseBody);
                    // optString keeps the dashboard URL when the key is missing, and a body that
                    // is not JSON also keeps it.
                    redirectUrl = payload.optString("redirect", redirectUrl);
                } catch (Exception ignored) {}

                final String finalRedirectUrl = redirectUrl;
                // The WebView may only be used on the UI thread, and flush writes the cookies just
                // set to storage.
                runOnUiThread(() -> {
                    CookieManager.getInstance().flush();
                    webView.loadUrl(finalRedirectUrl);
                });
            } catch (Exception ignored) {
                // emitNativeAuthError posts its script to the UI thread itself, so it can be
                // called from this worker thread.
                emitNativeAuthError("google-token-exchange-failed");
                runOnUiThread(() -> Toast.makeText(this, "Google login failed.", Toast.LENGTH_SHORT).show());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Follows the same request and redirect flow as exchangeGoogleToken, but posts the deep link's
     * login token. It clears pendingGoogleAuthViaBrowser on success and on failure.
     */
    private void consumeGoogleLoginToken(String loginToken) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(BuildConfig.BASE_URL + "auth/google/native/consume");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                String body = "login_token=" + URLEncoder.encode(loginToken, StandardCharsets.UTF_8);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(body.getBytes(StandardCharsets.UTF_8));
                }

                int status = connection.getResponseCode();
                InputStream responseStream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                String responseBody = readStream(responseStream);

                if (status < 200 || status >= 300) {
                    throw new IllegalStateException(responseBody);
                }

                applyCookies(connection);
                String redirectUrl = BuildConfig.BASE_URL + "dashboard";
                try {
                    JSONObject payload = new JSONObject(responseBody);
                    redirectUrl = payload.optString("redirect", redirectUrl);
                } catch (Exception ignored) {}

                final String finalRedirectUrl = redirectUrl;
                runOnUiThread(() -> {
                    // Once this runs, handleIncomingIntent ignores further login tokens until
                    // openGoogleAuth sets the flag again.
                    pendingGoogleAuthViaBrowser = false;
                    CookieManager.getInstance().flush();
                    webView.loadUrl(finalRedirectUrl);
                });
            } catch (Exception ignored) {
                pendingGoogleAuthViaBrowser = false;
                emitNativeAuthError("google-consume-failed");
                runOnUiThread(() -> Toast.makeText(this, "Google login failed.", Toast.LENGTH_SHORT).show());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    // Copies session cookies from the native response into the WebView cookie store.
    private void applyCookies(HttpURLConnection connection) {
        CookieManager cookieManager = CookieManager.getInstance();
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            // Header names are compared case-insensitively. HttpURLConnection lists the status
            // line under a null key, and that entry is skipped.
            if (entry.getKey() == null || !"set-cookie".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            for (String cookie : entry.getValue()) {
                // Each Set-Cookie value is stored as one cookie for the BASE_URL address.
                cookieManager.setCookie(BuildConfig.BASE_URL, cookie);
            }
        }
    }

    private void emitVoiceResult(String text) {
        // JSONObject.quote yields a quoted, escaped string literal, so quotes or line breaks in
        // the transcript cannot end the script early. It can be called from any thread, since the
        // script runs on the UI thread.
        String quoted = JSONObject.quote(text);
        runOnUiThread(() -> webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('idrom-voice-result',{detail:{text:" + quoted + "}}));",
            null
        ));
    }

    private void emitVoiceError(String code) {
        // Same escaping and threading as emitVoiceResult. The code is one of the short codes this
        // class produces.
        String quoted = JSONObject.quote(code);
        runOnUiThread(() -> webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('idrom-voice-error',{detail:{code:" + quoted + "}}));",
            null
        ));
    }

    private void emitNativeAuthError(String code) {
        // Also carries error values taken straight from the deep link's query. Quoting keeps that
        // text a plain string inside the script.
        String quoted = JSONObject.quote(code);
        runOnUiThread(() -> webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('idrom-native-auth-error',{detail:{code:" + quoted + "}}));",
            null
        ));
    }

    /**
     * Acts only on deep links with scheme idromai, host auth and a path starting with /google. An
     * error parameter takes precedence over a token and sends the WebView to the login page. A
     * token is consumed only while a browser sign-in is pending, so a token arriving without a
     * prior openGoogleAuth is ignored.
     */
    private void handleIncomingIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        if (data == null || !"idromai".equalsIgnoreCase(data.getScheme()) || !"auth".equalsIgnoreCase(data.getHost()) || data.getPath() == null || !data.getPath().startsWith("/google")) {
            return;
        }

        String error = data.getQueryParameter("error");
        if (error != null && !error.isBlank()) {
            pendingGoogleAuthViaBrowser = false;
            emitNativeAuthError(error);
            Toast.makeText(this, "Google login failed.", Toast.LENGTH_SHORT).show();
            webView.loadUrl(BuildConfig.BASE_URL + "login");
            return;
        }

        String loginToken = data.getQueryParameter("login_token");
        if (loginToken != null && !loginToken.isBlank() && pendingGoogleAuthViaBrowser) {
            consumeGoogleLoginToken(loginToken);
        }
    }

    /**
     * Gates every bridge method: only a page served over https from one fixed host can trigger
     * native sign-in or voice. A null URL returns false.
     */
    private boolean isAppPageLoaded() {
        String currentUrl = webView == null ? null : webView.getUrl();
        if (currentUrl == null) {
            return false;
        }
        Uri currentUri = Uri.parse(currentUrl);
        return "https".equalsIgnoreCase(currentUri.getScheme()) && "app.example".equalsIgnoreCase(currentUri.getHost());
    }

    /**
     * Joins lines with their line breaks removed, so a multi-line body arrives as one line. A null
     * stream yields "".
     */
    private String readStream(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        }
    }

    private class NativeAuthBridge {
        @JavascriptInterface
        public void signInWithGoogle(String preferredLocale) {
            runOnUiThread(() -> {
                if (isAppPageLoaded()) {
                    startGoogleSignIn(preferredLocale);
                }
            });
        }

        @JavascriptInterface
        public void openGoogleAuth(String preferredLocale) {
            runOnUiThread(() -> {
                if (isAppPageLoaded()) {
                    // Qualified with MainActivity.this because the bridge's own openGoogleAuth
                    // would otherwise be called, recursing.
                    MainActivity.this.openGoogleAuth(preferredLocale);
                }
            });
        }

        @JavascriptInterface
        public void startVoiceInput(String locale) {
            runOnUiThread(() -> {
                if (isAppPageLoaded()) {
                    // Qualified for the same reason, since the bridge also declares
                    // startVoiceInput.
                    MainActivity.this.startVoiceInput(locale);
                }
            });
        }

        @JavascriptInterface
        public void stopVoiceInput() {
            runOnUiThread(() -> {
                if (isAppPageLoaded()) {
                    MainActivity.this.stopVoiceInput();
                }
            });
        }
    }
}
