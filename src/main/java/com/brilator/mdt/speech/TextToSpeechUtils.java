/*
 * Keeps one lazily built TextToSpeech engine tied to the current UI activity and lets callers
 * queue messages with an optional completion callback for each utterance id. getInstance returns
 * the single instance. speak calls init, which builds the audio manager and the engine from
 * UIManager's activity if either is missing. The engine later calls onInit, which attaches this
 * object as the utterance listener and speaks the message stored by setupInitParams. Completion
 * arrives through onDone or onUtteranceCompleted, where speechCompleted runs the callback stored
 * by addCallback if it has not expired, and destroy shuts the engine down so the next speak builds
 * a new one.
 */
package com.brilator.mdt.speech;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.brilator.mdt.R;
import com.brilator.mdt.ui.MainActivity;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class TextToSpeechUtils extends UtteranceProgressListener implements TextToSpeech.OnUtteranceCompletedListener, TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {

	private static final String TAG = "TextToSpeechUtils";
	private TextToSpeech tts;
	private boolean initialized = false;
	/**
	 * Maps an utterance id to the callback waiting for it; created by the first addCallback and
	 * pruned of expired entries on each later call.
	 */
	private Map<String, TTSCallback> callbackMap;
	/**
	 * Read only in onInit, so it must be set before the engine calls back.
	 */
	private String initMessage;
	private String initUtteranceId;
	private TTSCallback initCallback;
	private Context context;
	private boolean hasAudioFocus = false;
	private AudioManager audioManager;
	private AudioFocusRequest audioFocusRequest;
	
	private static TextToSpeechUtils instance = null;

	public boolean isInitialized() {
		return initialized;
	}

	private TextToSpeechUtils() {
	}

	public void setupInitParams(String initMessage, String utteranceId, TTSCallback initCallback) {
		this.initMessage = initMessage;
		this.initUtteranceId = utteranceId;
		this.initCallback = initCallback;
	}

	/**
	 * Focus changes are ignored here; hasAudioFocus is set only by speak.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		
	}

	@Override
	public void onInit(int status) {

		Log.d(TAG, "================================== onInit()");

		// The listener follows MainActivity.apiLevel, with the progress listener from 15 up and
		// the completed listener below it; both lead to speechCompleted.
		if (MainActivity.apiLevel >= 15) {

			tts.setOnUtteranceProgressListener(this);

		} else {

			tts.setOnUtteranceCompletedListener(this);
		}

		if (status == TextToSpeech.SUCCESS) {

			int result = tts.setLanguage(Locale.US);

			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {

				Log.e(TAG, "TTS: Failed to set language, result: " + result);

			}

			// A failure while speaking the initial message is swallowed; with no message set,
			// speak does nothing for null text.
			try {

				speak(initMessage, true, false, initUtteranceId, initCallback);

			} catch (Exception e) {
			}

		} else {

			ToastUtils.showLong(context, context.getString(R.string.tts_init_failed));
		}
	}

	public void destroy() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		initialized = false;
		
		if (audioManager != null) {
        	try {
        		audioManager.abandonAudioFocus(this);
        		// Releases both the listener-based request made in speak and, on Android O and
        		// later, the stored AudioFocusRequest.
        		if (audioFocusRequest != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        			audioManager.abandonAudioFocusRequest(audioFocusRequest);
        		}
        	} catch (Exception ex) {
        		Log.w(TAG, "error while trying to release audio focus", ex);
        	}
        	audioFocusRequest = null;
        	audioManager = null;
        }
	}

	public boolean init() {

		// Runs only when a piece is missing, so repeated speak calls reuse the engine; without an
		// activity nothing is built and the current flag is returned.
		if (audioManager == null || tts == null) {

			if (UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null) {
				context = UIManager.getInstance().getActivity();

				if (audioManager == null) {
					audioManager = (AudioManager) UIManager.getInstance().getActivity().getSystemService(Context.AUDIO_SERVICE);
				}

				if (tts == null) {
					tts = new TextToSpeech(UIManager.getInstance().getActivity(), this);
					// The flag turns true as soon as the engine is constructed, before onInit
					// reports whether it succeeded.
					initialized = true;
				}
			} else {
				Log.w(TAG, "failed to initialized TTS, UIManager.getInstance() : '" + UIManager.getInstance() + "', UIManager.getInstance().getActivity() : '" + (UIManager.getInstance() != null ? UIManager.getInstance().getActivity() : null) + "'");
				
			}
		}

		return initialized;
	}

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized TextToSpeechUtils getInstance() {
		if (instance == null)
			instance = new TextToSpeechUtils();
		return instance;
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		speechCompleted(utteranceId);
	}

	@Override
	public void onStart(String utteranceId) {

	}

	@Override
	public void onDone(String utteranceId) {
		speechCompleted(utteranceId);
	}

	@Override
	public void onError(String utteranceId) {

	}

	/**
	 * Synchronized with addCallback because both change the map. Ids such as X_part0 have no
	 * entry, so only the final chunk, which carries the bare id, fires the callback, and only if
	 * its expiry is unset or still ahead.
	 */
	private synchronized void speechCompleted(String utteranceId) {

		Log.d(TAG, "================================= speechCompleted()");

		if (callbackMap != null && callbackMap.containsKey(utteranceId)) {

			TTSCallback ttsCallback = callbackMap.remove(utteranceId);

			if (ttsCallback != null) {
				if (ttsCallback.getExpiryTime() == null || (ttsCallback.getExpiryTime() != null && ttsCallback.getExpiryTime().after(new Date()))) {
					ttsCallback.speechCompleted();
				}
			}
		}
	}
	
	/**
	 * The id is not consulted: the rate goes back to 1.0 whenever the engine exists.
	 */
	public void setSpeechSpeed(String utteranceId) {
		if (tts != null) {
			tts.setSpeechRate(1.0f);
		}
	}

	public boolean speak(String text, boolean flush, boolean slow, String utteranceId, TTSCallback callback) {

		// The return value reports only the init result, not whether the text was queued.
		boolean success = init();

		if (text != null) {

			try {

				if ("".equals(text.trim())) {
					return success;
				}

				// A null or blank id falls back to SPEAK_NORMAL, so such messages share one
				// callback slot.
				if (utteranceId == null || "".equals(utteranceId.trim())) {
					utteranceId = "SPEAK_NORMAL";
				}

				int queueMode = flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;

				// On the matching tablet, focus is requested only while it is not held, and audio
				// stays in in-call mode with speakerphone on until the loop has queued every
				// chunk.
				if (isTab3Lite()) {

					if (!hasAudioFocus) {
						Log.i(TAG, "No audio focus, trying to get audio focus ...");
						int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
						hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? true : false;

					}

					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(true);

				} 
				
				// From Android O, each call builds a new gain request and keeps the latest one for
				// destroy to release.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

					AudioFocusRequest.Builder afrBuilder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
					

			        AudioFocusRequest afr = afrBuilder.build();
			        audioManager.requestAudioFocus(afr);
			        audioFocusRequest = afr;
		        }

				HashMap<String, String> params = new HashMap<String, String>();

				// Slow speech sets rate 0.85, and normal speech leaves the rate as it is;
				// setSpeechSpeed sets it back to 1.0.
				if (slow) {
					
					tts.setSpeechRate(0.85f);

				} 
				
				// Only the last chunk or silence of one message carries this id.
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);


				String regex = "\\s*(?=<silence>)|(?<=</silence>)\\s*";

				// "Hi <silence>2s</silence> there" gives "Hi", "<silence>2s</silence>" and
				// "there", which are queued as ids X_part0, X_part1 and X.
				String[] txt = text.split(regex);

				for (int i = 0; i < txt.length; i++) {

					if (i > 0) {
						queueMode = TextToSpeech.QUEUE_ADD;
					}

					params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, (i == txt.length - 1) ? utteranceId : utteranceId + "_part" + i);

					if (txt[i].startsWith("<silence>")) {
						txt[i] = txt[i].replace("<silence>", "").replace("</silence>", "");

						try {
							// The order of the unit checks matters: "300ms" plays 300 ms and "2s"
							// plays 2000 ms; any other form is skipped.
							if (txt[i].endsWith("ms")) {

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
						// lets not play blank messages ...
						continue;
					} else {
						// Each spoken chunk registers the callback under the base id, and repeated
						// puts replace the same entry, so one message keeps one callback.
						tts.speak(txt[i], queueMode, params);
						
						//now lets add the callback thingy
						addCallback(utteranceId, callback);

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

		return success;
	}

	public synchronized void addCallback(String utteranceId, TTSCallback callback) {
		Log.d(TAG, "================================= addCallback()");

		if (callbackMap == null) {
			callbackMap = new HashMap<String, TTSCallback>();
		} else {

			// lets remove callbacks that have expired ...
			Date now = new Date();

			Iterator<Map.Entry<String, TTSCallback>> iterator = callbackMap.entrySet().iterator();

			while (iterator.hasNext()) {

				Map.Entry<String, TTSCallback> entry = iterator.next();

				// Entries past their expiry are dropped before the new one is added.
				if (entry.getValue() != null && entry.getValue().getExpiryTime().before(now)) {

					iterator.remove();
				}
			}
		}

		if (callback != null && utteranceId != null && !"".equals(utteranceId.trim())) {

			// Expiry is capped at two minutes from now: a callback due in ten minutes is cut to
			// two, one due in thirty seconds keeps its own time, and one with no expiry gets two
			// minutes.
			Date timedOutTime = new Date(System.currentTimeMillis() + (2 * 60 * 1000L)); // lets set the timeout for 2 minutes to be safe

			if (callback.getExpiryTime() == null || callback.getExpiryTime().after(timedOutTime)) {
				callback.setExpiryTime(timedOutTime);
			}

			// A second callback for the same id replaces the first.
			callbackMap.put(utteranceId, callback);
		}
	}

	public boolean isTab3Lite() {
		// Uses the same device test as SpeechService: Samsung with a model that starts with
		// SM-T110.
		return "Samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER) && android.os.Build.MODEL.toUpperCase(Locale.US).startsWith("SM-T110");
	}
}
