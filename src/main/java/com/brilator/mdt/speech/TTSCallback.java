/*
 * Lets a caller learn, within an expiry time, when its utterance id finished.
 */
package com.brilator.mdt.speech;

import java.util.Date;

public interface TTSCallback {

	public String getUtteranceId();

	public Date getExpiryTime();
	public void setExpiryTime(Date expiryTime);
	
	public void speechCompleted();
}
