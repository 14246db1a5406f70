/*
 * Shared string keys for speech: the broadcast action SpeechBroadcastReceiver matches, the intent
 * extra names it reads, and other identifiers.
 */
package com.brilator.mdt.speech;

public interface SpeechConstants 
{
	String BROADCAST_ACTION_SPEAK = "com.brilator.mdt.speech.SpeechService.SPEAK";
	
	String TEXT = "TEXT";
	String CLEAR_QUEUE = "CLEAR_QUEUE";
	String READ_SLOW = "READ_SLOW";
	String SPEAK_NORMAL = "SPEAK_NORMAL";
	String SPEAK_SLOW = "SPEAK_SLOW";
	String UTTERANCE_ID_SPEECH_RECOGNITION = "SPEECH_RECOGNITION";
}
