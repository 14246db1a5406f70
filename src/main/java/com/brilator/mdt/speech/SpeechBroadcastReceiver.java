/*
 * Receives broadcasts with the speak action from SpeechConstants and hands their text to the
 * SpeechService given at construction. Other actions and blank or missing text are ignored. The
 * CLEAR_QUEUE and READ_SLOW extras default to false. Any exception while reading or speaking is
 * logged rather than rethrown.
 */
package com.brilator.mdt.speech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SpeechBroadcastReceiver extends BroadcastReceiver 
{	
	private SpeechService service;
	
	public SpeechBroadcastReceiver(SpeechService service)
	{
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if(SpeechConstants.BROADCAST_ACTION_SPEAK.equals(intent.getAction()))
		{
			try
			{
				String text = intent.getStringExtra(SpeechConstants.TEXT);
				// avoid speaking empty text
				if(text != null && !"".equals(text.trim()))
				{
					boolean cancelSpeech = intent.getBooleanExtra(SpeechConstants.CLEAR_QUEUE, false);
					boolean readSlow = intent.getBooleanExtra(SpeechConstants.READ_SLOW, false);
					service.speak(text, cancelSpeech, readSlow);
				}
			}
			catch(Exception ex)
			{
				Log.w("TTS", "failed to speak message",ex);
			}
		}
	}
}
