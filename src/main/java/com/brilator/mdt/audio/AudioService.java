package com.brilator.mdt.audio;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * Plays the raw sound resource given in the "AUDIO_FILE" extra, over and over when "LOOPING" is
 * set, until the service is stopped. A new start replaces the sound that is playing.
 */
public class AudioService extends Service {

    private static final String TAG = "AudioService";

    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopPlayer();
        if (intent != null) {
            player = MediaPlayer.create(this, intent.getIntExtra("AUDIO_FILE", 0));
            if (player != null) {
                player.setLooping(intent.getBooleanExtra("LOOPING", false));
                player.start();
            } else {
                Log.w(TAG, "cannot play audio resource '" + intent.getIntExtra("AUDIO_FILE", 0) + "'");
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    private void stopPlayer() {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            } catch (Exception e) {
                Log.w(TAG, "failed to stop audio", e);
            }
            player = null;
        }
    }
}
