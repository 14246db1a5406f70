/*
 * UtteranceProgressListener that ignores start and error events and passes the id of each
 * completed utterance to SpeechService.setSpeechSpeed.
 */
package com.brilator.mdt.speech;

import android.speech.tts.UtteranceProgressListener;

class LocalUtteranceProgressListener extends UtteranceProgressListener 
{
	@Override
	public void onStart(String utteranceId) {}

	/**
	 * Failed utterances never reach setSpeechSpeed, since only onDone forwards.
	 */
	@Override
	public void onError(String utteranceId) {}

	@Override
	public void onDone(String utteranceId) 
	{
		SpeechService.setSpeechSpeed(utteranceId);
	}
		
}
