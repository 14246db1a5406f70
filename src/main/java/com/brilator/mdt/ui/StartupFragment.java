/*
 * Startup screen with Logon, Settings and Exit buttons. onCreateView wires all three to one
 * onClick and registers the fragment with UIManager; each click is then dispatched by view id to
 * the matching UIManager screen or dialog.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;

/**
 * The Fragment that represents the startup screen
 * @see Fragment
 *
 */
public class StartupFragment extends Fragment implements BaseFragment, View.OnClickListener {
	
	private static final String TAG = "StartupFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d(TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.startup_fragment, container, false);
		
		Button btn = (Button)view.findViewById(R.id.btnLogon);		
		btn.setOnClickListener(this);
		
		btn = (Button)view.findViewById(R.id.btnSettings);
		btn.setOnClickListener(this);

		btn = (Button)view.findViewById(R.id.btnExit);
		btn.setOnClickListener(this);
		
		UIManager.getInstance(getActivity()).setCurrentFragment(this);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			
			if(id == R.id.btnLogon) {
				UIManager.getInstance(getActivity()).showLoginScreen();
			}
			else if(id == R.id.btnSettings) {
				// Settings opens only when no cab data is loaded or the cab is not school-special;
				// otherwise the tap does nothing.
				if(AppManager.getCabData() == null ||
						!AppManager.getCabData().isSchoolSpecial()) {
					
					UIManager.getInstance(getActivity()).showSettingsScreen();
				}
			}
			else if(id == R.id.btnExit) {
				UIManager.getInstance(getActivity()).showExitConfirmDialog();
			}
		}
	}

	@Override
	public boolean isBackAllowed() {
		
		// Back is reported as not allowed on this screen; leaving it goes through the Exit
		// confirmation dialog instead.
		return false;
	}
}
