/*
 * Shows a trip receipt, connects to a paired Bluetooth card reader through a shared static
 * IDTechOpenHelper, gathers the reader's swipe bytes and sends them with the fare total.
 * setSwipeData should be called before onCreateView, because displayReceipt reads swipeData only
 * when the view is built. The helper calls back into this fragment: onConnected turns reading on
 * and onReceivedData builds up _MSRData. The Send button then runs decrypt over that buffer,
 * checks the result and passes it to MsgManager on a new thread. Back navigation, a send, a failed
 * check and a send error each clear the buffer, so the next swipe starts fresh.
 */
package com.brilator.mdt.swipe;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.BackSeatData;
import com.brilator.mdt.app.SwipeData;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.BaseFragment;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.PaymentUtils;
import com.brilator.mdt.util.ToastUtils;
import com.idtech.bluetooth.IDTechOpenHelper;
import com.idtech.bluetooth.IDTechUtils;
import com.idtech.bluetooth.OnReceiveListener;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class BTSwipeFragment extends Fragment implements BaseFragment, OnReceiveListener {
	
	// Display Items
	private TextView tvHeading;
	private TextView txtFareR;
	private TextView txtTollsR;
	private TextView txtSurchargeR;
	private TextView txtTaxR;
	private TextView txtExtrasR;
	private TextView txtTipR;
	private TextView txtTotalR;
	
	private Button btnSend;
	private Button btnCommand;
	private TextView tvCardData = null;
	private TextView tvCardDataHex = null;
	private TextView tvBottom = null;
	/**
	 * Starts as an empty instance, so displayReceipt has something to read even if setSwipeData is
	 * never called.
	 */
	SwipeData swipeData = new SwipeData();
	
	Context context;
	/**
	 * The total as dollars and cents, appended to the outgoing message; it stays null until
	 * setSwipeData runs.
	 */
	String amount;
	
	public void setSwipeData(SwipeData swipeData)
	{
		// Splits on a literal dot. "25" yields one part, so ".00" is appended. "25.5" yields two
		// parts, and its cents part goes through normalizeCents.
		String[] total = swipeData.getTotal().split("\\.");
		String dollars = SwipeData.normalizeDollars(total[0], true);
		if (total.length > 1)
		{
			dollars += "." + SwipeData.normalizeCents(total[1]);
		}
		else
		{
			dollars += ".00";
		}
		this.swipeData = swipeData;
		amount = dollars;
	}
	
	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Raw bytes of the current swipe. onReceivedData fills it and the Send button reads it through
	 * decrypt.
	 */
	private byte[] _MSRData = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		context = getActivity();
		View ret = inflater.inflate(R.layout.swipe_fragment, container, false);
		txtFareR = (TextView) ret.findViewById(R.id.txtFareR);
		txtTollsR = (TextView) ret.findViewById(R.id.txtTollsR);
		txtSurchargeR = (TextView) ret.findViewById(R.id.txtSurchargeR);
		txtExtrasR = (TextView) ret.findViewById(R.id.txtExtrasR);
		txtTaxR = (TextView) ret.findViewById(R.id.txtTaxR);
		txtTipR = (TextView) ret.findViewById(R.id.txtTipR);
		txtTotalR = (TextView) ret.findViewById(R.id.txtTotalR);

		displayReceipt();
		
		btnSwipeCard = (Button) ret.findViewById(R.id.btnSwipeCard);
		btnSend = (Button) ret.findViewById(R.id.btnSend);
		btnCommand = (Button) ret.findViewById(R.id.btnCommand);

		tvCardData = (TextView) ret.findViewById(R.id.tvCardData);
		tvCardDataHex = (TextView) ret.findViewById(R.id.tvCardDataHex);
		tvBottom = (TextView) ret.findViewById(R.id.tvBottom);
		tvHeading = (TextView) ret.findViewById(R.id.tvHeading);
		tvHeading.setText("Swipe Data");

		// The helper is static, so it outlives this fragment. A connected helper is reused and any
		// other one is replaced. The listener is then pointed at this instance so callbacks update
		// the views that are now showing.
		if (mIDTechHelper == null || !mIDTechHelper.isAvailable()) {
			mIDTechHelper = new IDTechOpenHelper(context);
		}
		mIDTechHelper.setOnReceiveListener ( BTSwipeFragment.this );

		if ( mIDTechHelper.isAvailable() ) {
			btnSwipeCard.setBackgroundResource(R.drawable.btn_green);
			tvBottom.setText("CONNECTED");
		} else {
			btnSwipeCard.setText("Connect");
			tvBottom.setText("DISCONNECTED");
		}

		btnSwipeCard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				_MSRData = null;
				_MSRData = null;
				tvCardData.setText("");
                tvCardDataHex.setText("");

				// Connects only when not already linked. It tries one paired-device name fragment,
				// then the other. The outcome arrives later through onConnected or
				// onConnectedError.
				if ( false == mIDTechHelper.isAvailable() ) {
					BluetoothDevice dev = getDevByName("ID_TECH BT MSR");
					if ( dev == null ) {
						dev = getDevByName("BT MAG");
					}
					if ( dev != null ) {
						mIDTechHelper.connect( dev );
					}
					else {
						ToastUtils.show(context, "Bluetooth swipe not found!");
					}					
				}
				
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				try
				{
					// With all=true the result is the header as hex, then the track text, then the
					// trailing bytes as hex. A frame whose first byte is 0x02 and last byte is
					// 0x03 therefore gives a string starting "02" and ending "03". A null buffer
					// gives "", and decrypt's length-mismatch message starts with a letter, so
					// both fail this check.
					String track = decrypt(_MSRData, true);
					if (!(track.startsWith("02") && track.endsWith("03") && track.length() > 100))
		     		{
						_MSRData = null;
						tvCardData.setText("Invalid Data. Please try again");
		                tvCardDataHex.setText("");
		     		}
					else
		     		{
						// Message layout: the prefix, the decoded track string, a separator, then
						// the normalized amount.
						String content = "UNIMAG" + track + "?*" + amount;
						if (BackSeatData.getZip() != null && !"".equals(BackSeatData.getZip().trim()))
						{
							try 
							{
								// The zip is added only when it is non-blank. If encryption
								// throws, the exception is swallowed and the message goes without
								// the zip.
								content += "$"+PaymentUtils.toHex(PaymentUtils.encrypt(BackSeatData.getZip().trim()));
							} 
							catch (Exception e) {}
						}
						final String is = content;
						// The send runs off the UI thread. The message goes out first, then the
						// app-wide swipeData is set, then the main screen is shown. The buffer is
						// cleared right after the thread starts, without waiting for it.
						new Thread(new Runnable()
						{
							public void run()
							{
								MsgManager.sendMessage(is, false);
								AppManager.swipeData = swipeData;
								UIManager.getInstance(getActivity()).showMainScreen();
							}
						}).start();

		     			_MSRData = null;
		     		}
				}
				catch (Exception ex)
				{
		     		// Reached when decrypt throws, for example on a buffer shorter than the
		     		// 10-byte header or track lengths that run past its end.
		     		_MSRData = null;
					tvCardData.setText("Error Sending Data. Please try again: " + ex.getMessage());
	                tvCardDataHex.setText("");
				}
			}
		});

		btnCommand.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});
				
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads a 10-byte header: the total length at bytes 1–2, the track-1 length at byte 5 and the
	 * track-2 length at byte 6. It checks the frame size, tries to record the card's first and
	 * last four digits, and returns either the raw track text or, when all is set, a hex-and-text
	 * rendering of the whole frame.
	 */
	private String decrypt(byte[] MSRData, boolean all)
	{
		if (MSRData == null) return "";
		
        byte[] readData;
        StringBuffer str = new StringBuffer();
        readData = MSRData;
	
        // hex-encode the 10-byte header
        for (int i = 0; i < 10; i++) {
        	String hexS = Integer.toHexString(0xFF & readData[i]);
        	if (hexS.length() == 1) {
        		hexS = "0" + hexS;
        	}
        	str.append(hexS);
        }
        
        // total length is stored little-endian in bytes 1..2
        int tk1 = Integer.parseInt(str.substring(4,6) + str.substring(2,4),16);

        String track1Len = str.substring(10,12);
        String track2Len = str.substring(12,14);
        int T1len = Integer.parseInt(track1Len,16);
        int T2len = Integer.parseInt(track2Len,16);
        // The frame must be exactly the stored length plus 6. For a stored 308 that means 314
        // bytes; anything else returns a message instead of data.
        if ( readData.length != (tk1+6) ) {
            return "Data Not Read Properly. (" + readData.length + "/" + (tk1+6) + ")" + str;
        }
        try
        {
        	byte[] _T1Data = new byte[T1len];
            System.arraycopy(readData, 10, _T1Data, 0, T1len);
            String track = new String(_T1Data);
            if (track.startsWith("%"))
            {
            	// Skips the leading '%' and the character after it, then takes the text up to '^'.
            	// For "%B1234567890123456^..." that gives "1234567890123456", so first4 is "1234"
            	// and last4 is "3456". A non-digit or a missing '^' throws, the warning below is
            	// logged, and swipeData keeps its earlier values.
            	track = track.substring(2, track.indexOf("^"));
            	String first4 = track.substring(0,4);
            	String last4 = track.substring(track.length()-4);
            	// Try to parse the numbers, failsafe
            	Integer.parseInt(first4);
            	Integer.parseInt(last4);
            	swipeData.setFirstFour(first4);
            	swipeData.setLastFour(last4);
            }
        }
        catch (Exception ex)
        {
        	Log.w("CreditCard", "failed to read first and last four");
        }
        byte[] _MyData = new byte[T1len + T2len];
        // Track 1 and track 2 are read as one contiguous run that starts right after the header.
        System.arraycopy(readData, 10, _MyData, 0, T1len + T2len);
        String myData = new String(_MyData);

		if (all)
		{
			str.append(myData);
		    // Any bytes after both tracks are hex-encoded, so the frame's final marker byte ends
		    // up as the last two characters.
		    for (int i = 10+T1len+T2len; i < readData.length; i++) {
		    	String hexS = Integer.toHexString(0xFF & readData[i]);
		    	if (hexS.length() == 1) {
		    		hexS = "0" + hexS;
		    	}
		    	str.append(hexS);
		    }
	        return str.toString();			
		}

        return myData;
	}

	private void displayReceipt() {
		txtFareR.setText(swipeData.receiptFormat(swipeData.getFare()));
		txtTollsR.setText(swipeData.receiptFormat(swipeData.getTolls()));
		txtSurchargeR.setText(swipeData.receiptFormat(swipeData.getSurcharge()));
		txtExtrasR.setText(swipeData.receiptFormat(swipeData.getExtras()));
		txtTaxR.setText(swipeData.receiptFormat(swipeData.getTax()));
		txtTipR.setText(swipeData.receiptFormat(swipeData.getTip()));
		txtTotalR.setText(swipeData.receiptFormat(swipeData.getTotal()));
	}
	
	@Override
	public boolean isBackAllowed() {
		// Lifts the toast suspension set when reading was enabled, and drops any partial swipe
		// before leaving.
		ToastUtils.setSuspended(false);
		_MSRData = null;
		return true;
	}

	/* 
	 IDTechOpenHelper 	
	*/
	static IDTechOpenHelper mIDTechHelper = null;	

	private Button btnSwipeCard;

	@Override
	public void onConnecting() {
		
		ToastUtils.show(context, "Connecting... please wait!");
	}

	@Override
	public void onConnectedError( int initType, String iniResult ) {
		
		// A busy-device error shows no toast; any other error is shown with the reader's message.
		if ( iniResult.contains("Device or resource busy") ) {
			;
		}
		else {
			ToastUtils.show(context, "Connect error. Retry after power on device.\n[" +iniResult+"]");
		}
	}

	@Override
	public void onConnected() {
		
		btnSwipeCard.setText("Swipe Card");
		btnSwipeCard.setBackgroundResource(R.drawable.btn_green);
		tvBottom.setText("CONNECTED");
		
		ToastUtils.show(context, "Connect Success");

		tvCardData.setText("Enable Reading");
		// Card reading is switched on as soon as the link is up.
		mIDTechHelper.setMSRReading ( 49 );
	}

	@Override
	public void onDisconnected() {
		/*
		 * 	- disconnected
		 * 	- disconnected for allowing other APP to connect
		 */
		btnSwipeCard.setText("Connect");
		tvBottom.setText("DISCONNECTED");
		
		// After a disconnect a new helper replaces the old one, so the next Connect tap starts
		// from a fresh object, and the listener is set again.
		mIDTechHelper = new IDTechOpenHelper(context);
		mIDTechHelper.setOnReceiveListener( BTSwipeFragment.this );

		btnSwipeCard.setBackgroundResource(R.drawable.btn_yellow);
		
		ToastUtils.show(context, "BlueTooth device is disconnected");
	}
	
	@Override
	public void onReceivedData( int dataType, byte[] readDatas ) {
	
		byte[] reviewDatas = readDatas;
		
		switch (dataType) {
			default:
				// A chunk is appended only when at least 20 bytes are already buffered and the
				// chunk does not begin with 0x02. For example, a 20-byte buffer plus a 40-byte
				// chunk starting 0x3B becomes 60 bytes. Otherwise the chunk starts a new buffer.
				if ( null != _MSRData && _MSRData.length >= 20 && reviewDatas[0] != 0x02 ) {

					byte[] c = new byte[_MSRData.length + reviewDatas.length];
					System.arraycopy(_MSRData, 0, c, 0, _MSRData.length);
					System.arraycopy(reviewDatas, 0, c, _MSRData.length, reviewDatas.length);
					_MSRData = c;
				} else {
					_MSRData = reviewDatas;
				}
				
				// Shows the whole buffer so far, both as text and as hex.
				String Result = new String(_MSRData, 0, _MSRData.length);
				tvCardData.setText(Result);
                tvCardDataHex.setText(IDTechUtils.byteToHexString(_MSRData));
							
				break;
			}		
	}

	@Override
	public void onReceivedFailed(int nErrorCode) {
		
		/*
		 * 	- 4 : disable reading
		 * 	- 5 : enable reading
		 */
		ToastUtils.setSuspended(false);
		switch (nErrorCode) {
			case 4:
				tvCardData.setText("Failed to disable Reading");
				break;
			case 5:
				tvCardData.setText("Failed to enable Reading");
				break;
		}
		ToastUtils.show(context, "Operation failed");
	}

	@Override
	public void onReceivedSuccess(int index) {

		ToastUtils.setSuspended(false);
		switch (index) {
		case 4:
			tvCardData.setText("Disable Reading");
			ToastUtils.show(context, "Disabled Reading");
			try
			{
				// Pauses the thread that delivered the callback for one second after reading is
				// disabled.
				Thread.sleep(1000);
			}
			catch (Exception ex) {}
			break;
		case 5:
			tvCardData.setText("Enable Reading");
			ToastUtils.show(context, "Enabled");
			// Toasts stay suspended while reading is on. isBackAllowed, onReceivedFailed and this
			// method's entry each lift the suspension.
			ToastUtils.setSuspended(true);
			break;
		}
	}

	/**
	 * Return Device from Paired Devices by Name
	 */
	public synchronized BluetoothDevice getDevByName(String btName) {
		
		BluetoothDevice dev = null;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if ( mBluetoothAdapter != null ) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext();) {
					dev = iterator.next();
					if ( dev != null ) {
						// Case-insensitive substring match. The first bonded device in set
						// iteration order whose name contains btName is returned. The result is
						// null if there is no adapter or no match.
						if ( dev.getName() != null && 
								dev.getName().toLowerCase(Locale.US).indexOf(btName.toLowerCase(Locale.US)) != -1 ) {
							return dev;
						}					
					}
				}
			}
		}
		dev = null;
		return dev;
	}
}
