/*
 * Builds the action bar strip: it wires the status, speaker, pause, meter, double-orders and
 * hold-next-ride controls, and fills a channel spinner from an array resource looked up by the
 * fleet id. The views and the last resumed fragment are kept in static fields, so processMute and
 * instance() work without a reference to the fragment. Pressing pause sets the toast pause flag,
 * disables the button and schedules a 15-second TimerTask that clears the flag and re-enables the
 * button on the UI thread. onPause cancels that task, and onResume starts it again if toasts are
 * still paused. Channel labels map to spinner positions, so setChannel can select by name, and
 * each selection is passed on to AppManager.setChannelMode.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.ToastUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ActionBarFragment extends Fragment implements BaseFragment, View.OnClickListener,
                                                           AdapterView.OnItemSelectedListener {

    /**
     * Static views are overwritten by each onCreateView, so they always point at the newest
     * inflated layout; processMute reads them without an instance and does nothing while speaker
     * is still null.
     */
    private static Spinner spinner              = null;
    private static ImageView speaker            = null;
    private static ImageView pause              = null;
    /**
     * Set only in onResume, so instance() returns null until a fragment has resumed, and
     * afterwards the most recently resumed one.
     */
    private static ActionBarFragment instance   = null;
    
    /**
     * Pending task that clears the toast pause; kept so a second pause press or onPause can cancel
     * it before it fires.
     */
    private TimerTask pauseTimer = null;
    /**
     * The Timer that runs pauseTimer. The previous one is cancelled before a new one is created.
     */
    private Timer timer = null;
    /**
     * Channel label to spinner position, filled from the same array the adapter shows. With labels
     * A and B this holds A to 0 and B to 1; a repeated label keeps its last position, because put
     * overwrites.
     */
    private HashMap<String, Integer> map = new HashMap<String, Integer>();
    /**
     * Selected at the end of setupChannelsList, once the map is filled, when
     * AppUtils.isNotEmptyAndNull accepts it.
     */
    private String defaultChannel = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.action_bar_fragment, container, false);
        
        Button btn = (Button) view.findViewById(R.id.actionBarGPSStatus);
        btn.setOnClickListener(this);
        
        btn = (Button) view.findViewById(R.id.actionBarInternetStatus);
        btn.setOnClickListener(this);
                
        speaker = (ImageView) view.findViewById(R.id.actionBarSpeaker);
        speaker.setOnClickListener(this);
        
        pause = (ImageView)view.findViewById(R.id.actionBarPause);
        // The pause view and the hold-next-ride button are null-checked because this layout may
        // lack them; the other views are used without a check.
        if (pause != null) {
            pause.setOnClickListener(this);
        }

        btn = (Button) view.findViewById(R.id.btnActionBarHoldNextRide);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        
        ImageView img = (ImageView)view.findViewById(R.id.actionBarMeter);
        img.setOnClickListener(this);
        
        img = (ImageView) view.findViewById(R.id.actionBarDoubleOrders);
        img.setOnClickListener(this);
        
        spinner = (Spinner)view.findViewById(R.id.channels_spinner);
        // Must run after spinner is assigned, because it installs the adapter and listener on that
        // spinner.
        this.setupChannelsList(this.getActivity());
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        //set last instance
        instance = this;
        // Mute and pause may have changed while the fragment was hidden, so both are refreshed
        // here; a still-paused state starts a fresh full 15-second wait.
        processMute();
        processPause();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Cancelling both stops the unpause task from firing while the fragment is paused;
        // onResume schedules it again if needed.
        if (this.pauseTimer != null) {
            this.pauseTimer.cancel();
            this.pauseTimer = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }
    
    public static ActionBarFragment instance() {
        return instance;
    }
    
    public void setupChannelsList(Context context) {
        // With no cab data the lookup name becomes channels_array_default, the same array as the
        // fallback.
        String fleet = "default";
        if (AppManager.getCabData() != null) {
            fleet = AppManager.getCabData().getFleetId();
        }
        Log.d("ActionBarFrag", "setup channel list fleet: " + fleet);
        Resources res = context.getResources();
        int resId = R.array.channels_array_default;
        try {
            // getIdentifier returns 0 when no such array exists; an exception leaves the default
            // id in place.
            resId = context.getResources().getIdentifier("channels_array_"+fleet, "array", MainActivity.packageName);
        } catch (Exception ignore) {
        }
        if (resId <= 0) {
            resId = R.array.channels_array_default;
        }
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                                                        context, 
                                                        resId, 
                                                        android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(R.layout.channel_list_row);
        // The adapter positions match the indices stored in map below, because both read resource
        // resId.
        this.spinner.setAdapter(adapter);
        
        this.spinner.setOnItemSelectedListener(this);
        
        String[] arr = res.getStringArray(resId);
        if (arr != null && arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                this.map.put(arr[i], i);
            }
        }
        // Runs after the map is built, because setChannel finds the position through map.
        if (AppUtils.isNotEmptyAndNull(this.defaultChannel)) {
            this.setChannel(this.defaultChannel);
        }
    }
    
    /**
     * Static so the icon can be refreshed from outside the fragment; it reflects the current
     * AppManager.isMute() value.
     */
    public static void processMute() {
        if (speaker != null) {
            if (AppManager.isMute()) {
                speaker.setImageResource(R.drawable.mute);
            } else {
                speaker.setImageResource(R.drawable.speaker);
            }
        }
    }
    
    private void processPause() {
        if (pause != null) {
            try {
                //if toasts are paused, un-pause them after a while
                if (ToastUtils.isPaused()) {
                    // Cancels any earlier task and timer so that only one unpause is ever pending.
                    if (pauseTimer != null) {
                        pauseTimer.cancel();
                    }
                    if (this.timer != null) {
                        this.timer.cancel();
                    }
                    // run() executes on the Timer thread: the flag is cleared there, and the view
                    // change is posted to the UIManager activity's UI thread.
                    this.pauseTimer = new TimerTask() {
                        @Override
                        public void run() {
                            ToastUtils.setPaused(false);
                            try {
                                if (UIManager.getInstance() != null) {
                                    if (UIManager.getInstance().getActivity() != null) {
                                        UIManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (pause != null) {
                                                    pause.setEnabled(true);
                                                }
                                            }
                                                    
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("ActionBar", "error while un-pausing for toasts, error message '" + e.getMessage() + "'", e);
                            }
                        }
                    };
                    this.timer = new Timer();
                    // 15000 ms is 15 seconds; the button stays disabled for that time, so pause
                    // cannot be pressed again.
                    this.timer.schedule(this.pauseTimer, 15000L);
                    pause.setEnabled(false);
                    
                } else {
                    pause.setEnabled(true);
                }
            } catch (Exception e) {
                // Any failure re-enables the button so that it is not left disabled with no timer
                // pending.
                pause.setEnabled(true);
                Log.w("ActionBar", "error while processing pause for toasts, error message '" + e.getMessage() + "'", e);
            }            
        }
    }
    
    /**
     * Opens the system Wi-Fi settings screen; the view argument is not used.
     */
    public void showDataSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }
    
    /**
     * Opens the system application-details page for this app's package, in a new task.
     */
    public void showGPSSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", MainActivity.packageName, null);
        intent.setData(uri);
        startActivity(intent);
    }
    
    public String getDefaultChannel() {
        return defaultChannel;
    }

    public void setDefaultChannel(String defaultChannel) {
        this.defaultChannel = defaultChannel;
    }

    /**
     * Selects by label through map; it only logs when the spinner is null or the label is unknown.
     * When the position changes, the spinner reports it to onItemSelected, which updates the
     * channel mode.
     */
    public void setChannel(String channel) {
        if (this.spinner != null) {
            Object obj = this.map.get(channel);
            Log.d("ActionBarFrag", "set channel request received for channel '" + channel + "', id found '" + obj + "'");
            if (obj != null) {
                Integer posId = (Integer) obj;
                this.spinner.setSelection(posId.intValue(), true);
            } else {
                Log.d("ActionBarFrag", "cannot sent channel because channel not found in map");
            }
        } else {
            Log.d("ActionBarFrag", "cannot sent channel because spinner is null");
        }
    }
    
    @Override
    public boolean isBackAllowed() {
        // Back is allowed, let the activity to process it
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.actionBarGPSStatus) {
                showGPSSettings(view);
            } else if (id == R.id.actionBarInternetStatus) {
                showDataSettings(view);
            } else if (id == R.id.actionBarSpeaker) {
                // Flips the stored mute flag, then redraws the icon from the new value.
                AppManager.setMute(!AppManager.isMute());
                processMute();
            } else if (id == R.id.actionBarMeter) {
                UIManager.getInstance(this.getActivity()).showTaxiMeterScreen();
            } else if (id == R.id.actionBarDoubleOrders) {
                AppManager.findDoubleOrders();
            } else if (id == R.id.actionBarPause) {
                // The flag must be set first, because processPause only starts the timer when
                // ToastUtils.isPaused() is true.
                ToastUtils.setPaused(true);
                processPause();
            } else if (id == R.id.btnActionBarHoldNextRide) {
                boolean success = MsgManager.sendMessage("DM PLEASE HOLD MY NEXT ASSIGNED RIDE", false);
                // The confirmation is spoken only when sendMessage reports success; otherwise the
                // failure is only logged.
                if (success) {
                    AppManager.showAndSpeakMessage("Hold next assigned ride request sent!");
                } else {
                    Log.d("ActionBar", "hold next assigned ride message was not sent");
                }
            }
        }
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The item is the label text from the array resource, and it is passed on as the channel
        // mode.
        Object obj = this.spinner.getItemAtPosition(pos);
        if (obj != null) {
            AppManager.setChannelMode((String)obj);
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
