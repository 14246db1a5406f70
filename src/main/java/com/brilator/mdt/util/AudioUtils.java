/*
 * Plays one sound resource at a time through a single shared MediaPlayer, and turns speakerphone
 * routing on or off. play calls stop before it creates a player, so a new sound cuts off the old
 * one. The speakerphone methods use AudioManager for most devices. For the models listed in
 * shouldUseRegualarSettings they make a reflective call to the hidden AudioSystem.setForceUse, and
 * fall back to AudioManager when that call fails.
 */
package com.brilator.mdt.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

public class AudioUtils
{
    private static final String TAG = "AudioUtils";
    private static MediaPlayer player = null;

    public static void play(Context context, int resource)
    {
        // Releasing first means two sounds never overlap, and the old player is not leaked when
        // the field is overwritten.
        stop();
        player = MediaPlayer.create(context, resource);
        // If create returned null, start throws here and the catch leaves the field null.
        try
        {
            player.start();
            // Releases the player once playback ends and clears the field if it still holds it,
            // so stop has nothing left to release.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // The identity check stops a late completion from an older player from
                    // clearing a newer one that a later play stored.
                    if(player == mp)
                        player = null;
                    if(mp != null)
                        mp.release();
                }
            });
        }
        catch(Exception e)
        {
            if(player != null)
            {
                if(player.isPlaying())
                    player.stop();
                player.release();
            }
            // Only the failure path clears the field; on success stop can still reach the player.
            player = null;
        }
    }

    public static void stop()
    {
        if(player != null)
        {
            try
            {
                if(player.isPlaying())
                    player.stop();

                player.release();
            }
            catch(Exception e)
            {
                // do nothing
            }
            finally
            {
                // This runs even when isPlaying, stop or release throws, so the next play never
                // sees a stale player.
                player = null;
            }
        }
    }

    public static void setSpeakerPhoneOn(Context context)
    {
        if(shouldUseRegualarSettings())
        {
            regularSpearkerPhone(context, true);
        }
        else
        {
            try
            {
                // AudioSystem is looked up by name because it is not public API. setForceUse is
                // static, hence the null receiver, and invoke unboxes the two Integer values to
                // int.
                Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
                Method setForceUse = audioSystemClass
                        .getMethod("setForceUse", Integer.TYPE, Integer.TYPE);

                Integer Direction = 1;
                // setSpeakerPhoneOff makes the same call with 0 here.
                Integer Speaker = 1;
                setForceUse.invoke(null, Direction, Speaker);
            }
            catch (Exception e)
            {
                // Any reflection failure is logged, and the AudioManager path is used instead.
                Log.w(TAG, "failed to configure audio", e);
                regularSpearkerPhone(context, true);
            }
        }
    }

    public static void setSpeakerPhoneOff(Context context)
    {
        if(shouldUseRegualarSettings())
        {
            regularSpearkerPhone(context, false);
        }
        else
        {
            try
            {
                Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
                Method setForceUse = audioSystemClass
                        .getMethod("setForceUse", Integer.TYPE, Integer.TYPE);

                Integer Direction = 1;
                Integer Speaker = 0;
                setForceUse.invoke(null, Direction, Speaker);
            }
            catch (Exception e)
            {
                Log.w(TAG, "failed to configure audio", e);
                regularSpearkerPhone(context, false);
            }
        }
    }

    private static void regularSpearkerPhone(Context context, boolean on)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(on)
        {
            // Turning on switches the mode to in-communication before enabling the speaker;
            // turning off restores MODE_NORMAL.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        }
        else
        {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    private static boolean shouldUseRegualarSettings()
    {
        boolean useRegular = true;

        String manufacturer = Build.MANUFACTURER;
        // Uppercasing with Locale.US lets a lowercase model still match, and contains also matches
        // longer model strings that carry extra suffixes. Any other device keeps the default true.
        String model = Build.MODEL.toUpperCase(Locale.US);

        if("samsung".equalsIgnoreCase(manufacturer))
        {
            if(model.contains("SM-T210R"))
                useRegular = false;
            else if(model.contains("SM-T217A"))
                useRegular = false;
            else if(model.contains("SM-T217S"))
                useRegular = false;
            else if(model.contains("SM-T217T"))
                useRegular = false;
            else if(model.contains("GT-P5210"))
                useRegular = false;
            else if(model.contains("SM-T230NU"))
                useRegular = false;
        }
        else if("quanta".equalsIgnoreCase(manufacturer))
        {
            if(model.contains("QMV7B"))
                useRegular = false;
        }

        return useRegular;
    }
}
