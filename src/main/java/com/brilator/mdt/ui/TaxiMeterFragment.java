/*
 * Shows and controls the cab's taxi meter. The fragment reads and writes the meter state held in
 * the static TaxiMeterService.data, such as rate type, extras and wait time, and sends start,
 * stop, pause and resume commands as METER_ACTION broadcasts carrying a command extra. The service
 * answers with METER_UPDATE_ACTION local broadcasts, which reach onReceive through the receiver
 * that is registered in onResume and unregistered in onPause. Each of these paths ends in
 * refreshView, which rebuilds button visibility and amounts from the shared data. Closing with a
 * finished, non-zero fare offers to print a customer receipt before leaving.
 */
package com.brilator.mdt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.app.SwipeData;
import com.brilator.mdt.databeans.PaymentBean;
import com.brilator.mdt.gps.meter.TaxiMeterBroadcastListener;
import com.brilator.mdt.gps.meter.TaxiMeterBroadcastReceiver;
import com.brilator.mdt.gps.meter.TaxiMeterService;
import com.brilator.mdt.gps.meter.beans.MeterConfig;
import com.brilator.mdt.ui.helper.GenericOnShowListener;
import com.brilator.mdt.ui.helper.RepeatClickListener;
import com.brilator.mdt.ui.helper.TaxiMeterRateListAdapter;
import com.brilator.mdt.util.PrintUtils;

/**
 * This class is responsible for displaying the Taxi Meter dialog used for 
 * controlling the cab's meter.
 * 
 */
public class TaxiMeterFragment extends Fragment 
		implements BaseFragment, View.OnClickListener, AdapterView.OnItemSelectedListener,
			TaxiMeterBroadcastListener, CompoundButton.OnCheckedChangeListener {

    //=================================================================================
    // PRIVATE VARIABLES
    //=================================================================================
    private static final String TAG = "TaxiMeterDialog";

    /**
     * Built lazily the first time setupRateTypes runs and reused on later resumes, so the rate
     * list is read from MeterConfig only once per fragment instance.
     */
    private TaxiMeterRateListAdapter adapter;
	/**
	 * Created in onCreateView and forwards meter update broadcasts to onReceive; it is only
	 * registered between onResume and onPause.
	 */
	private TaxiMeterBroadcastReceiver broadcastReceiver;
    private Button btnClose;
    private Button btnStop;
    private Button btnStart;
    private Button btnResume;
    private Button btnPause;
    private Button btnReset;
	private ImageButton btnPlus;
	private ImageButton btnMinus;
	private Spinner spinRateType;
	private TextView txtDistance;
	private TextView txtFare;
	private TextView txtSubTotal;
	private TextView txtTaxes;
	private TextView txtTotal;
	private TextView txtDistAmount;
	private TextView txtTimeAmount;
	private TextView txtExtras;
	private ToggleButton tglWaitTime;
	
	//=================================================================================
    // PUBLIC METHODS
    //=================================================================================
	//---------------------------------------------------------------------------------
    /** Inflates the meter view and wires up its controls. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.taxi_meter_fragment, null, false);
        this.btnClose = (Button)view.findViewById(R.id.btnClose);
        this.btnClose.setOnClickListener(this);
        this.btnReset = (Button)view.findViewById(R.id.btnReset);
        this.btnReset.setOnClickListener(this);
        // Reset is hidden while the meter runs so a live fare cannot be wiped; refreshView later
        // sets all button visibilities again.
        if (TaxiMeterService.isMeterRunning()) {
        	this.btnReset.setVisibility(View.GONE);
        }
        this.btnStart = (Button)view.findViewById(R.id.btnStart);
        this.btnStart.setOnClickListener(this);
        this.btnStop = (Button)view.findViewById(R.id.btnStop);
        this.btnStop.setOnClickListener(this);
        this.btnPause = (Button)view.findViewById(R.id.btnPause);
        this.btnPause.setOnClickListener(this);
        this.btnPlus = (ImageButton)view.findViewById(R.id.btnPlus);
        this.btnPlus.setOnClickListener(this);
        // Besides the plain click, the touch listener gets the long-press timeout, a 100 value and
        // two callbacks, one adding 1 and one adding 5 to the extras.
        this.btnPlus.setOnTouchListener(new RepeatClickListener(
        		ViewConfiguration.getLongPressTimeout(), 100,
        		new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						updateExtras(1);
					} }, 
        		new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						updateExtras(5);
					} }));
        this.txtExtras = (TextView)view.findViewById(R.id.txtExtras);
        // updateExtras parses this text back into a number, so the field must keep the
        // "$<integer>" format.
        this.txtExtras.setText("$0");
        this.btnMinus = (ImageButton)view.findViewById(R.id.btnMinus);
        this.btnMinus.setOnClickListener(this);
        // Mirror of the plus button: the callbacks subtract 1 and 5, and updateExtras keeps the
        // result from going below zero.
        this.btnMinus.setOnTouchListener(new RepeatClickListener(
        		ViewConfiguration.getLongPressTimeout(), 100,
        		new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						updateExtras(-1);
					} },
        		new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						updateExtras(-5);
					} }));
        this.btnResume = (Button)view.findViewById(R.id.btnResume);
        this.btnResume.setOnClickListener(this);
        this.spinRateType = (Spinner)view.findViewById(R.id.spin_rate_type);
        this.txtDistance = (TextView)view.findViewById(R.id.txt_distance);
        this.txtFare = (TextView)view.findViewById(R.id.txt_fare);
        this.txtSubTotal = (TextView)view.findViewById(R.id.txt_sub_total);
        this.txtTaxes = (TextView)view.findViewById(R.id.txt_taxes);
        this.txtTotal = (TextView)view.findViewById(R.id.txt_total);
        this.txtDistAmount = (TextView)view.findViewById(R.id.txt_dist_amount);
        this.txtTimeAmount = (TextView)view.findViewById(R.id.txt_time_amount);
        // The distance and time breakdown is shown only on a test cab; the null check allows
        // layouts that lack this section.
        if (AppManager.getCabData().isTestCab()) {
        	View v = view.findViewById(R.id.layout_meter_details);
        	if (v != null) {
        		v.setVisibility(View.VISIBLE);
        	}
        }
        this.tglWaitTime = (ToggleButton)view.findViewById(R.id.tgl_wait_time);
        // Checked means wait time is charged, and the data stores the opposite as a time-off flag.
        // The value is set before the listener is attached, so this first setChecked does not
        // write back.
        this.tglWaitTime.setChecked(!TaxiMeterService.data.isTimeOff());
        this.tglWaitTime.setOnCheckedChangeListener(this);
        this.broadcastReceiver = new TaxiMeterBroadcastReceiver(this);
        return view;
    }


	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start so the buttons and amounts match the meter's current state before
		// any update broadcast arrives.
		refreshView();
	}

    
    /** Called when the fragment is resumed. Loads the meter configuration,
     *  sets up the rate types and registers for meter updates.
     */
    @Override
    public void onResume() {
    	super.onResume();     
    	// The configuration must be initialized before setupRateTypes, because the adapter is
    	// built from its rate list.
    	MeterConfig.instance().initialize();
    	setupRateTypes();
    	IntentFilter filter = new IntentFilter();
    	// This action string must match the one the service broadcasts; onReceive checks the same
    	// string before refreshing.
    	filter.addAction("com.brilator.mdt.gps.meter.TaxiMeterService.METER_UPDATE_ACTION");
    	// be sure to use the LocalBroadcastManager, i.e., don't use sendBroadcast() 
    	// to send/receiver broadcast
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
    			broadcastReceiver, filter);
    }
    
        
    @Override
    public void onPause() {
    	super.onPause();
    	// Unregisters through the same LocalBroadcastManager used in onResume, so updates stop
    	// while the fragment is paused.
    	if (this.broadcastReceiver != null) {
    		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
    				broadcastReceiver);
    	}
    }
    
    
    @Override
    public void onClick(View v) {
    	Intent intent = null;
    	switch (v.getId()) {
    		// The meter commands only send a broadcast; the buttons change once the service
    		// replies with an update and refreshView runs.
    		case R.id.btnStop: {
    			intent = new Intent("com.brilator.mdt.gps.meter.TaxiMeterService.METER_ACTION");
    			intent.putExtra("METER_COMMAND_KEY", TaxiMeterService.EXTRA_METER_STOP);
    			getActivity().sendBroadcast(intent);
    			break;
    		}
    		
    		case R.id.btnStart: {
    			intent = new Intent("com.brilator.mdt.gps.meter.TaxiMeterService.METER_ACTION");
    			intent.putExtra("METER_COMMAND_KEY", TaxiMeterService.EXTRA_METER_START);
    			getActivity().sendBroadcast(intent);
    			break;
    		}
    		
    		case R.id.btnPause: {
    			intent = new Intent("com.brilator.mdt.gps.meter.TaxiMeterService.METER_ACTION");
    			intent.putExtra("METER_COMMAND_KEY", TaxiMeterService.EXTRA_METER_PAUSE);
    			getActivity().sendBroadcast(intent);
    			break;
    		}
    		
    		case R.id.btnResume: {
    			intent = new Intent("com.brilator.mdt.gps.meter.TaxiMeterService.METER_ACTION");
    			intent.putExtra("METER_COMMAND_KEY", TaxiMeterService.EXTRA_METER_RESUME);
    			getActivity().sendBroadcast(intent);
    			break;
    		}
    		
    		case R.id.btnReset: {
    			// Reset works directly on the shared data and then reselects the spinner entry for
    			// the reset rate type before redrawing.
    			TaxiMeterService.data.reset();
    			setupRateTypes();
    			refreshView();
    			break;
    		}
    		
    		case R.id.btnClose: {
    			final Activity activity = getActivity();
    			try {
    				// A receipt is offered only when the meter is stopped and the total is above
    				// zero; any other case simply goes back.
    				if (TaxiMeterService.isMeterRunning() == false &&
    						TaxiMeterService.data != null && 
    						TaxiMeterService.data.getTotal() > 0) {
    					// prompt the user for printing the customer copy
    					AlertDialog dlg = new AlertDialog.Builder(activity)
    					.setMessage(R.string.msg_print_customer_receipt)
    					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The receipt is built from the meter's display strings,
										// with "0" passed in the remaining fields.
										SwipeData swipeData = new SwipeData(
												TaxiMeterService.data.getFareDisplay(), 
												TaxiMeterService.data.getExtrasDisplay(), 
												"0", "0", 
												TaxiMeterService.data.getTaxDisplay(), 
												TaxiMeterService.data.getSubTotalDisplay(), 
												"0", 
												TaxiMeterService.data.getTotalDisplay());
										PrintUtils.printCustomerCopy(new PaymentBean(swipeData), activity);
										// Both answers leave the screen through the activity's
										// back handling, after printing in the yes case.
										activity.onBackPressed();
									}
    					})
    					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.onBackPressed();
							}
						})
    					.setCancelable(true)
    					.create();
    					dlg.setOnShowListener(new GenericOnShowListener(true, true, false));
    					dlg.show();
    				} else {
    					// the meter isn't running or no fare, so just dismiss the dialog
    					activity.onBackPressed();
    				}
    			} catch (Exception ex) {
    				// Any failure while building or showing the prompt is logged, and the screen
    				// is still closed.
    				Log.w(TAG, "error while trying to print customer receipt, " +
    						"error message '" + ex.getMessage() + "'", ex);
    				activity.onBackPressed();
    			}    			
    			break;
    		}
    	}
    }
    
    @Override
    public boolean isBackAllowed() {
    	// Leaving this screen with back is always permitted, even while the meter runs.
    	return true;
    }
    
    
    @Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
    	Log.w(TAG, "rate type selection changed to position " + position);
    	// The adapter's item id is used as the rate type value, not the list position, so the
    	// order of the rate list does not matter.
    	TaxiMeterService.data.setRateType((int)this.adapter.getItemId(position));
	}

	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	
	/**
	 * Refreshes the view. This is called to reflect the current state of 
	 * the meter.
	 */
	public void refreshView() {
		// Does nothing while the fragment is not visible. Otherwise the work is posted with
		// runOnUiThread, so callers on any thread can request a refresh.
		if (isVisible()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A running meter shows Stop plus Pause or Resume depending on the paused
					// state; a stopped meter shows Start and Reset only.
					if (TaxiMeterService.isMeterRunning()) {
				    	TaxiMeterFragment.this.btnStart.setVisibility(View.GONE);				
				    	TaxiMeterFragment.this.btnStop.setVisibility(View.VISIBLE);	
				    	TaxiMeterFragment.this.btnReset.setVisibility(View.GONE);
				    	if (TaxiMeterService.isMeterPaused()) {	    			
				    		TaxiMeterFragment.this.btnPause.setVisibility(View.GONE);	
				    		TaxiMeterFragment.this.btnResume.setVisibility(View.VISIBLE);
				    	} else {
				    		TaxiMeterFragment.this.btnPause.setVisibility(View.VISIBLE);	
				    		TaxiMeterFragment.this.btnResume.setVisibility(View.GONE);
				    	}
				    } else {
				    	TaxiMeterFragment.this.btnStart.setVisibility(View.VISIBLE);				
				    	TaxiMeterFragment.this.btnStop.setVisibility(View.GONE);	
				    	TaxiMeterFragment.this.btnPause.setVisibility(View.GONE);	
				    	TaxiMeterFragment.this.btnResume.setVisibility(View.GONE);
				    	TaxiMeterFragment.this.btnReset.setVisibility(View.VISIBLE);
				    }		
					if (TaxiMeterService.data != null) {
						TaxiMeterFragment.this.txtDistance.setText(
								TaxiMeterService.data.getDistanceDisplay() + " mi");
				    	TaxiMeterFragment.this.txtFare.setText("$" + 
				    			TaxiMeterService.data.getFareDisplay());
				    	TaxiMeterFragment.this.txtSubTotal.setText("$" + 
				    			TaxiMeterService.data.getSubTotalDisplay());
				    	TaxiMeterFragment.this.txtTaxes.setText("$" + 
				    			TaxiMeterService.data.getTaxDisplay());
				    	TaxiMeterFragment.this.txtTotal.setText("$" + 
				    			TaxiMeterService.data.getTotalDisplay());
				    	TaxiMeterFragment.this.txtDistAmount.setText("$" + 
				    			TaxiMeterService.data.getDistAmountDisplay());
				    	TaxiMeterFragment.this.txtTimeAmount.setText("$" + 
				    			TaxiMeterService.data.getTimeAmountDisplay());
				    	// Setting the toggle here also fires onCheckedChanged, which stores the
				    	// same time-off value back into the data.
				    	TaxiMeterFragment.this.tglWaitTime.setChecked(!TaxiMeterService.data.isTimeOff());
				    	// Extras are written as "$" plus the stored integer, keeping the format
				    	// that updateExtras parses.
				    	TaxiMeterFragment.this.txtExtras.setText("$" + 
				    			TaxiMeterService.data.getExtras());
					}
				}	    			
			});
		}
	}
	
	
	/**
	 * Parses the current "$n" text, adds the increment and clamps the result to 0..100. For
	 * example, "$98" plus 5 gives 103, which is stored as 100, and "$3" minus 5 gives -2, which
	 * becomes 0. If the text cannot be parsed, extras become 0 and the increment is not applied.
	 * The value is then shown, stored in the meter data and followed by a full refresh.
	 */
	private void updateExtras(int increment) {
		int extras = 0;
		try {
			String str = this.txtExtras.getText().toString();
			str = str.replace("$", "").trim();
			extras = Integer.valueOf(str);
			extras += increment;
			if (extras < 0) extras = 0;
			if (extras > 100) extras = 100;
		} catch (Exception e) {
			extras = 0;
		}
		this.txtExtras.setText("$" + extras);
		TaxiMeterService.data.setExtras(extras);
		refreshView();
	}
	
	
	/**
	 * Setup the list of rate types which the user can choose from.
	 */
	private void setupRateTypes() {
		// The adapter is kept across calls, so later resumes and resets only reselect the stored
		// rate type.
		if (this.adapter == null) {
			this.adapter = new TaxiMeterRateListAdapter(
					this.getActivity(), 
					MeterConfig.instance().getRateList());
		}
		// The stored rate type is looked up among the adapter's entries; -1 means it is not in the
		// list, and the spinner keeps its default selection.
		int positon = this.adapter.getPosition(
				TaxiMeterService.data.getRateType());
		this.spinRateType.setAdapter(this.adapter);
		if (positon != -1) this.spinRateType.setSelection(positon);
		// The listener is attached after the selection is set, so every later user choice is
		// written to the meter data.
		this.spinRateType.setOnItemSelectedListener(this);
	}


	@Override
	public void onReceive(Intent intent) {
		// Only meter update broadcasts trigger a refresh; a null intent or any other action is
		// ignored.
		if (intent != null && 
				intent.getAction().equals("com.brilator.mdt.gps.meter.TaxiMeterService.METER_UPDATE_ACTION")) {
			refreshView();
		}
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Inverted because the toggle shows wait time as on while the data stores whether time is
		// off.
		TaxiMeterService.data.setTimeOff(!isChecked);
	}
}
