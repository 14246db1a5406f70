/*
 * Passes the id of each completed utterance to SpeechService.setSpeechSpeed through the older
 * TextToSpeech completion callback.
 */
package com.brilator.mdt.speech;

import android.speech.tts.TextToSpeech;

class LocalUtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener 
{
	@Override
    public void onUtteranceCompleted(String utteranceId) 
    {
		SpeechService.setSpeechSpeed(utteranceId);
    }
}
