/*
 * Dialog that runs a spoken bidding exchange. It speaks a prompt through TextToSpeechUtils, and
 * when speech completes the callback starts SpeechRecognizer. Depending on state, the results are
 * either parsed as a zone number or treated as a yes/no answer. A confirmed zone is sent through
 * MsgManager and the outcome is announced. App sound is muted while the dialog shows and restored
 * on dismiss or cancel unless it was already muted. Re-prompts stop the dialog once listening has
 * started more than five times.
 */
package com.brilator.mdt.speech;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BidSpeechRecognitionDialog extends Dialog implements View.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, RecognitionListener 
{
	private static final String TAG = "BidSpeechRecDialog";
	
	private static final int STATE_GET_BID_ZONE = 1;
	private static final int STATE_CONFIRM_BID_ZONE = 2;
	
	/**
	 * Chooses which handler onResults uses; it moves to confirm after a zone is accepted and back
	 * after any yes or no.
	 */
	private int state = STATE_GET_BID_ZONE;
	
	private ProgressBar progressBar;
	private SpeechRecognizer speechRecognizer;
	private Intent recognizerIntent;
	/**
	 * The initial prompt; a "no" answer speaks it again when it is not blank.
	 */
	private String message = null;
	private TextView txtMessage = null;
	/**
	 * Latest accepted zone candidate, or null when none was accepted.
	 */
	private String recognizedZoneNumber = null;
	private Button btnTryAgain = null;
	private ImageView imgSpeakingPerson = null;
	/**
	 * Mute state captured in onShow, so dismissal does not unmute a device that was muted before.
	 */
	private boolean wasMute = false;
	
	/**
	 * Counts how many times startRecognition has run; once it exceeds 5, re-prompts that allow
	 * stopping dismiss the dialog.
	 */
	private int counter = 0;
	
	public BidSpeechRecognitionDialog(Context context, String txtMessage) 
	{
		super(context);
		
		message = txtMessage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		View view = this.getLayoutInflater().inflate(R.layout.dlg_speech_recognition, null, false);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.setContentView(view, params);
		if(message != null)
		{
			txtMessage = (TextView) view.findViewById(R.id.txt_speech_msg);
			if(txtMessage != null)
			{
				txtMessage.setText(message);
			}
		}
		progressBar = (ProgressBar) view.findViewById(R.id.speechProgressBar);
		
		Button btn = (Button)view.findViewById(R.id.btnCancel);
		btn.setOnClickListener(this);
		
		btnTryAgain = (Button)view.findViewById(R.id.btnTryAgain);
		if(btnTryAgain != null)
		{
			btnTryAgain.setOnClickListener(this);
		}
		
		imgSpeakingPerson = (ImageView) view.findViewById(R.id.imgSpearkingPerson);
		this.setIconVisibility(false);
		
		this.setOnShowListener(this);
		this.setOnCancelListener(this);
		this.setOnDismissListener(this);
		
		// The first prompt passes false, so the counter limit can never close the dialog before it
		// has listened once.
		playMessageAndStartRecognition(message != null ? message : getContext().getString(R.string.sp_say_zone_number),false);
	}
	private void setIconVisibility(boolean shouldShow)
	{
		if(imgSpeakingPerson != null)
		{
			if(shouldShow)
			{
				imgSpeakingPerson.setVisibility(View.VISIBLE);
			}
			else
			{
				imgSpeakingPerson.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Posts the work to the activity's UI thread, since SpeechRecognizer must be used from the
	 * main thread. Does nothing if the dialog is no longer showing, so a late speech callback
	 * cannot start listening. The recognizer and intent are created once and reused.
	 */
	private void startRecognition()
	{
		if(this.isShowing() && UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null)
		{
			UIManager.getInstance().getActivity().runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(speechRecognizer == null)
					{
						speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
						speechRecognizer.setRecognitionListener(BidSpeechRecognitionDialog.this);
					}
					if(recognizerIntent == null)
					{
						recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
						// Up to five alternatives come back, and the result handlers try them in
						// order.
						recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
					}
					if(speechRecognizer != null && recognizerIntent != null)
					{
						setIconVisibility(true);
						speechRecognizer.startListening(recognizerIntent);
					}
					counter++;
				}
			});
		}
	}
	private void stopRecognition() 
	{
		setIconVisibility(false);
		if(speechRecognizer != null)
		{
			speechRecognizer.cancel();
			speechRecognizer.stopListening();
		}
	}
	/**
	 * Teardown happens here and again in onDismiss and onCancel; the null checks make the later
	 * runs do nothing further.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
		stopRecognition();
		if(speechRecognizer != null)
		{
			speechRecognizer.destroy();
		}
		
		speechRecognizer = null;
		Log.d(TAG, "speech recognizer destroyed");
	}
	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		stopRecognition();
		if(speechRecognizer != null)
		{
			speechRecognizer.destroy();
		}
		speechRecognizer = null;
		if(!wasMute)
		{
			AppManager.setMute(false);
		}
	}
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		stopRecognition();
		if(speechRecognizer != null)
		{
			speechRecognizer.destroy();
		}
		speechRecognizer = null;
		if(!wasMute)
		{
			AppManager.setMute(false);
		}
	}
	@Override
	public void onClick(View v) 
	{
		if(v != null)
		{
			switch(v.getId())
			{
				case R.id.btnCancel:
				{
					this.dismiss();
					break;
				}
				case R.id.btnTryAgain:
				{
					// Listens again without a spoken prompt; the button stays hidden until
					// onEndOfSpeech shows it again.
					startRecognition();
					btnTryAgain.setVisibility(View.GONE);
					break;
				}
					
				default:
					break;
			}
		}			
		
	}
	@Override
	public void onResults(Bundle results) 
	{
		setIconVisibility(false);
		if(isShowing())
		{
			ArrayList<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			switch(state)
			{
				case STATE_GET_BID_ZONE:
				{
					processBidZoneInput(resultList);
					break;
				}
				case STATE_CONFIRM_BID_ZONE:
				{
					confirmBidZone(resultList);
					break;
				}
			}
		}
	}

	/**
	 * Walks the alternatives in order; one starting with "cancel" (case-sensitive and untrimmed
	 * here) dismisses the dialog. Otherwise the first conversion that has a zone name and parses
	 * as an integer is kept, and a failing alternative resets the candidate to null before the
	 * next is tried. A null or empty list leaves the dialog idle with no new prompt.
	 */
	private void processBidZoneInput(ArrayList<String> resultList) 
	{
		if(resultList != null && resultList.size() > 0)
		{
			// try to get the zone number from the list of results
			boolean wasCancelled = false;
			for(String result : resultList)
			{
				Log.i(TAG,"result : "+result);
				if(result.startsWith("cancel"))
				{
					wasCancelled = true;
					break;
				}
				recognizedZoneNumber = AppUtils.convertStringToNumberForBid(result);
				if(recognizedZoneNumber != null && !"".equals(recognizedZoneNumber.trim()))
				{
					if(AppUtils.getZoneName(recognizedZoneNumber.trim()) != null)
					{
						try
						{
							// Used only as a check that the value is an integer; the parsed value
							// is discarded.
							Integer.valueOf(recognizedZoneNumber);
							break;
						}
						catch(Exception ex)
						{
							recognizedZoneNumber = null;							
						}
					}
					else
					{
						recognizedZoneNumber = null;
					}
				}
			}
			
			if(wasCancelled)
			{
				dismiss();
				return;
			}
			
			// prompt the user for confirmation
			if(recognizedZoneNumber == null || "".equals(recognizedZoneNumber))
			{
				String msg = this.getContext().getString(R.string.sp_did_not_understand);
				if(txtMessage != null)
					txtMessage.setText(msg);
				playMessageAndStartRecognition(msg,true);
			}
			else
			{
				// State changes before speaking, so the next results go to confirmBidZone.
				state = STATE_CONFIRM_BID_ZONE;
				if(txtMessage != null)
				{
					txtMessage.setText("Bidding '"+recognizedZoneNumber+"' yes or no?");
				}
				// Spaced digits make speech read each digit; for example, "12" is read as "1 2 ".
				playMessageAndStartRecognition("Bidding "+digitByDigit(recognizedZoneNumber)+" yes or no?",false);
			}
		}
	}
	/**
	 * Trims and lowercases each alternative; the first one that matches an affirmative, negative
	 * or cancel prefix decides. If none matches, nothing happens and the state stays at confirm.
	 * Affirmatives are tested first.
	 */
	private void confirmBidZone(ArrayList<String> resultList) 
	{
		if(resultList != null && resultList.size() > 0)
		{
			for(String result : resultList)
			{
				result = result.trim().toLowerCase(Locale.US);
				if(result.startsWith("yes") || result.startsWith("yeah") || result.startsWith("yep") || result.startsWith("yup") || result.startsWith("ok") || result.startsWith("okay"))
				{
					state = STATE_GET_BID_ZONE;
					if(recognizedZoneNumber == null || "".equals(recognizedZoneNumber.trim()))
					{
						String msg = this.getContext().getString(R.string.sp_say_zone_number);
						if(txtMessage != null)
							txtMessage.setText(msg);
						playMessageAndStartRecognition(msg,true);
					}
					else
					{
						// Sound is restored before the outcome is announced, unless it was muted
						// before the dialog showed.
						if(!wasMute)
						{
							AppManager.setMute(false);
						}
						// The message is "5000" followed by the zone digits; for example, zone 12
						// gives "500012".
						boolean result2 = MsgManager.sendMessage("5000"+recognizedZoneNumber, false);
						if(result2)
							AppManager.showAndSpeakMessage("Bid sent");
						else
							AppManager.showAndSpeakMessage("Bid failed");
						this.dismiss();
					}
					break;
				}
				else if(result.startsWith("no") || result.startsWith("nope") || result.startsWith("not") || result.startsWith("don't") || result.startsWith("do not"))
				{
					// Goes back to asking for a zone, using the original message when it is not
					// blank and the default prompt otherwise.
					state = STATE_GET_BID_ZONE;
					if(txtMessage != null && message != null && !"".equals(message.trim()))
					{
						txtMessage.setText(message);
						playMessageAndStartRecognition(message,true);
					}
					else
					{
						String msg = this.getContext().getString(R.string.sp_say_zone_number);
						if(txtMessage != null)
							txtMessage.setText(msg);
						playMessageAndStartRecognition(msg,true);
					}
					break;
				}
				else if(result.startsWith("cancel"))
				{
					this.dismiss();
					break;
				}
			}
		}
	}
	/**
	 * Recognition starts only from MyTTSCallback.speechCompleted, after the message has been
	 * spoken. When TTS is not yet initialized, the message and callback are stored as init
	 * parameters and spoken by init. A blank message speaks nothing, so listening does not resume.
	 */
	private void playMessageAndStartRecognition(String message, boolean canStopRecognition) 
	{
		if(counter > 5 && canStopRecognition)
		{
			this.dismiss();			
		}
		else
		{
			if(message != null && !"".equals(message.trim()))
			{
				TTSCallback callback = new MyTTSCallback("BID_SPEECH_REC");
				if(!TextToSpeechUtils.getInstance().isInitialized())
				{
					TextToSpeechUtils.getInstance().setupInitParams(message,callback.getUtteranceId(),callback);
					TextToSpeechUtils.getInstance().init();
				}
				else
				{
					TextToSpeechUtils.getInstance().speak(message, true, false,callback.getUtteranceId(),callback);
				}
			}
		}
	}
	
	/**
	 * Returns an empty string for null or blank input, and a trailing space otherwise.
	 */
	private String digitByDigit(String zoneNumber) 
	{
		StringBuilder sb = new StringBuilder();
		if(zoneNumber != null && !"".equals(zoneNumber.trim()))
		{
			for(int i = 0; i < zoneNumber.length(); i++)
			{
				sb.append(zoneNumber.charAt(i));
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * Only the no-match and speech-timeout errors re-prompt; network, busy and other errors are
	 * only logged and leave the dialog waiting.
	 */
	@Override
	public void onError(int error) 
	{
		if(isShowing())
		{
			setIconVisibility(false);
			String errorMessage = "";
			switch(error)
			{
				case SpeechRecognizer.ERROR_NETWORK:
				{
					Log.e(TAG, "error network");
					break;
				}
				case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				{
					Log.e(TAG, "error netword timeout");
					break;
				}
				case SpeechRecognizer.ERROR_NO_MATCH:
				{
					errorMessage = this.getContext().getString(R.string.sp_did_not_get_that);
					break;
				}
				case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				{
					Log.e(TAG, "error recognizer busy");
					break;
				}
				case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				{
					errorMessage = this.getContext().getString(R.string.sp_did_not_hear);
					break;
				}
				default:
				{
					Log.e(TAG, "error not handled, error code: " + error);
					break;
				}
			}
			
			if(errorMessage != null && !"".equals(errorMessage.trim()))
			{
				playMessageAndStartRecognition(errorMessage,true);
			}
		}
	}

	@Override
	public void onRmsChanged(float rmsdB) 
	{
		if(progressBar != null)
			progressBar.setProgress((int)rmsdB);
	}

	@Override
	public void onReadyForSpeech(Bundle params) {}

	@Override
	public void onBeginningOfSpeech() {}

	@Override
	public void onBufferReceived(byte[] buffer) {}

	@Override
	public void onEndOfSpeech() 
	{
		setIconVisibility(false);
		// the try-again button is not offered while the bid is being confirmed
		if(btnTryAgain != null && state != STATE_CONFIRM_BID_ZONE)
		{
			btnTryAgain.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPartialResults(Bundle partialResults) {}

	@Override
	public void onEvent(int eventType, Bundle params) {}
	
	/**
	 * Records the prior mute state before muting, so onDismiss and onCancel can restore it.
	 */
	@Override
	public void onShow(DialogInterface dialog) 
	{
		wasMute = AppManager.isMute();
		if(!wasMute)
		{
			AppManager.setMute(true);
		}
	}
	
	/**
	 * Fixed utterance id; it expires 60 seconds after creation unless setExpiryTime replaces it.
	 * Its completion is what restarts listening.
	 */
	class MyTTSCallback implements TTSCallback
	{
		private String utteranceId;
		private Date expiryTime = new Date(System.currentTimeMillis() + 60000L);
		
		public MyTTSCallback(String utteranceId) 
		{
			this.utteranceId = utteranceId;
		}
		@Override
		public String getUtteranceId() {
			return this.utteranceId;
		}
		@Override
		public void speechCompleted() 
		{
			// start speech recognition
			BidSpeechRecognitionDialog.this.startRecognition();
		}
		@Override
		public void setExpiryTime(Date expirationTime) 
		{
			this.expiryTime = expirationTime;
		}
		@Override
		public Date getExpiryTime() 
		{
			return this.expiryTime;
		}
		
	}
}
