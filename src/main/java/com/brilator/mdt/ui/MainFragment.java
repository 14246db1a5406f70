/*
 * Drives the main driver screen: it inflates one layout, wires its buttons to this fragment as the
 * single click handler, and shows recent messages in a list. onCreateView picks one of two button
 * setups depending on AppManager.isSchoolSpecial(), and both fill the same fields (btnAvail,
 * btnUnavail, btnDoubleOrders and the static colours) that later calls rely on. Each change to the
 * time view's text runs onTextChanged, which refreshes the date, the status line and the zone
 * colour. onResume runs the first-login dialogs, covid question first and then, after a "No", the
 * checklist. Public methods called from elsewhere post their work to the UI thread through the
 * given Activity.
 */
package com.brilator.mdt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.ui.helper.ListMessageBean;
import com.brilator.mdt.ui.helper.MessageListAdapter;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.SchoolOrderUtils;
import com.brilator.mdt.util.ToastUtils;
import com.brilator.mdt.util.WordUtils;

import java.util.Date;

/**
 * The fragment registers itself as click, long-click and text-change listener, so view events end
 * up in onClick and onTextChanged below.
 */
public class MainFragment extends Fragment implements BaseFragment, View.OnClickListener, View.OnLongClickListener, TextWatcher{
	
	private TextView dateView;
	private TextView statusView;
	private TextView zoneLblView;
	private TableRow zoneLblRow;
	private ListView msgList;
	private Button btnAvail;
	private Button btnUnavail;
	
	/**
	 * -1 means "not loaded yet"; updateZoneIndicator skips painting while a colour is still -1.
	 * Being static, the values are shared by every instance and reloaded whenever either setup
	 * method runs.
	 */
	private static int colorRedDark = -1;
	private static int colorGreen = -1;
	
	/**
	 * Created lazily by initializeAdapter, which addMessage may call before onCreateView; the same
	 * adapter is then reused, so early messages are kept.
	 */
	private MessageListAdapter adapter;
	private Button btnDoubleOrders;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
			
			View view = inflater.inflate(R.layout.main_fragment, container, false);	
			dateView = (TextView) view.findViewById(R.id.txt_main_date);
			TextView timeView = (TextView) view.findViewById(R.id.txt_main_time);
			statusView = (TextView) view.findViewById(R.id.txt_status_info);
			zoneLblView = (TextView) view.findViewById(R.id.txt_zone_lbl);
			zoneLblRow = (TableRow) view.findViewById(R.id.zone_lbl_row);
			msgList = (ListView) view.findViewById(R.id.msg_list_main);
			
			// Listening on the time view makes every change to its text trigger onTextChanged;
			// this fragment has no other periodic refresh of date, status or colour.
			timeView.addTextChangedListener(this);
		
			Button btn = (Button) view.findViewById(R.id.cab_log_out_new);
			// The new logout button is used only when both AppManager flags are true and the
			// layout has it; the fallback cab_log_out is used without a null check, so the layout
			// must contain it.
			if(AppManager.isAmericanTaxiOrBlue() && AppManager.isSouthCab() && btn != null) {
				btn.setOnClickListener(this);
				btn.setVisibility(View.VISIBLE);
			} else {
				btn = (Button) view.findViewById(R.id.cab_log_out);
				btn.setOnClickListener(this);		
				btn.setVisibility(View.VISIBLE);
			}
			
			btn = (Button) view.findViewById(R.id.btn_status);
			btn.setOnClickListener(this);
			
			btn = (Button) view.findViewById(R.id.btn_options_main_screen);
			if(btn != null){
				btn.setOnClickListener(this);
			}
			
			// Both setup paths assign btnAvail and btnUnavail and load the colours, so code after
			// this point can rely on those fields being set if the layout has the views.
			if(AppManager.isSchoolSpecial()){
				setupViewSchoolSpecial(view);
			} else {
				setupView(view);
			}

		updateDate();		
		
		// If addMessage already created the adapter, this keeps it rather than replacing it.
		initializeAdapter(getActivity());
		msgList.setAdapter(adapter);
		
		UIManager.getInstance(getActivity()).setCurrentFragment(this);
		
		return view;
	}

	/**
	 * Hides availability, history, zone, bid and taxi buttons and shows the status and school
	 * order buttons. btnAvail and btnUnavail are still assigned but GONE, so isShown() is false
	 * and setAvailable()/setUnavailable() never toggle them or change the no-zone flag in this
	 * layout.
	 */
	private void setupViewSchoolSpecial(View layout) {
		btnAvail = (Button) layout.findViewById(R.id.btn_available_main_screen);
		btnUnavail = (Button) layout.findViewById(R.id.btn_unavailable_main_screen);
		
		colorRedDark = ContextCompat.getColor(getActivity(), R.color.red_dark);
		colorGreen = ContextCompat.getColor(getActivity(), R.color.green);
		
		if(btnAvail != null) { btnAvail.setVisibility(View.GONE);}
		if(btnUnavail != null) { btnUnavail.setVisibility(View.GONE);}
		
		Button btn = (Button) layout.findViewById(R.id.btn_order_history);
		if(btn != null) { btn.setVisibility(View.GONE); }
		
		btn = (Button) layout.findViewById(R.id.btn_broadcast_history);
		if(btn != null) { btn.setVisibility(View.GONE); }
		
		btn = (Button) layout.findViewById(R.id.btn_nearby_zones);
		if(btn != null) { btn.setVisibility(View.GONE); }
		
		btn = (Button) layout.findViewById(R.id.btn_bid_main_screen);
		if(btn != null) { btn.setVisibility(View.GONE); }
		
		View v = layout.findViewById(R.id.layout_taxi_buttons);
		if(v != null) { v.setVisibility(View.GONE); }
		
		btn = (Button) layout.findViewById(R.id.btn_status_school_special);
		if(btn != null) {
			btn.setVisibility(View.VISIBLE); 
			btn.setOnClickListener(this);
		}
		
		btnDoubleOrders = (Button) layout.findViewById(R.id.btnDoubleOrders);
		// Hidden here, but onResume calls showHideDoubleOrdersButton, which makes it visible again
		// whenever AppManager.hasDoubleOrders() is true.
		if(btnDoubleOrders != null) { btnDoubleOrders.setVisibility(View.GONE);}
		
		// These two buttons are used without null checks, so the layout must contain them.
		btn = (Button) layout.findViewById(R.id.btn_current_school_order);
		btn.setOnClickListener(this);
		btn.setVisibility(View.VISIBLE);
		
		btn = (Button) layout.findViewById(R.id.btn_school_orders_list);
		btn.setOnClickListener(this);
		btn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The four buttons below are used without null checks and must exist in this layout; the
	 * availability, status and double-orders views are optional.
	 */
	private void setupView(View layout){//Default BRILATOR Layout
		btnAvail = (Button) layout.findViewById(R.id.btn_available_main_screen);
		btnUnavail = (Button) layout.findViewById(R.id.btn_unavailable_main_screen);
		colorRedDark = ContextCompat.getColor(getActivity(), R.color.red_dark);
		colorGreen = ContextCompat.getColor(getActivity(), R.color.green);
		if(btnAvail != null) { btnAvail.setOnClickListener(this); }
		if(btnUnavail != null) { btnUnavail.setOnClickListener(this); }
		// Tapping the status text can clear the no-zone login; see the txt_status_info branch in
		// onClick.
		if(statusView != null) { statusView.setOnClickListener(this); }
		
		Button btn = (Button) layout.findViewById(R.id.btn_order_history);
		btn.setOnClickListener(this);
		
		btn = (Button) layout.findViewById(R.id.btn_broadcast_history);
		btn.setOnClickListener(this);
		
		btn = (Button) layout.findViewById(R.id.btn_nearby_zones);
		btn.setOnClickListener(this);
		
		btn = (Button) layout.findViewById(R.id.btn_bid_main_screen);
		btn.setOnClickListener(this);
		
		btnDoubleOrders = (Button) layout.findViewById(R.id.btnDoubleOrders);
		if(btnDoubleOrders != null) {
			btnDoubleOrders.setOnClickListener(this);
		}
		
		//American special style			
		if(AppManager.isAmericanTaxiOrBlue()) {
			btn = (Button) layout.findViewById(R.id.btn_current_school_order);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
			
			btn = (Button) layout.findViewById(R.id.btn_school_orders_list);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Enables the school in-progress order check while resumed; onPause turns it off again, so the
	 * two must stay paired.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(UIManager.getInstance(getActivity()) != null) {
			UIManager.getInstance().setCheckSchoolInProgressOrders(true);
		}
		
		// Already on the UI thread here, so the private setUnavailable() is called directly
		// instead of the posting wrapper.
		if(AppManager.getStatusData().isCabTenSix()) {
			setUnavailable();
		}
		
		showHideDoubleOrdersButton();
		//get driver category first if it hasn't been received yet
		AppManager.getAndDisplayDriverCategory();
		
		if(msgList != null) {
			msgList.smoothScrollToPosition(0);
		}
		
		//check if it is driver's first login, if so - ask covid questions:
		if(AppManager.getCabData() != null) {
			// isLoggingIn is cleared right away, so the dialogs run on the first resume after a
			// login only. This early return also skips showActionBarHoldOrderButton at the end,
			// which still runs when getCabData() is null.
			if(!AppManager.getCabData().isLoggingIn()) {
				return;
			}
			
			AppManager.getCabData().setLoggingIn(false);
			if(AppManager.getCabData().shouldAskCovidQuestions() && AppManager.getCabData().getCovidMsg() != null && !"".equals(AppManager.getCabData().getCovidMsg().trim())) {
				
				long timestamp = AppManager.readCovidQuestionsTimestamp();
				// A timestamp of 0 or less counts as never asked. Otherwise the question repeats
				// only after 28,800,000 ms: asked 9 hours ago gives 32,400,000 > 28,800,000, so
				// ask; asked 2 hours ago gives 7,200,000, so skip.
				if(timestamp <= 0 || ((System.currentTimeMillis() - timestamp) > 28800000L)) { //8 hours
					Log.d("MainFrag", "covid timestamp '" + timestamp +"'");
					askCovidQuestion();	
				}				
			}	
		}
		UIManager.getInstance().showActionBarHoldOrderButton();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(UIManager.getInstance(getActivity()) != null) {
			UIManager.getInstance().setCheckSchoolInProgressOrders(false);
		}
	}

	/**
	 * Shows a full-screen dialog that cannot be cancelled, with the covid message as HTML in a
	 * WebView. Only "Yes" reports to the server (true). "No" reports nothing and opens the
	 * checklist dialog if its message is not blank.
	 */
	private void askCovidQuestion() {
		try {
		
			AlertDialog.Builder dlgBuilderCovid;    
			// On API 22 and later the device-default alert theme is applied; older versions use
			// the builder's default theme.
			if (Build.VERSION.SDK_INT >= 22) {
				dlgBuilderCovid = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_Alert);
			} else {
				dlgBuilderCovid = new AlertDialog.Builder(getActivity());
			}

			dlgBuilderCovid.setTitle(null);
			WebView webView = new WebView(getActivity());
			// The message is inserted as raw HTML inside a body with fixed white-on-dark styling
			// and padding.
			webView.loadDataWithBaseURL(null, "<html><body style='color: white;background-color:#404040;padding:25px 10px;'>" + AppManager.getCabData().getCovidMsg() + "</body></html>", "text/html", "utf-8", null); 
			dlgBuilderCovid.setView(webView); 
			
			webView.setScrollbarFadingEnabled(true);
			webView.setHorizontalScrollBarEnabled(false);
			webView.clearCache(true);	
			
			dlgBuilderCovid.setPositiveButton(getString(R.string.yes_symptoms), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					try{
						AppManager.sendCovidResponseToServer(true);	
					} catch(Exception nope){}
		        }


		    }); 
			dlgBuilderCovid.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() { 
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) { 
		            dialog.dismiss();
		            if(AppManager.getCabData() != null && AppManager.getCabData().getWorkChecklistMsg() != null && !"".equals(AppManager.getCabData().getWorkChecklistMsg().trim())) {
		            	askChecklistQuestion();	
		            }
		        } 
		    });
			
			AlertDialog dlg = dlgBuilderCovid.create();
			// Back and outside touches cannot dismiss the dialog, so the driver has to pick one of
			// the two buttons.
			dlg.setCancelable(false);
			dlg.setCanceledOnTouchOutside(false);
		    dlg.show();  
		
		    // Applied after show(), this replaces the dialog's window size with full width and
		    // height.
		    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    lp.copyFrom(dlg.getWindow().getAttributes());
		    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		    dlg.getWindow().setAttributes(lp);
		    
		    // Cleared only after the dialog is shown; if anything above throws, the catch swallows
		    // it and the flag stays set.
		    AppManager.getCabData().setAskCovidQuestions(false);
		    
		} catch (Exception nope) {	
			
		}
	}
	
	/**
	 * Reached only from the covid dialog's "No" button. It uses the same full-screen,
	 * non-cancellable WebView styling, with a single acknowledge button that just closes it.
	 */
	private void askChecklistQuestion() {
		try {
			AlertDialog.Builder dlgBuilderChecklist;    
			if (Build.VERSION.SDK_INT >= 22) {
				dlgBuilderChecklist = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_Alert);
			} else {
				dlgBuilderChecklist = new AlertDialog.Builder(getActivity());
			}
			
			dlgBuilderChecklist.setTitle(null);
			WebView webView = new WebView(getActivity());
			webView.loadDataWithBaseURL(null, "<html><body style='color: white;background-color:#404040;padding:25px 10px;'>" + AppManager.getCabData().getWorkChecklistMsg() + "</body></html>", "text/html", "utf-8", null); 
			 
			webView.setScrollbarFadingEnabled(true);
			webView.setHorizontalScrollBarEnabled(false);
			webView.clearCache(true);	 
			dlgBuilderChecklist.setView(webView); 
	        dlgBuilderChecklist.setPositiveButton(getString(R.string.yes_understand), new DialogInterface.OnClickListener() { 
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) { 
		            dialog.dismiss();
		        } 
		    }); 
	        
	        AlertDialog dlg = dlgBuilderChecklist.create();
			dlg.setCanceledOnTouchOutside(false);
			dlg.setCancelable(false);
			dlg.show();
	        
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    lp.copyFrom(dlg.getWindow().getAttributes());
		    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		    dlg.getWindow().setAttributes(lp);
   
	    } catch (Exception nope) {	
	    	
	    }
	}
	
	/**
	 * Public so other code can refresh it; it does nothing when the current layout has no
	 * double-orders button.
	 */
	public void showHideDoubleOrdersButton() {
		if(btnDoubleOrders != null) {
			if(AppManager.hasDoubleOrders()) {				
				btnDoubleOrders.setVisibility(View.VISIBLE);
			} else {
				btnDoubleOrders.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Builds the adapter only once, disabled and capped at 64 items; later calls keep the existing
	 * instance.
	 */
	private void initializeAdapter(Activity activity) {
		if(adapter == null){
			adapter = new MessageListAdapter(activity, null);
			adapter.setEnabled(false);
			adapter.setMaxCapacity(64);			
		}
	}
	
	/**
	 * Can be called from any thread: the work is posted to the activity's UI thread. The list
	 * scrolls only when the fragment is visible, since msgList is set only after onCreateView.
	 */
	public void addMessage(final Activity activity, final long timestamp, final String message, final boolean showToast) {
		activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				if(showToast) {
					ToastUtils.showLong(activity, message);
				}
				initializeAdapter(activity);
				adapter.addItem(new ListMessageBean(new Date(timestamp), message));
				adapter.notifyDataSetChanged();
				
				if(isVisible()) {
					msgList.smoothScrollToPosition(0);
				}
			}
		});
	}
	
	/**
	 * A null activity is ignored, and nothing is posted until both availability buttons exist, for
	 * example before onCreateView has run.
	 */
	public void setUnavailable(final Activity activity) {	
		if(activity == null) {
			return;
		}
		
		if((btnUnavail != null) && (btnAvail != null)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setUnavailable();
				}
			});	
		}
	}
	
	public void setAvailable(final Activity activity) {		
		if(activity == null) {
			return;
		}
		
		if((btnUnavail != null) && (btnAvail != null)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setAvailable();
				}
			});
		}
	}
	
	/**
	 * Toggles only while the unavailable button is shown, so repeated calls change nothing, and
	 * the no-zone login flag is set only on a real switch.
	 */
	private void setUnavailable() {
		if(btnUnavail != null && btnAvail != null && btnUnavail.isShown()) {
			btnUnavail.setVisibility(View.GONE);	
			btnAvail.setVisibility(View.VISIBLE);
		
			AppManager.setNoZoneLogin(true);
		}
	}
	
	/**
	 * Mirror of setUnavailable(): acts only while the available button is shown and then clears
	 * the no-zone login flag.
	 */
	private void setAvailable() {
		if(btnUnavail != null && btnAvail != null && btnAvail.isShown()) {
			btnUnavail.setVisibility(View.VISIBLE);
			btnAvail.setVisibility(View.GONE);
		
			AppManager.setNoZoneLogin(false);
		}
	}
	
	private void updateDate() {
		if(dateView != null) {
			// Pattern "E, MMM dd" gives an abbreviated weekday, an abbreviated month and a
			// two-digit day of the month.
			CharSequence date = DateFormat.format("E, MMM dd", System.currentTimeMillis());
			dateView.setText(date);
		}
	}
	
	/**
	 * The first matching state wins: a cab that is both logged out and on an order shows "Logged
	 * Out". The zone name and label are used only when no earlier state matches. With null status
	 * data the text stays "N/A" and the zone row is left as it was.
	 */
	private void updateStauts() {
		if(statusView != null) {
			String status = "N/A";
			
			ZoneDataBean zone = null;
			
			if(AppManager.getStatusData() != null){
				if(AppManager.getStatusData().isLogOut()) {
					status = "Logged Out";
				} else if(AppManager.getStatusData().isCabTenSix()) {
					status = "Out of Zone";
				} else if(AppManager.getStatusData().cabHasOrder()) {
					status = "On Order";
				} else if(AppManager.getStatusData().isCabPosted()) {
					status = "On Post, " + AppManager.getStatusData().getPost();
				} else if(AppManager.getStatusData().isOnSite()) {
					status = "On Site";
				} else if(AppManager.getStatusData().isOrderLoaded()) {
					status = "Order Loaded";
				} else if(AppManager.getPosProvider() != null && AppManager.getPosProvider().getPositionData() != null && AppManager.getPosProvider().getPositionData().getZone() != null ){
					zone = AppManager.getPosProvider().getPositionData().getZone();
					
					status = "Zone " + zone.getZoneName();
				}
				
				// Shows the label row only for the zone-derived status; any other status clears
				// and hides it.
				if(zoneLblRow != null && zoneLblView != null) {
					if(zone != null && AppUtils.isNotEmptyAndNull(zone.getZoneLabel())) {
						zoneLblView.setText(WordUtils.capitalize(zone.getZoneLabel().trim().toLowerCase()));
						zoneLblRow.setVisibility(View.VISIBLE);
					} else {
						zoneLblView.setText("");
						zoneLblRow.setVisibility(View.GONE);
					}
				}
				
				// The channel is appended whenever it is not the empty string; for example,
				// channel 3 with an order gives "On Order (3)".
				if(!"".equals(AppManager.getChannel())) {
					status += " (" + AppManager.getChannel() + ")";
				}
			}
			
			statusView.setText(status);			
		} 
	}
	
	/**
	 * Red means no-zone login and green means zoned in; nothing is painted until the setup methods
	 * have loaded the colours.
	 */
	private void updateZoneIndicator() {
		if(statusView != null) {
			if(AppManager.isNoZoneLogin()) {
				if(colorRedDark != -1) {
					statusView.setBackgroundColor(colorRedDark);
				}
			} else {		
				if(colorGreen != -1) {
					statusView.setBackgroundColor(colorGreen);
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean isBackAllowed() {
		return false;
	}
	
	@Override
	public void onClick(View view) {
		if(view != null) {
			final int id = view.getId();
			
			if(id == R.id.cab_log_out_new || id == R.id.cab_log_out){
				// Stores -1 as the website timestamp before sending the logout message.
				AppManager.saveDriverWebsiteTimestamp(-1L); 				
				MsgManager.sendMessage("7", false);
			}
			
			else if(id ==  R.id.btn_order_history) {
				// Opens the history only when there are order messages; otherwise the button
				// shakes, looked up through the activity.
				if(AppManager.getOrdersMsgCount() > 0){
					UIManager.getInstance(getActivity()).showOrderHistoryScreen();
				} else {
					Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
					getActivity().findViewById(R.id.btn_order_history).startAnimation(shake);
				}
			}
			
			else if(id == R.id.btn_broadcast_history) {
				if(UIManager.getInstance(getActivity()).getBroadcastMsgCount() > 0) {
					// Even with messages waiting, the screen is replaced by a spoken notice while
					// AppManager says the driver must zone in to bid.
					if(AppManager.shouldSpeakZoneInToBidMessage()) {
						AppManager.showAndSpeakMessage("To hear or bid on open orders you must be zoned in.");
					} else {
						UIManager.getInstance(getActivity()).showBroadcastMsgScreen();
					}
				} else {
					Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
					getActivity().findViewById(R.id.btn_broadcast_history).startAnimation(shake);
				}
			} else if(id == R.id.btn_status || id == R.id.btn_status_school_special) {
				MsgManager.sendMessage("#", false);
			} else if(id == R.id.btn_nearby_zones) {
				// Under that flag a map is shown; otherwise a zone query is sent for the current
				// zone.
				if(AppManager.isAmericanTaxiOrBlue()){
					UIManager.getInstance(getActivity()).showZoneQueryMap();
				} else {				
					nearbyZoneLookup();
				}
			} else if(id == R.id.btn_options_main_screen){
				UIManager.getInstance(getActivity()).showOptionsScreen();
			} else if (id == R.id.btn_current_school_order) {
				SchoolOrderUtils.showCurrentWorkingOrder();
			} else if (id == R.id.btn_school_orders_list) {
				SchoolOrderUtils.showOrdersList();
			} else if(id == R.id.btnDoubleOrders) {
				AppManager.findDoubleOrders();
			} else if(id == R.id.btn_bid_main_screen) {
				// Title, two hints and the confirmation text are passed straight to
				// UIManager.showInputDialog.
				String title = "Send Bid";
				String hint1 = "Bid";
				String hint2 = "5000";
				String msg = "Bid Sent";
				
				UIManager.getInstance(getActivity()).showInputDialog(title, hint1, hint2, msg);
			} else if(id == R.id.btn_unavailable_main_screen){
				// Only sends the message; unlike the available branch, the buttons are not
				// switched here.
				MsgManager.sendMessage("ZOUT", false);
			} else if(id == R.id.btn_available_main_screen){
				// Buttons switch and the speech plays only when processClearCab reports success.
				if(MsgManager.processClearCab(false)){
					if(btnUnavail != null) {			
						btnAvail.setVisibility(View.GONE);
						btnUnavail.setVisibility(View.VISIBLE);
					}
					AppManager.speakAsync(R.string.CAB_AVAILABLE);
				}
			} else if(id == R.id.txt_status_info) {
				// Tapping the status while in no-zone login clears the flag and, if the available
				// button is visible, runs its click, which goes through the branch above.
				if(AppManager.isNoZoneLogin()) {
					AppManager.setNoZoneLogin(false);
					if(btnAvail != null && btnAvail.getVisibility() == View.VISIBLE) {
						btnAvail.performClick();
					}
				}
			} 
		}
	}
	
	/**
	 * Nothing is sent and no toast shown unless there is position data with a zone whose keypad
	 * value is not blank.
	 */
	private void nearbyZoneLookup() {
		if(AppManager.getPosProvider() != null && AppManager.getPosProvider().getPositionData() != null){
			ZoneDataBean zBean = AppManager.getPosProvider().getPositionData().getZone();

			if(zBean != null && zBean.getZoneKeypad() != null && !"".equals(zBean.getZoneKeypad().trim())){
				//zone query to cur zone
				sendZoneLookupMessage(zBean.getZoneKeypad().trim());
			}
		}
	}
	
	private void sendZoneLookupMessage(String msg) {
		// The trimmed keypad is appended directly: keypad "12" sends "ZQ12" and shows it in the
		// toast.
		MsgManager.sendMessage("ZQ" + msg, false);
		ToastUtils.show(getActivity(), "Zone Query sent for '" + msg + "'");
	}
	
	@Override
	public boolean onLongClick(View view) {
		return true;
	}

	//-----TextWatcher
	@Override
	public void afterTextChanged(Editable s) { }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateDate();
		updateStauts();
		updateZoneIndicator();
	}
}
