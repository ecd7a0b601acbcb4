/*
 * Exercises voice input started through the startVoiceInput bridge method, with Robolectric's
 * ShadowSpeechRecognizer as the recognizer and a registered recognition service so that
 * recognition counts as available. Results, partial results and errors are fed into the latest
 * recognizer, and each outcome is checked as the exact CustomEvent script last evaluated in the
 * WebView. The tests cover the RECORD_AUDIO permission round trip, picking among candidates by the
 * session language's script, and retrying with another locale. They also cover calling
 * startVoiceInput again while listening, which acts as a stop, and mapping recognizer errors to
 * page codes.
 */
package am.idrom.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Voice input from page JavaScript through the device's recognizer (ShadowSpeechRecognizer). */
public class VoiceInputTest extends MainActivityTestBase {
    /**
     * Registering this component with the RecognitionService intent filter is what makes
     * recognition available; removing it later makes starting fail.
     */
    private static final ComponentName RECOGNITION_SERVICE = new ComponentName("com.example.speech", "com.example.speech.Recognizer");

    @Before
    public void allowRecognition() {
        // Granted here so most tests start listening at once; the permission test denies it again.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(RECOGNITION_SERVICE);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(RECOGNITION_SERVICE, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    @Test
    public void spokenTextReachesThePage() throws Exception {
        callBridge("startVoiceInput", "en-US");
        assertEquals("en-US", listeningLanguage());

        // The shadow hands these results to the listener the app registered, as a finished
        // recognition would.
        recognizer().triggerOnResults(results("hello world"));
        assertPageGot("idrom-voice-result", "text", "hello world");

        // Destroying the activity must destroy the recognizer as well.
        controller.pause().stop().destroy();
        assertTrue(recognizer().isDestroyed());
    }

    @Test
    public void recognitionStartsOnlyOnceRecordingIsAllowed() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        String[] recordAudio = {Manifest.permission.RECORD_AUDIO};
        callBridge("startVoiceInput", "hy");
        // Without the permission, the bridge requests it with code 9014 and creates no recognizer
        // yet.
        assertEquals(9014, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // A denial answers the page with permission-denied instead of starting to listen.
        activity.onRequestPermissionsResult(9014, recordAudio, new int[]{PackageManager.PERMISSION_DENIED});
        assertPageGot("idrom-voice-error", "code", "permission-denied");

        // A later grant starts listening in the language given earlier, hy.
        activity.onRequestPermissionsResult(9014, recordAudio, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("hy", listeningLanguage());
    }

    @Test
    public void resultsAreScoredForTheSessionLanguage() throws Exception {
        callBridge("startVoiceInput", "en");
        // For en the second candidate wins, because it is all Latin script, while the first mixes
        // in Cyrillic.
        recognizer().triggerOnResults(results("hello привет", "hello world"));
        assertPageGot("idrom-voice-result", "text", "hello world");

        // A language without a script rule takes its text as heard.
        callBridge("startVoiceInput", "de-DE");
        recognizer().triggerOnResults(results("guten Tag"));
        assertPageGot("idrom-voice-result", "text", "guten Tag");
    }

    @Test
    public void wrongScriptIsTriedAgainWithTheNextLocale() throws Exception {
        callBridge("startVoiceInput", "en-US");
        // Armenian-script text in an en-US session is not accepted, and listening restarts with
        // the next locale, hy.
        recognizer().triggerOnResults(results("բարև ձեզ"));
        assertEquals("hy", listeningLanguage());

        // A stop during the retry pass ends the session with that pass's text.
        callBridge("startVoiceInput", "en-US");
        recognizer().triggerOnResults(results("բարև ձեզ"));
        assertPageGot("idrom-voice-result", "text", "բարև ձեզ");

        // After a stop, nothing heard ends the session rather than trying the next language.
        callBridge("startVoiceInput", "en-US");
        // The second call stops the session the first one began, so the empty results end it.
        callBridge("startVoiceInput", "en-US");
        recognizer().triggerOnResults(results());
        assertPageGot("idrom-voice-error", "code", "no-speech");
    }

    @Test
    public void recognizerErrorsReachThePageAsCodes() throws Exception {
        callBridge("startVoiceInput", "en-US");
        // A network error reaches the page as unavailable.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertPageGot("idrom-voice-error", "code", "unavailable");

        // Text heard before a timeout is the result.
        callBridge("startVoiceInput", "en-US");
        // Partial text is kept, so a timeout after it ends with that text rather than an error
        // code.
        recognizer().triggerOnPartialResults(results("hello wor"));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertPageGot("idrom-voice-result", "text", "hello wor");

        // With no recognition service left, starting fails at once with unavailable.
        shadowOf(activity.getPackageManager()).removeService(RECOGNITION_SERVICE);
        callBridge("startVoiceInput", "en-US");
        assertPageGot("idrom-voice-error", "code", "unavailable");
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Returns the shadow of the most recently created recognizer.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static String listeningLanguage() {
        // The requested language is read from EXTRA_LANGUAGE on the last intent the recognizer was
        // given.
        return recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }

    /**
     * Candidates keep the given order under RESULTS_RECOGNITION; calling with no texts gives an
     * empty list.
     */
    private static Bundle results(String... texts) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return results;
    }

    /**
     * The whole dispatch script is compared. JSONObject.quote gives the quoted, escaped string
     * that the app must embed as the detail value.
     */
    private void assertPageGot(String event, String key, String value) {
        assertEquals(
            "window.dispatchEvent(new CustomEvent('" + event + "',{detail:{" + key + ":" + JSONObject.quote(value) + "}}));",
            shadowOf(webView).getLastEvaluatedJavascript());
    }
}
