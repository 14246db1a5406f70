/*
 * Records every MediaPlayer created and checks that the connected sound plays at login. Dispatch
 * text is spoken with "10-7" read as "10 7", and a FILE message of sound names is spoken as "You
 * have no order." After the speaker icon is pressed, a message is shown but never spoken. A second
 * press restores speech for the next message.
 */
package com.brilator.mdt.speech;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilator.mdt.R;
import com.brilator.mdt.Terminal;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Spoken prompts, the dispatcher's voice codes, the raw sounds and the mute icon. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private Terminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    @Test
    public void promptsVoiceCodesAndSoundsPlayUntilMuted() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 500 ms length and no preparation delay, so players can
        // complete under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Collects each player's shadow as it is created, including those made during login.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        t = Terminal.logIn("501");
        assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.connected));
        t.dispatch.sendToCab("101", "Be 10-7 at noon");
        // A prefix match, since the spoken text may continue after the converted number.
        t.waitFor("10-7 spoken", () -> t.spoken().stream().anyMatch(s -> s.startsWith("Be 10 7 at noon")), 10);
        t.dispatch.sendToCab("101", "FILE|C101.WAV|AUTONOORDER.WAV");
        t.waitFor("voice code spoken", () -> t.spoken().contains("You have no order."), 10);

        t.click(R.id.actionBarSpeaker);
        t.dispatch.sendToCab("101", "Muted words");
        t.waitFor("shown while muted", () -> t.shows("Muted words"), 10);
        // A second of run time while muted gives any queued speech of "Muted words" the chance to
        // play, which makes the final assertFalse meaningful.
        t.run(1000);
        t.click(R.id.actionBarSpeaker);
        t.dispatch.sendToCab("101", "Drive safe");
        t.waitFor("spoken once unmuted", () -> t.spoken().contains("Drive safe."), 10);
        assertFalse(t.spoken().toString().contains("Muted words"));
    }
}
