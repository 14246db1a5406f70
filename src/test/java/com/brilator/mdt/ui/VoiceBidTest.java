/*
 * Checks the voice bid of a logged-in, available cab 101 under Robolectric's speech shadows. A
 * recognition service is registered, and the bid dialog is opened from the motion options. The
 * dialog's text-to-speech engine is marked ready. Recognizer results are then fed in twice: a
 * spoken zone, which must be confirmed on screen and aloud, and a yes, after which dispatch must
 * receive the bid 500012.
 */
package com.brilator.mdt.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The voice bid asks for the zone, confirms it and sends 5000<zone>. */
@RunWith(RobolectricTestRunner.class)
public class VoiceBidTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void spokenZoneIsConfirmedAndBidOn() throws Exception {
        t = Terminal.logIn("501");
        t.availableAt(41.95, -87.62);
        // Registers a service for the RecognitionService interface with the package manager
        // shadow, so a lookup for a speech recognizer finds one.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.recognizer";
        recognizer.serviceInfo.name = "Recognizer";
        shadowOf(t.activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        // The bid button is reached through Options and then the motion options.
        t.click(R.id.btn_options_main_screen);
        t.click(R.id.btn_motion_options);
        t.click(R.id.btn_bid_main_screen);
        t.waitFor("voice bid dialog", () -> t.dialogs().contains("Say the zone number."), 10);
        // the speech engine of the dialog's TTS reports ready, as a device's does once bound
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The recognizer must exist before say() can feed it results.
        t.waitFor("zone asked", () -> t.spoken().contains("Say the zone number.")
                && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 10);
        // The spoken word "twelve" is expected to become the zone 12.
        say("twelve");
        // The dialog shows the zone as '12', while the spoken text separates its digits as "1 2".
        t.waitFor("confirmation", () -> t.dialogs().contains("Bidding '12' yes or no?")
                && t.spoken().contains("Bidding 1 2  yes or no?"), 10);
        // The terminal runs a moment before the answer is fed in, so that the yes arrives after
        // the confirmation prompt.
        t.run(200);
        say("yes");
        t.waitFor("bid", () -> t.dispatch.received("101").contains("500012"), 10);
    }

    /**
     * Feeds one recognition result, with the given words as its only candidate, to the most
     * recently created recognizer, as if the user had said them.
     */
    private static void say(String words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }
}
