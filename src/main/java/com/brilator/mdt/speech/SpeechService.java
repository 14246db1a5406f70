/*
 * Runs a started, unbound Android service that owns a shared TextToSpeech engine and speaks text
 * that reaches it through a local broadcast receiver. onCreate builds the engine and registers the
 * receiver for the SPEAK action. The engine then calls back onInit, which attaches an utterance
 * listener and sets US English. speak splits the text around <silence>...</silence> markers,
 * queues speech and pauses in order, and handles audio focus and, on one tablet model,
 * speakerphone routing. The engine and listeners sit in static fields so that the static stop and
 * setSpeechSpeed can reach them from outside the service instance.
 */
package com.brilator.mdt.speech;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.ui.MainActivity;
import com.brilator.mdt.util.ToastUtils;

import java.util.HashMap;
import java.util.Locale;

public class SpeechService extends Service implements TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {

	private static final String TAG = "SpeechService";
	/**
	 * Static so the static helpers can reach it; it holds the engine built by the most recent
	 * onCreate.
	 */
	private static TextToSpeech tts;
	Intent intent;
	/**
	 * Both listeners are created once and kept across service instances, and onInit reuses
	 * whichever one the API level selects.
	 */
	private static LocalUtteranceProgressListener utteranceProgressListener;
	private static LocalUtteranceCompletedListener utteranceCompletedListener;
	private SpeechBroadcastReceiver broadcastReceiver;
	/**
	 * Set by a granted request in speak and cleared by any focus loss in onAudioFocusChange, so
	 * the next speak asks for focus again.
	 */
	private boolean hasAudioFocus = false;
	private AudioManager audioManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The engine cannot be used until onInit reports success; this service is passed as its
		// init listener.
		tts = new TextToSpeech(SpeechService.this, this);
		
		intent = new Intent("com.brilator.mdt.speech.SpeechService.SPEAK");
		broadcastReceiver = new SpeechBroadcastReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.brilator.mdt.speech.SpeechService.SPEAK"));
        
	}
	
	@Override
    public int onStartCommand(Intent intent1, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach the service through the local broadcast
        // registered in onCreate.
        return null;
    }

    @Override
    public void onDestroy() {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    	
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (audioManager != null) {
        	try {
        		audioManager.abandonAudioFocus(this);
        	} catch (Exception ex) {
        		Log.w(TAG, "error while trying to release audio focus", ex);
        	}
        	audioManager = null;
        }
        
        super.onDestroy();
    }

	@Override
	public void onInit(int status) {
		// The listener type follows MainActivity.apiLevel: 15 and above get the progress listener,
		// older levels get the completed listener.
		if (MainActivity.apiLevel >= 15){
        	if (utteranceProgressListener == null) {
        		utteranceProgressListener = new LocalUtteranceProgressListener();
        	}
        	tts.setOnUtteranceProgressListener(utteranceProgressListener);
        
        } else {
        	if (utteranceCompletedListener == null) {
        		utteranceCompletedListener = new LocalUtteranceCompletedListener();
        	}
        	tts.setOnUtteranceCompletedListener(utteranceCompletedListener);
        }
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.US);
			// A language failure is only logged and no further action is taken.
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				// Language data is missing or the language is not supported.
				Log.e(TAG, "TTS: Failed to set language, result: " + result);
			}
		} else {
			ToastUtils.showLong(this, this.getString(R.string.tts_init_failed));
		}
	}

	public void speak(String text, boolean flush, boolean slow) {

		// Nothing is spoken while AppManager reports mute, and null or whitespace-only text is
		// ignored.
		if (!AppManager.isMute()) {

			if (text != null && !"".equals(text.trim())) {
				
				try {
					
					// Only the first chunk uses this mode; the loop switches later chunks to
					// QUEUE_ADD so they don't flush the chunks queued just before them.
					int queueMode = flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
					
					// On the matching tablet, audio goes to in-call mode with speakerphone on
					// while the chunks are queued, and is switched back after the loop.
					if (isTab3Lite()) {
						audioManager.setMode(AudioManager.MODE_IN_CALL);
	        			audioManager.setSpeakerphoneOn(true);

					}
	        		
		        	// A failed focus request is logged and speech goes ahead without focus.
		        	try {
		        		if (!hasAudioFocus) {
		        			Log.w(TAG, "No audio focus, trying to get audio focus ...");
		        			int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		        			hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? true : false;
		        			
		        			Log.i(TAG, "was audio focus granted? " + hasAudioFocus);
		        		}
		        		
		        	} catch (Exception ex) {
		        		Log.w(TAG, "error while trying to request audio focus, error '" + ex.getMessage() + "'", ex);
	        		}
		        	
	        		//Lets use the SPEAK_NORMAL parameter to pass in whether or not we want to slow down the speech.
		        	HashMap<String, String> params = new HashMap<String,String>();

			        // Slow speech uses rate 0.85 and utterance id SPEAK_SLOW; normal speech uses
			        // 1.0 and SPEAK_NORMAL, which setSpeechSpeed matches. Every chunk shares this
			        // one id.
			        if (slow) {
			        	tts.setSpeechRate(0.85f);
			        	params.put("utteranceId", "SPEAK_SLOW");
			        } else {
			        	tts.setSpeechRate(1.0f);
			        	params.put("utteranceId", "SPEAK_NORMAL");
			        }
			        
			        // Splits before each <silence> tag, taking the whitespace in front of it, and
			        // after each </silence>, taking the whitespace after it: "Hello
			        // <silence>500ms</silence> world" gives "Hello", "<silence>500ms</silence>"
			        // and "world".
			        String[] txt = text.split("\\s*(?=<silence>)|(?<=</silence>)\\s*");
			        
					for (int i = 0; i < txt.length; i++) {
						
						if (i > 0) {
							queueMode = TextToSpeech.QUEUE_ADD;
						}
						
						if (txt[i].startsWith("<silence>")) {
							txt[i] = txt[i].replace("<silence>", "").replace("</silence>", "");
							
							try {
								// The ms test must come first because "500ms" also ends in s;
								// "500ms" plays 500 ms and "2s" plays 2 × 1000 = 2000 ms. A value
								// with no unit plays nothing, and a number that fails to parse is
								// logged.
								if (txt[i].endsWith("ms")){
									
									txt[i] = txt[i].replace("ms", "").trim();
									
									tts.playSilence(Long.parseLong(txt[i]), queueMode, params);
									
								} else if (txt[i].endsWith("s")) {
									
									txt[i] = txt[i].replace("s", "").trim();
									tts.playSilence(Long.parseLong(txt[i]) * 1000, queueMode, params);
									
								}
								
							} catch (Exception ex) {
								Log.w(TAG, "error trying to play silence", ex);
							}
							
						} else if ("".equals(txt[i].trim())) {
							
							continue; //lets not play blank messages ...
							
						} else {
							
							tts.speak(txt[i], queueMode, params);
						}
					}

					if (isTab3Lite()) {
						audioManager.setMode(AudioManager.MODE_NORMAL);
	        			audioManager.setSpeakerphoneOn(false);

					}

				} catch (Exception ex) {
					Log.w(TAG, "An error occured while trying to play a TTS message", ex);
				}
			}
		}
	}

	public static void stop() {
		// Interrupts only when the engine exists and is speaking at that moment.
		if (tts != null && tts.isSpeaking()) {
			tts.stop();
		} 
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {

		// Any kind of loss, including a transient loss that allows ducking, clears the flag.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			hasAudioFocus = false;
		}
	}
	
	public boolean isTab3Lite() {
		// Matches the manufacturer Samsung in any letter case and a model that starts with SM-T110
		// once upper-cased with the US locale.
		return "Samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER) && android.os.Build.MODEL.toUpperCase(Locale.US).startsWith("SM-T110");
	}
	
	public static void setSpeechSpeed(String utteranceId) {
		// Resets the rate to 1.0 only for the SPEAK_NORMAL id and only when the engine exists.
		if ("SPEAK_NORMAL".equals(utteranceId) && tts != null) {
			tts.setSpeechRate(1.0f);
		}
	}
}
